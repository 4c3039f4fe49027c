/*
 * Handles clicks in the designer menus. It ignores views whose title lacks the shared designer
 * prefix or one of four menu names, and cancels every click in the views it accepts. It then reads
 * the action string stored on the clicked item under the gui's action key and dispatches on its
 * prefix. Navigation actions reopen menus. Editing actions change the mobs or bosses
 * FileConfiguration, call saveAll, and reopen the editor so the new value shows. Preview actions
 * spawn a live entity at the player and apply the saved profile to it.
 */
package network.paragon.mobmutations.gui;

import java.util.Locale;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

public final class DesignerGuiListener implements Listener {
    private final MobMutations plugin;
    /**
     * Supplies the action key that menu items are tagged with and the open methods used to redraw
     * menus after each change.
     */
    private final DesignerGui gui;

    public DesignerGuiListener(MobMutations plugin, DesignerGui gui) {
        this.plugin = plugin;
        this.gui = gui;
    }

    /**
     * HIGHEST runs after lower-priority handlers, so this cancellation is the one applied after
     * theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        // A view must match both the shared prefix and one of the four menu names before anything
        // is cancelled.
        if (!title.startsWith("§5§lMobMutations §8• §d")) return;
        if (!title.contains("Designer") && !title.contains("Profiles") && !title.contains("Edit Mob") && !title.contains("Edit Boss")) return;
        // Cancelling happens before the permission check, so players without the permission still
        // cannot move items out of these menus.
        event.setCancelled(true);
        if (!player.hasPermission("paragonmobmutations.gui")) return;
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return;
        String action = item.getItemMeta().getPersistentDataContainer().get(gui.actionKey(), PersistentDataType.STRING);
        // Items without the action tag, such as decorative ones, do nothing.
        if (action == null) return;
        handle(player, action);
    }

    /**
     * The text after each prefix is the payload: a page number, an entity type name, a mutation
     * name, or a configuration base path such as "mobs.ZOMBIE" or "bosses.mutations.<name>". The
     * first matching branch wins and returns.
     */
    private void handle(Player player, String action) {
        if (action.equals("close")) { player.closeInventory(); return; }
        if (action.equals("designer_main")) { gui.openMain(player); return; }
        if (action.equals("mob_list:0")) { gui.openMobList(player, 0); return; }
        // For example, "mob_list:2" parses to page 2.
        if (action.startsWith("mob_list:")) { gui.openMobList(player, Integer.parseInt(action.substring("mob_list:".length()))); return; }
        if (action.equals("boss_list:0")) { gui.openBossList(player, 0); return; }
        if (action.startsWith("boss_list:")) { gui.openBossList(player, Integer.parseInt(action.substring("boss_list:".length()))); return; }
        if (action.startsWith("mob_edit:")) { editMob(player, action.substring("mob_edit:".length())); return; }
        if (action.startsWith("boss_edit:")) { gui.openBossEditor(player, action.substring("boss_edit:".length())); return; }
        if (action.startsWith("mob_preview:")) { previewMob(player, action.substring("mob_preview:".length())); return; }
        if (action.startsWith("boss_preview:")) { previewBoss(player, action.substring("boss_preview:".length())); return; }
        if (action.startsWith("mob_capture:")) { captureMob(player, action.substring("mob_capture:".length())); return; }
        if (action.startsWith("boss_capture:")) { captureBoss(player, action.substring("boss_capture:".length())); return; }

        // Each multiplier row has its own fixed list of steps, and each click advances the stored
        // value one step along it.
        if (action.startsWith("health:")) { cycle(player, action.substring("health:".length()), "health-multiplier", new double[]{1.0, 1.5, 2.0, 3.0, 5.0, 10.0}); return; }
        if (action.startsWith("damage:")) { cycle(player, action.substring("damage:".length()), "damage-multiplier", new double[]{1.0, 1.25, 1.5, 2.0, 3.0, 5.0}); return; }
        if (action.startsWith("speed:")) { cycle(player, action.substring("speed:".length()), "speed-multiplier", new double[]{1.0, 1.05, 1.1, 1.2, 1.4, 1.6}); return; }
        if (action.startsWith("armor:")) { cycle(player, action.substring("armor:".length()), "armor-multiplier", new double[]{1.0, 1.25, 1.5, 2.0, 3.0}); return; }
        if (action.startsWith("knockback:")) { cycle(player, action.substring("knockback:".length()), "knockback-resistance-multiplier", new double[]{0.0, 0.25, 0.5, 0.75, 1.0}); return; }
        if (action.startsWith("follow:")) { cycle(player, action.substring("follow:".length()), "follow-range-multiplier", new double[]{1.0, 1.25, 1.5, 2.0, 3.0}); return; }
        if (action.startsWith("glowing:")) { toggle(player, action.substring("glowing:".length()), "glowing"); return; }
        if (action.startsWith("fire:")) { toggle(player, action.substring("fire:".length()), "fire-resistance"); return; }
        if (action.startsWith("fullhealth:")) { toggle(player, action.substring("fullhealth:".length()), "full-health"); return; }
        if (action.startsWith("namevisible:")) { toggle(player, action.substring("namevisible:".length()), "name-visible"); return; }
        if (action.equals("name_help")) { player.sendMessage("§d§lDesigner §8» §7Use §f/pmm designer name mob <ENTITY> <name> §7or §f/pmm designer name boss <MUTATION> <name>§7."); return; }
        if (action.equals("save")) { plugin.config().saveAll(); player.sendMessage("§d§lDesigner §8» §aProfile configuration saved successfully."); return; }

        if (action.startsWith("boss_bar_color:")) { bossBarColorCycle(player, action.substring("boss_bar_color:".length())); return; }
        if (action.startsWith("boss_bar_style:")) { bossBarStyleCycle(player, action.substring("boss_bar_style:".length())); return; }
        if (action.startsWith("boss_bar_radius:")) { bossBarRadiusCycle(player, action.substring("boss_bar_radius:".length())); return; }
    }

