/*
 * Builds a 54-slot menu for editing one ability's step chain and its two trigger gates, then
 * applies each click's edit to the abilities config. Every button stores an action string of the
 * form verb:profile:ability, plus :index for steps, in its persistent data under actionKey, and
 * the listener feeds that string back into mutate. mutate edits the config, saves it, reloads
 * ability profiles and reopens the menu, so the view always reflects the reloaded definition.
 * Menus are recognised by their title starting with TITLE_PREFIX.
 */
package network.paragon.mobmutations.gui;

import java.util.List;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.ability.AbilityDefinition;
import network.paragon.mobmutations.ability.AbilityStep;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class AbilityComposerGui {
    /**
     * The listener matches open views by this prefix, and the ability id is appended after it.
     */
    public static final String TITLE_PREFIX = ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "MobMutations " + ChatColor.DARK_GRAY + "\u2022 " + ChatColor.RED + "Composer";
    private final MobMutations plugin;
    private final NamespacedKey actionKey;

    public AbilityComposerGui(MobMutations plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "ability-composer-action");
    }

    public void open(Player player, String profile, String abilityId) {
        AbilityDefinition ability = find(profile, abilityId);
        // An unknown profile or ability id opens nothing.
        if (ability == null) return;

        Inventory inventory = Bukkit.createInventory(null, 54, TITLE_PREFIX + " " + ChatColor.GRAY + abilityId);
        // Panes fill every slot first, and the buttons set afterwards overwrite them.
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        List<AbilityStep> steps = ability.effectiveSteps();
        // The first eight steps get slots, 10 to 17. Display index i maps to config key
        // step-(i+1).
        for (int i = 0; i < steps.size() && i < 8; i++) {
            AbilityStep step = steps.get(i);
            inventory.setItem(10 + i, item(Material.NETHER_STAR, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Step " + (i + 1), List.of(
                ChatColor.GRAY + "Effect: " + ChatColor.WHITE + step.type(),
                ChatColor.GRAY + "Target: " + ChatColor.WHITE + step.target(),
                "",
                ChatColor.YELLOW + "Left-click: cycle effect",
                ChatColor.YELLOW + "Right-click: cycle target"
            ), "step:" + profile + ":" + abilityId + ":" + i));
        }

        inventory.setItem(22, item(Material.HOPPER, ChatColor.GREEN + "" + ChatColor.BOLD + "Add Step", List.of(
            ChatColor.GRAY + "Append a new effect to the chain.",
            ChatColor.GRAY + "Maximum 8 steps in the visual composer."
        ), "add:" + profile + ":" + abilityId));

        // The gate is stored as a fraction and shown as a percent, so 0.75 displays as 75%.
        Object health = ability.conditions().get("health-below-percent");
        inventory.setItem(30, item(Material.HEART_OF_THE_SEA, ChatColor.RED + "" + ChatColor.BOLD + "Health Gate", List.of(
            ChatColor.GRAY + "Current: " + ChatColor.WHITE + (health == null ? "OFF" : Math.round(Double.parseDouble(health.toString()) * 100) + "%"),
            "",
            ChatColor.YELLOW + "Click to cycle OFF / 75% / 50% / 25%"
        ), "health:" + profile + ":" + abilityId));

        Object players = ability.conditions().get("nearby-players-at-least");
        inventory.setItem(32, item(Material.PLAYER_HEAD, ChatColor.AQUA + "" + ChatColor.BOLD + "Player Count Gate", List.of(
            ChatColor.GRAY + "Current: " + ChatColor.WHITE + (players == null ? "OFF" : players),
            "",
            ChatColor.YELLOW + "Click to cycle OFF / 1 / 2 / 3 / 5"
        ), "players:" + profile + ":" + abilityId));

        inventory.setItem(49, item(Material.BARRIER, ChatColor.RED + "Back", List.of(), "back:" + profile + ":" + abilityId));
        player.openInventory(inventory);
    }

    public NamespacedKey actionKey() { return actionKey; }

    /**
     * Returns the first ability whose id matches ignoring case, or null if none does.
     */
    public AbilityDefinition find(String profile, String abilityId) {
        return plugin.abilityProfiles().get(profile).stream().filter(ability -> ability.id().equalsIgnoreCase(abilityId)).findFirst().orElse(null);
    }

    /**
     * index is used only by the step and target actions, where display index i edits key
     * step-(i+1).
     */
    public void mutate(Player player, String action, String profile, String abilityId, int index) {
        String base = "abilities.profiles." + profile + "." + abilityId;
        FileConfiguration cfg = plugin.config().abilities();

        if (action.equals("add")) {
            ConfigurationSection steps = cfg.getConfigurationSection(base + ".steps");
            // The new step key is the count of direct children plus one; with step-1 to step-3
            // present, it writes step-4. Eight existing steps block any further additions.
            int next = steps == null ? 0 : steps.getKeys(false).size();
            if (next >= 8) return;
            String path = base + ".steps.step-" + (next + 1);
            // A new step inherits the ability's own target (VICTIM by default) and starts as a
            // CRIT particle effect.
            cfg.set(path + ".target", cfg.getString(base + ".target", "VICTIM"));
            cfg.set(path + ".effect.type", "PARTICLE");
            cfg.set(path + ".effect.particle", "CRIT");
            cfg.set(path + ".effect.count", 8);
            cfg.set(path + ".effect.spread", 0.35);
        } else if (action.equals("step")) {
            String path = base + ".steps.step-" + (index + 1);
            // Effect cycling only edits a step whose section already exists.
            if (cfg.getConfigurationSection(path) == null) return;
            String current = cfg.getString(path + ".effect.type", "PARTICLE");
            // Cycles to the next effect type, so SOUND wraps to DAMAGE and an unrecognised type
            // becomes DAMAGE.
            cfg.set(path + ".effect.type", next(new String[]{"DAMAGE","HEAL","IGNITE","LIGHTNING","EXPLOSION","KNOCKBACK","PARTICLE","SOUND"}, current));
        } else if (action.equals("target")) {
            String path = base + ".steps.step-" + (index + 1);
            String current = cfg.getString(path + ".target", "VICTIM");
            cfg.set(path + ".target", next(new String[]{"SELF","VICTIM","NEARBY"}, current));
        } else if (action.equals("health")) {
            String path = base + ".conditions.health-below-percent";
            // Cycles unset → 0.75 → 0.50 → 0.25 → unset. A value in between, such as 0.6, moves to
            // 0.50, and setting null removes the key.
            if (!cfg.isSet(path)) cfg.set(path, 0.75D);
            else {
                double value = cfg.getDouble(path);
                if (value > 0.50D) cfg.set(path, 0.50D);
                else if (value > 0.25D) cfg.set(path, 0.25D);
                else cfg.set(path, null);
            }
        } else if (action.equals("players")) {
            String path = base + ".conditions.nearby-players-at-least";
            // Cycles unset → 1 → 2 → 3 → 5 → unset. An off-cycle value such as 4 moves to 5.
            if (!cfg.isSet(path)) cfg.set(path, 1);
            else {
                int value = cfg.getInt(path);
                if (value < 2) cfg.set(path, 2);
                else if (value < 3) cfg.set(path, 3);
                else if (value < 5) cfg.set(path, 5);
                else cfg.set(path, null);
            }
        }

        // Saving comes before the reload so the reloaded profiles, which find() reads when the
        // menu reopens, include this edit.
        plugin.config().saveAll();
        plugin.abilityProfiles().load();
        open(player, profile, abilityId);
    }

    /**
     * Finds current ignoring case and returns the following value, wrapping at the end. It returns
     * the first value when there is no match.
     */
    private String next(String[] values, String current) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                return values[(i + 1) % values.length];
            }
        }
        return values[0];
    }

    private ItemStack item(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        // The action string rides on the item so the click handler needs no other state to know
        // what was pressed.
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private void fill(Inventory inventory, Material material) {
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, new ItemStack(material));
    }
}
