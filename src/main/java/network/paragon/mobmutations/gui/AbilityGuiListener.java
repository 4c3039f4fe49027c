/*
 * Handles clicks and drags in the ability menus. A click reads the action string stored on the
 * clicked item, cancels the click, and dispatches on the text before the first colon. Navigation
 * commands reopen a menu. Edit commands rewrite one value in the abilities configuration, save it,
 * reload the profiles and reopen the editor. Drags are cancelled when the view title starts with a
 * fixed prefix.
 */
package network.paragon.mobmutations.gui;

import java.util.Locale;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.persistence.PersistentDataType;

public final class AbilityGuiListener implements Listener {
    private final MobMutations plugin;
    private final AbilityGui gui;

    public AbilityGuiListener(MobMutations plugin, AbilityGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Items without the action key, such as filler panes or the player's own items, yield
        // null. The event is then left untouched, so only buttons built by AbilityGui are
        // cancelled.
        String action = event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null ? null :
                event.getCurrentItem().getItemMeta().getPersistentDataContainer().get(gui.actionKey(), PersistentDataType.STRING);
        if (action == null) return;
        event.setCancelled(true);
        // The limit of 3 splits "edit:zombie:fire" into ["edit", "zombie", "fire"] and keeps any
        // later colons inside the third part.
        String[] parts = action.split(":", 3);
        String command = parts[0];
        if (command.equals("close")) {
            player.closeInventory();
            return;
        }
        if (command.equals("main")) {
            gui.openMain(player);
            return;
        }
        if (command.equals("help")) {
            player.sendMessage("§d§lAbility Studio §8» §7Abilities are modular trigger/effect profiles. Use §fabilities.yml §7for advanced effect parameters.");
            return;
        }
        if (command.equals("list")) {
            // The stored page number is parsed here and clamped by openList.
            gui.openList(player, Integer.parseInt(parts[1]));
            return;
        }
        if (command.equals("mutation")) {
            gui.openMutation(player, parts[1]);
            return;
        }
        if (command.equals("edit")) {
            gui.openEditor(player, parts[1], parts[2]);
            return;
        }
        if (command.equals("compose")) {
            new AbilityComposerGui(plugin).open(player, parts[1], parts[2]);
            return;
        }
        // Any remaining command needs both ids. Names that are not recognised fall to mutate's
        // default branch.
        if (parts.length < 3) return;
        mutate(parts[0], parts[1], parts[2], player);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Cancels drags in any view whose title starts with this text ("Ability Studio" and "Abilities").
        if (event.getView().getTitle().startsWith("§5§lMobMutations §8• §dAbilit")) event.setCancelled(true);
    }

    private void mutate(String command, String mutationId, String abilityId, Player player) {
        // For mutation "zombie" and ability "fire", settings live under
        // "abilities.profiles.zombie.fire".
        String path = "abilities.profiles." + mutationId + "." + abilityId;
        FileConfiguration abilities = plugin.config().abilities();
        switch (command) {
            // A missing flag reads as true, so the first toggle writes false.
            case "toggle" -> abilities.set(path + ".enabled", !abilities.getBoolean(path + ".enabled", true));
            // A missing trigger reads as ON_ATTACK, so the first click stores ON_DAMAGED.
            case "trigger" -> abilities.set(path + ".trigger", next(new String[]{"ON_ATTACK", "ON_DAMAGED", "LOW_HEALTH", "ON_DEATH"}, abilities.getString(path + ".trigger", "ON_ATTACK")));
            case "type" -> abilities.set(path + ".effect.type", next(new String[]{"DAMAGE", "HEAL", "IGNITE", "LIGHTNING", "EXPLOSION", "KNOCKBACK", "PARTICLE", "SOUND"}, abilities.getString(path + ".effect.type", "PARTICLE")));
            case "target" -> abilities.set(path + ".target", next(new String[]{"SELF", "VICTIM", "NEARBY"}, abilities.getString(path + ".target", "VICTIM")));
            // A missing chance reads as 1.0, which wraps to 0.10. A value outside the list, such
            // as 0.2, jumps to 0.10.
            case "chance" -> abilities.set(path + ".chance", nextDouble(new double[]{0.10D, 0.15D, 0.25D, 0.35D, 0.50D, 0.75D, 1.00D}, abilities.getDouble(path + ".chance", 1.0D)));
            case "cooldown" -> abilities.set(path + ".cooldown-seconds", nextDouble(new double[]{0.0D, 1.0D, 2.0D, 3.0D, 5.0D, 8.0D, 12.0D}, abilities.getDouble(path + ".cooldown-seconds", 3.0D)));
            // Returns early so nothing is saved or reloaded.
            default -> { return; }
        }
        // Saves first, then reloads the profiles, so the reopened editor, which reads the loaded
        // profiles, shows the new value.
        plugin.config().saveAll();
        plugin.abilityProfiles().load();
        gui.openEditor(player, mutationId, abilityId);
    }

    /**
     * Upper-cases with Locale.ROOT, so "victim" matches VICTIM and returns NEARBY. Null or unknown
     * values return the first option, and the last option wraps to the first.
     */
    private String next(String[] options, String current) {
        String upper = current == null ? "" : current.toUpperCase(Locale.ROOT);
        for (int i = 0; i < options.length; i++) if (options[i].equals(upper)) return options[(i + 1) % options.length];
        return options[0];
    }

    /**
     * Matches within 0.0001 to absorb double rounding. A cooldown of 12.0 wraps to 0.0, and 4.0 is
     * not listed, so it returns 0.0.
     */
    private double nextDouble(double[] options, double current) {
        for (int i = 0; i < options.length; i++) if (Math.abs(options[i] - current) < 0.0001D) return options[(i + 1) % options.length];
        return options[0];
    }
}