    /**
     * Matches the entity type case-insensitively; an unknown name gets a chat message instead of a
     * menu.
     */
    private void editMob(Player player, String type) {
        try { gui.openMobEditor(player, EntityType.valueOf(type.toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException ex) { player.sendMessage("§cUnknown entity type: " + type); }
    }

    /**
     * Picks the bosses file for paths starting with "bosses." and the mobs file otherwise. A
     * missing value counts as the first step, so the first click writes the second one.
     */
    private void cycle(Player player, String basePath, String key, double[] values) {
        FileConfiguration cfg = basePath.startsWith("bosses.") ? plugin.config().bosses() : plugin.config().mobs();
        double current = cfg.getDouble(basePath + ".customization." + key, values[0]);
        int idx = 0;
        // Values are compared within 0.001 to absorb floating-point error. For health, 1.5 moves
        // to index 2 (2.0), and 10.0 wraps with (5+1)%6 = 0 back to 1.0. A value not in the list
        // leaves idx at 0 and resets to the first step.
        for (int i = 0; i < values.length; i++) if (Math.abs(values[i] - current) < 0.001) { idx = (i + 1) % values.length; break; }
        cfg.set(basePath + ".customization." + key, values[idx]);
        plugin.config().saveAll();
        refresh(player, basePath);
    }

    private void toggle(Player player, String basePath, String key) {
        FileConfiguration cfg = basePath.startsWith("bosses.") ? plugin.config().bosses() : plugin.config().mobs();
        // A missing flag reads as false, so the first click stores true.
        cfg.set(basePath + ".customization." + key, !cfg.getBoolean(basePath + ".customization." + key, false));
        plugin.config().saveAll();
        refresh(player, basePath);
    }

    /**
     * Any path not starting with "bosses.mutations." is treated as a mob path, and its first five
     * characters ("mobs.") are dropped to get the entity type.
     */
    private void refresh(Player player, String basePath) {
        if (basePath.startsWith("bosses.mutations.")) gui.openBossEditor(player, basePath.substring("bosses.mutations.".length()));
        else editMob(player, basePath.substring("mobs.".length()));
    }

    private void captureMob(Player player, String type) {
        // Uses the enum's canonical name, so "zombie" and "ZOMBIE" write to the same "mobs.ZOMBIE"
        // path.
        try { capture(player, "mobs." + EntityType.valueOf(type.toUpperCase(Locale.ROOT)).name() + ".customization"); }
        catch (IllegalArgumentException ex) { player.sendMessage("§cUnknown entity type: " + type); }
        editMob(player, type);
    }

    private void captureBoss(Player player, String mutationName) {
        // An unknown mutation name returns without writing anything or reopening a menu.
        if (plugin.mutations().get(mutationName) == null) return;
        capture(player, "bosses.mutations." + mutationName + ".customization");
        gui.openBossEditor(player, mutationName);
    }

    /**
     * Copies the player's six worn and held slots into the profile's equipment section, then saves
     * at once.
     */
    private void capture(Player player, String basePath) {
        FileConfiguration cfg = basePath.startsWith("bosses.") ? plugin.config().bosses() : plugin.config().mobs();
        PlayerInventory inv = player.getInventory();
        cfg.set(basePath + ".equipment.hand", copy(inv.getItemInMainHand()));
        cfg.set(basePath + ".equipment.off-hand", copy(inv.getItemInOffHand()));
        cfg.set(basePath + ".equipment.helmet", copy(inv.getHelmet()));
        cfg.set(basePath + ".equipment.chestplate", copy(inv.getChestplate()));
        cfg.set(basePath + ".equipment.leggings", copy(inv.getLeggings()));
        cfg.set(basePath + ".equipment.boots", copy(inv.getBoots()));
        plugin.config().saveAll();
        player.sendMessage("§d§lDesigner §8» §aYour current equipment was captured into the profile.");
    }

    /**
     * Empty or air slots become null, and a null set removes that key from the configuration. The
     * clone keeps later changes to the player's own item out of the stored copy.
     */
    private ItemStack copy(ItemStack stack) { return stack == null || stack.getType() == Material.AIR ? null : stack.clone(); }

    private void previewMob(Player player, String type) {
        try {
            EntityType entityType = EntityType.valueOf(type.toUpperCase(Locale.ROOT));
            // Only living, non-player types may be spawned as previews.
            if (!entityType.isAlive() || entityType == EntityType.PLAYER) return;
            Entity spawned = player.getWorld().spawnEntity(player.getLocation(), entityType);
            // The profile is applied, and the message sent, only when the spawned entity is a
            // LivingEntity.
            if (spawned instanceof LivingEntity living) {
                plugin.customization().applyMobProfile(living);
                player.sendMessage("§d§lDesigner §8» §aMob preview spawned. It is a live entity using the saved profile.");
            }
        } catch (IllegalArgumentException ex) { player.sendMessage("§cUnknown entity type: " + type); }
    }

    private void previewBoss(Player player, String mutationName) {
        Mutation mutation = plugin.mutations().get(mutationName);
        if (mutation == null) return;
        // The boss's base mob type is read from the bosses file, defaulting to ZOMBIE when unset.
        String mobType = plugin.config().bosses().getString("bosses.mutations." + mutationName + ".mob", "ZOMBIE");
        EntityType type;
        try { type = EntityType.valueOf(mobType.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { type = EntityType.ZOMBIE; }
        // A name that is invalid, non-living or PLAYER also falls back to ZOMBIE, so a preview is
        // always spawned for a known mutation.
        if (!type.isAlive() || type == EntityType.PLAYER) type = EntityType.ZOMBIE;
        Entity spawned = player.getWorld().spawnEntity(player.getLocation(), type);
        if (spawned instanceof LivingEntity living) {
            plugin.mutationService().apply(living, mutation);
            player.sendMessage("§d§lDesigner §8» §aBoss preview spawned using the current boss profile.");
        }
    }

    private void bossBarColorCycle(Player player, String mutationName) {
        String base = "bosses.mutations." + mutationName;
        FileConfiguration cfg = plugin.config().bosses();
        String[] values = {"PURPLE", "RED", "BLUE", "GREEN", "YELLOW", "PINK", "WHITE"};
        cfg.set(base + ".bar-color", next(values, cfg.getString(base + ".bar-color", values[0])));
        plugin.config().saveAll();
        gui.openBossEditor(player, mutationName);
    }

    private void bossBarStyleCycle(Player player, String mutationName) {
        String base = "bosses.mutations." + mutationName;
        FileConfiguration cfg = plugin.config().bosses();
        String[] values = {"SOLID", "SEGMENTED_6", "SEGMENTED_10", "SEGMENTED_12", "SEGMENTED_20"};
        cfg.set(base + ".bar-style", next(values, cfg.getString(base + ".bar-style", values[0])));
        plugin.config().saveAll();
        gui.openBossEditor(player, mutationName);
    }

    private void bossBarRadiusCycle(Player player, String mutationName) {
        String base = "bosses.mutations." + mutationName;
        FileConfiguration cfg = plugin.config().bosses();
        int[] values = {24, 32, 48, 64, 96};
        // The default 48 is not the first entry, so an unset radius moves to 64. A value outside
        // the list, for example 40, resets to 24.
        int current = cfg.getInt(base + ".bar-radius", 48);
        int next = values[0];
        for (int i = 0; i < values.length; i++) if (values[i] == current) { next = values[(i + 1) % values.length]; break; }
        cfg.set(base + ".bar-radius", next);
        plugin.config().saveAll();
        gui.openBossEditor(player, mutationName);
    }

    /**
     * Matching ignores case. With the colors, "red" becomes "BLUE", and "WHITE" wraps to "PURPLE".
     * A null or unknown value returns the first entry, so an unset setting, read as the first
     * entry, advances to the second.
     */
    private String next(String[] values, String current) {
        String upper = current == null ? "" : current.toUpperCase(Locale.ROOT);
        for (int i = 0; i < values.length; i++) if (values[i].equals(upper)) return values[(i + 1) % values.length];
        return values[0];
    }
}
