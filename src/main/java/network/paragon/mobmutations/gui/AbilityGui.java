/*
 * Builds the chest menus of an in-game ability editor: a main menu, a paged list of mutations that
 * have ability profiles, a grid of one mutation's abilities, and an editor for a single ability.
 * Each clickable item stores an action string under one persistent-data key, such as "list:0",
 * "mutation:<id>" or "edit:<mutation>:<ability>". Moving between menus happens only through these
 * strings, which the click listener reads and dispatches. Filler panes get no action string. The
 * menus read from the plugin's mutation registry and ability profiles and never write to them.
 */
package network.paragon.mobmutations.gui;

import java.util.List;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.ability.AbilityDefinition;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class AbilityGui {
    public static final String MAIN_TITLE = "§5§lMobMutations §8• §dAbility Studio";
    private static final String LIST_PREFIX = "§5§lMobMutations §8• §dAbilities";
    private static final String EDIT_PREFIX = "§5§lMobMutations §8• §dEdit Ability: ";

    private final MobMutations plugin;
    /**
     * The key named "ability-action" under which every button stores its action string. The
     * listener reads it through actionKey(), so both sides resolve the same key.
     */
    private final NamespacedKey actionKey;

    public AbilityGui(MobMutations plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "ability-action");
    }

    /**
     * Slots 13 and 15 both carry "help", which the listener answers with a chat message instead of
     * opening another menu.
     */
    public void openMain(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, MAIN_TITLE);
        fill(inventory, Material.PURPLE_STAINED_GLASS_PANE);

        inventory.setItem(11, item(Material.BLAZE_POWDER,
                "§d§lMutation Abilities",
                List.of("§7Browse every mutation's ability profile.", "§7Triggers, chances, cooldowns and effects."),
                "list:0"));

        inventory.setItem(13, item(Material.ENCHANTED_BOOK,
                "§b§lAbility Guide",
                List.of("§7Abilities are reusable modules.", "§7Each module has a trigger, target and effect.", "§7Edit values directly in-game."),
                "help"));

        inventory.setItem(15, item(Material.NETHER_STAR,
                "§6§lAbility Engine",
                List.of("§7Profiles loaded from abilities.yml.", "§7Safe cooldowns and chance checks."),
                "help"));

        inventory.setItem(22, item(Material.BARRIER, "§cClose", List.of(), "close"));
        player.openInventory(inventory);
    }

    public void openList(Player player, int requestedPage) {
        // Keeps only mutations with at least one ability profile, so the page count and the slots
        // count just those mutations.
        List<Mutation> mutations = plugin.mutations().all().stream()
                .filter(mutation -> !plugin.abilityProfiles().get(mutation.id()).isEmpty())
                .toList();
        int pageSize = 21;
        // Holds 21 entries per page. With 45 mutations, maxPage is 44 / 21 = 2, giving three
        // pages. With none, (0 - 1) / 21 truncates to 0, so the title reads "(1/1)". A requested
        // page of 5 clamps to 2, and -1 clamps to 0.
        int maxPage = Math.max(0, (mutations.size() - 1) / pageSize);
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        Inventory inventory = Bukkit.createInventory(null, 27, LIST_PREFIX + " §7(" + (page + 1) + "/" + (maxPage + 1) + ")");
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        int start = page * pageSize;
        // Entries fill slots 0–20. On page 2 of 45 mutations, start is 42 and only slots 0–2 are
        // used.
        for (int slot = 0; slot < pageSize && start + slot < mutations.size(); slot++) {
            Mutation mutation = mutations.get(start + slot);
            List<AbilityDefinition> profiles = plugin.abilityProfiles().get(mutation.id());
            inventory.setItem(slot, item(Material.ENCHANTED_BOOK,
                    "§d§l" + mutation.displayName(),
                    List.of("§7Abilities: §f" + profiles.size(),
                            "§7Enabled: §a" + profiles.stream().filter(AbilityDefinition::enabled).count(),
                            "",
                            "§eClick to edit."),
                    "mutation:" + mutation.id()));
        }

        // The bottom row holds Previous, Back and Next in slots 21–23. Each arrow appears only
        // when its target page exists and stores that page number for the listener.
        if (page > 0) inventory.setItem(21, item(Material.ARROW, "§fPrevious", List.of(), "list:" + (page - 1)));
        inventory.setItem(22, item(Material.BARRIER, "§cBack", List.of(), "main"));
        if (page < maxPage) inventory.setItem(23, item(Material.ARROW, "§fNext", List.of(), "list:" + (page + 1)));
        player.openInventory(inventory);
    }

    public void openMutation(Player player, String mutationId) {
        List<AbilityDefinition> profiles = plugin.abilityProfiles().get(mutationId);
        // When a mutation has no profiles, no inventory opens and the player keeps their current
        // view.
        if (profiles.isEmpty()) {
            player.sendMessage("§cNo custom abilities are configured for §f" + mutationId + "§c.");
            return;
        }

        Inventory inventory = Bukkit.createInventory(null, 45, EDIT_PREFIX + mutationId);
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE);
        // At most 21 abilities show, in slots 0–20 of the 45-slot menu. Any further profiles get
        // no button.
        for (int i = 0; i < profiles.size() && i < 21; i++) {
            AbilityDefinition ability = profiles.get(i);
            inventory.setItem(i, item(ability.enabled() ? Material.ENCHANTED_BOOK : Material.BOOK,
                    "§d§l" + ability.displayName(),
                    List.of("§7Trigger: §f" + ability.trigger(), "§7Effect: §f" + ability.type(), "§7Target: §f" + ability.target(),
                            "§7Chance: §f" + percent(ability.chance()), "§7Cooldown: §f" + ability.cooldownSeconds() + "s", "", "§eClick to edit."),
                    "edit:" + mutationId + ":" + ability.id()));
        }
        inventory.setItem(40, item(Material.WRITABLE_BOOK, "§b§lAbility Studio",
                List.of("§7Click an ability to edit its core controls.", "§7Effect-specific settings remain in abilities.yml."), "help"));
        inventory.setItem(44, item(Material.BARRIER, "§cBack", List.of(), "list:0"));
        player.openInventory(inventory);
    }

    /**
     * Looks up the ability id case-insensitively. An unknown id returns without opening anything.
     * Each control button stores the abilityId as passed in, not the profile's own id.
     */
    public void openEditor(Player player, String mutationId, String abilityId) {
        AbilityDefinition ability = plugin.abilityProfiles().get(mutationId).stream()
                .filter(candidate -> candidate.id().equalsIgnoreCase(abilityId))
                .findFirst()
                .orElse(null);
        if (ability == null) return;

        Inventory inventory = Bukkit.createInventory(null, 27, EDIT_PREFIX + ability.displayName());
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);
        // Controls sit in slots 10–16. Each button stores "command:mutationId:abilityId", built by
        // action().
        inventory.setItem(10, item(ability.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                "§f§lEnabled", List.of("§7Current: " + (ability.enabled() ? "§aON" : "§cOFF"), "", "§eClick to toggle."),
                action(mutationId, abilityId, "toggle")));
        inventory.setItem(11, item(Material.COMPASS, "§b§lTrigger", List.of("§7Current: §f" + ability.trigger(), "", "§eClick to cycle."),
                action(mutationId, abilityId, "trigger")));
        inventory.setItem(12, item(Material.NETHER_STAR, "§d§lEffect", List.of("§7Current: §f" + ability.type(), "", "§eClick to cycle."),
                action(mutationId, abilityId, "type")));
        inventory.setItem(13, item(Material.TARGET, "§6§lTarget", List.of("§7Current: §f" + ability.target(), "", "§eClick to cycle."),
                action(mutationId, abilityId, "target")));
        inventory.setItem(14, item(Material.SPYGLASS, "§e§lChance", List.of("§7Current: §f" + percent(ability.chance()), "", "§eClick to cycle."),
                action(mutationId, abilityId, "chance")));
        inventory.setItem(15, item(Material.CLOCK, "§a§lCooldown", List.of("§7Current: §f" + ability.cooldownSeconds() + "s", "", "§eClick to cycle."),
                action(mutationId, abilityId, "cooldown")));
        inventory.setItem(16, item(Material.REDSTONE, "§c§lComposer",
                List.of("§7Build ordered effect chains.", "§7Add steps and trigger conditions.", "", "§eOpen Composer."),
                action(mutationId, abilityId, "compose")));
        // Back returns to this mutation's ability grid rather than to the list.
        inventory.setItem(22, item(Material.BARRIER, "§cBack", List.of(), "mutation:" + mutationId));
        player.openInventory(inventory);
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    // Encoded as "command:mutationId:abilityId" for the click listener to split.
    private String action(String mutationId, String abilityId, String command) {
        return command + ":" + mutationId + ":" + abilityId;
    }

    /**
     * Turns a fraction into a rounded percentage: 0.35 gives "35%", and 0.125 gives
     * Math.round(12.5) = 13, so "13%".
     */
    private String percent(double value) {
        return Math.round(value * 100.0D) + "%";
    }

    /**
     * Every button built here stores the given action string, including plain buttons with an
     * empty lore list.
     */
    private ItemStack item(Material material, String name, List<String> lore, String data) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, data);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Clones the filler for each slot so no two slots share one stack. It runs before the buttons
     * are placed, so setItem calls overwrite it.
     */
    private void fill(Inventory inventory, Material material) {
        ItemStack filler = new ItemStack(material);
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler.clone());
    }
}
