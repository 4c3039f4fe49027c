/*
 * Builds a 54-slot editor for one configured boss. Each of up to five phases gets one row, holding
 * its entry health threshold and four ordered ability slots. Clicks are routed to mutate, which
 * changes the bosses config: it cycles a threshold, cycles an ability, or changes the phase count.
 * mutate then saves all config, reloads the plugin and reopens the editor, so the view always
 * shows the saved state. Buttons carry colon-separated action strings under this class's own key.
 */
package network.paragon.mobmutations.gui;

import java.util.ArrayList;
import java.util.List;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.ability.AbilityDefinition;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class PhaseComposerGui {

    /**
     * The title starts with the same text as MutationGui's titles; the boss id is appended after
     * it.
     */
    public static final String TITLE_PREFIX = "§5§lMobMutations §8• §dPhase Composer";

    /**
     * Five phases fit in five rows of nine slots, and each phase row holds four ability slots in
     * order.
     */
    private static final int MAX_PHASES = 5;
    private static final int MAX_SEQUENCE = 4;

    private final MobMutations plugin;
    private final NamespacedKey actionKey;

    public PhaseComposerGui(MobMutations plugin) {
        this.plugin = plugin;
        // This is a separate key from MutationGui's action key, so the two menus' buttons are
        // never confused.
        this.actionKey = new NamespacedKey(plugin, "phase-composer-action");
    }

    public void open(Player player, String bossId) {
        String path = "bosses.mutations." + bossId;
        if (!plugin.config().bosses().isConfigurationSection(path)) {
            player.sendMessage("§cUnknown configured boss: §f" + bossId);
            return;
        }
        // A missing count defaults to 3, and any configured value is clamped to 1..5.
        int phaseCount = clamp(plugin.config().bosses().getInt(path + ".phase-count", 3), 1, MAX_PHASES);
        Inventory inventory = Bukkit.createInventory(null, 54, TITLE_PREFIX + " §7" + bossId);
        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        // Every row is drawn. Phases above the count get a locked gray pane instead of editable
        // buttons.
        for (int phase = 1; phase <= MAX_PHASES; phase++) {
            if (phase > phaseCount) {
                inventory.setItem((phase - 1) * 9 + 1, item(
                        Material.GRAY_STAINED_GLASS_PANE,
                        "§8Phase " + phase + " §7LOCKED",
                        List.of("§7Increase phase count to unlock."),
                        "locked:" + bossId + ":" + phase
                ));
                continue;
            }

            String phasePath = path + ".phases." + phase;
            // A phase with no stored threshold shows the even-split default. For example, with 3
            // phases, phase 2 shows 1 - 1/3, which rounds to 67% HP.
            double threshold = plugin.config().bosses().getDouble(phasePath + ".health-threshold-percent", defaultThreshold(phase, phaseCount));
            List<String> abilities = plugin.config().bosses().getStringList(phasePath + ".phase-abilities");

            // Phase p uses row p-1. The phase button goes in column 1 and the sequences in columns
            // 2 to 5, so phase 3 uses slots 19 and 20 to 23.
            int baseSlot = (phase - 1) * 9;
            inventory.setItem(baseSlot + 1, item(
                    Material.NETHER_STAR,
                    "§d§lPhase " + phase,
                    List.of(
                            "§7Enter at: §f" + Math.round(threshold * 100.0D) + "% HP",
                            "§7Left-click: cycle threshold",
                            "§7Shift-click: reset to default"
                    ),
                    "phase:" + bossId + ":" + phase
            ));

            for (int sequence = 0; sequence < MAX_SEQUENCE; sequence++) {
                // Sequence slots past the end of the stored list show as NONE.
                String ability = abilities.size() > sequence ? abilities.get(sequence) : "NONE";
                inventory.setItem(baseSlot + 2 + sequence, item(
                        sequence == 0 ? Material.BLAZE_POWDER : Material.PAPER,
                        "§fSequence " + (sequence + 1),
                        List.of(
                                "§7Ability: §d" + ability,
                                "",
                                "§eClick: cycle ability",
                                "§7Sequence order matters."
                        ),
                        "ability:" + bossId + ":" + phase + ":" + sequence
                ));
            }
        }

        inventory.setItem(48, item(
                Material.COMPARATOR,
                "§e§lPhase Count",
                List.of(
                        "§7Current: §f" + phaseCount,
                        "",
                        "§eClick to cycle 1 → 5"
                ),
                "count:" + bossId
        ));

        // An empty or blank announcement is shown as OFF. This button only points to the config
        // key and does not edit it.
        String announcement = plugin.config().bosses().getString(path + ".phase-announcement", "");
        inventory.setItem(42, item(
                Material.BELL,
                "§b§lPhase Announcement",
                List.of(
                        "§7Status: §f" + (announcement.isBlank() ? "OFF" : "CONFIGURED"),
                        "",
                        "§7Configure §fphase-announcement §7in bosses.yml.",
                        "§7%phase% %mob% %mutation% supported."
                ),
                "info:" + bossId
        ));

        inventory.setItem(49, item(Material.BARRIER, "§cBack", List.of("§7Return to the control center."), "back:" + bossId));
        player.openInventory(inventory);
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    /**
     * The type is the first part of a button's action. Phase and sequence apply only to the
     * "phase" and "ability" types. Any type, including one not recognised here, still ends with a
     * save, a reload and a reopen.
     */
    public void mutate(Player player, String type, String bossId, int phase, int sequence, boolean shift) {
        String path = "bosses.mutations." + bossId;
        FileConfiguration config = plugin.config().bosses();
        if (!config.isConfigurationSection(path)) {
            return;
        }
        int phaseCount = clamp(config.getInt(path + ".phase-count", 3), 1, MAX_PHASES);

        if (type.equals("phase")) {
            String thresholdPath = path + ".phases." + phase + ".health-threshold-percent";
            // A shift-click resets the threshold to the even-split default instead of cycling it.
            if (shift) {
                // Writing the default stores an explicit value, so the config holds it instead of
                // relying on the computed default.
                config.set(thresholdPath, defaultThreshold(phase, phaseCount));
            } else {
                config.set(thresholdPath, nextThreshold(config.getDouble(thresholdPath, defaultThreshold(phase, phaseCount))));
            }
        } else if (type.equals("ability")) {
            cycleAbility(config, path + ".phases." + phase + ".phase-abilities", sequence, bossId);
        } else if (type.equals("count")) {
            // Steps the count up by one and wraps from 5 back to 1.
            int next = phaseCount >= MAX_PHASES ? 1 : phaseCount + 1;
            config.set(path + ".phase-count", next);
            // Removes the sections of phases above the new count. For example, going from 5 to 1
            // deletes phases 2 to 5, and going from 2 to 3 deletes phases 4 and 5.
            for (int index = next + 1; index <= MAX_PHASES; index++) {
                config.set(path + ".phases." + index, null);
            }
        }

        // Saving and reloading make the change take effect. Reopening redraws the menu from the
        // config that was just saved.
        plugin.config().saveAll();
        plugin.reloadPlugin();
        open(player, bossId);
    }

    /**
     * Steps one sequence slot through "NONE" followed by the ids of the boss's ability
     * definitions, wrapping at the end. With [NONE, A, B] and current B, the index goes (2+1)%3 =
     * 0, so the slot becomes NONE.
     */
    private void cycleAbility(FileConfiguration config, String path, int sequence, String bossId) {
        List<String> values = new ArrayList<>();
        for (AbilityDefinition definition : plugin.abilityProfiles().get(bossId)) {
            values.add(definition.id());
        }
        values.add(0, "NONE");
        // With no abilities defined for this boss there is nothing to cycle, so the config is left
        // unchanged.
        if (values.size() == 1) {
            return;
        }
        List<String> abilities = new ArrayList<>(config.getStringList(path));
        // Pads the list with NONE so the clicked slot exists. Clicking sequence 3 on an empty list
        // first makes it [NONE, NONE, NONE, NONE].
        while (abilities.size() <= sequence) {
            abilities.add("NONE");
        }
        String current = abilities.get(sequence);
        // A stored value that is not in the list counts as NONE, so the next click moves it to the
        // first real ability.
        int index = 0;
        for (int counter = 0; counter < values.size(); counter++) {
            if (values.get(counter).equalsIgnoreCase(current)) {
                index = counter;
                break;
            }
        }
        abilities.set(sequence, values.get((index + 1) % values.size()));
        // Trailing NONE entries are dropped. Blanks in the middle are kept, so the remaining
        // abilities keep their positions.
        while (!abilities.isEmpty() && abilities.get(abilities.size() - 1).equalsIgnoreCase("NONE")) {
            abilities.remove(abilities.size() - 1);
        }
        // Setting null removes the key when no ability is left.
        config.set(path, abilities.isEmpty() ? null : abilities);
    }

    /**
     * Cycles through fixed thresholds from 90% down to 10%, and wraps from 0.10 back to 0.90. A
     * value matches a step within 0.001. Any other value, such as the 1.0 default or 0.667, goes
     * to 0.90.
     */
    private double nextThreshold(double current) {
        double[] values = {0.90D, 0.75D, 0.60D, 0.50D, 0.40D, 0.25D, 0.10D};
        for (int index = 0; index < values.length; index++) {
            if (Math.abs(values[index] - current) < 0.001D) {
                return values[(index + 1) % values.length];
            }
        }
        return values[0];
    }

    private double defaultThreshold(int phase, int phaseCount) {
        // The phase entry point is spaced evenly down from full health. For example, phase 1 gives
        // 1.0 and phase 4 of 4 gives 0.25. The value never goes below 0.01.
        return Math.max(0.01D, 1.0D - ((double) (phase - 1) / phaseCount));
    }

    private int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private ItemStack item(Material material, String name, List<String> lore, String action) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Unlike MutationGui.fill, this overwrites every slot with a fresh, unnamed pane, so it must
     * run before the buttons are placed.
     */
    private void fill(Inventory inventory, Material material) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemStack(material));
        }
    }
}
