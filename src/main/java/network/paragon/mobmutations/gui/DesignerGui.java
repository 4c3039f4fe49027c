/*
 * Builds the designer's chest menus: a main menu, paged lists of mob types and of boss mutations,
 * and an editor for each mob or boss profile. Every button gets an action string in its persistent
 * data under actionKey, such as "mob_list:1", "mob_edit:ZOMBIE" or "health:mobs.ZOMBIE", and a
 * click handler reads it back through actionKey(). Each open method first fills the whole
 * inventory with glass panes and then places its buttons over them. Editors show current values
 * from the mobs or bosses configuration. Opening a mob editor first writes any missing profile
 * keys with their defaults.
 */
package network.paragon.mobmutations.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class DesignerGui {

    /**
     * Public, unlike the other title prefixes, so code outside this class can refer to the main
     * menu's exact title.
     */
    public static final String MAIN_TITLE = "§5§lMobMutations §8• §dDesigner";

    /**
     * List titles append " (page/total)" to these prefixes, and editor titles append the mob or
     * boss name, so the full titles vary while the prefixes stay fixed.
     */
    private static final String MOB_LIST_PREFIX = "§5§lMobMutations §8• §dMob Profiles";
    private static final String BOSS_LIST_PREFIX = "§5§lMobMutations §8• §dBoss Profiles";
    private static final String MOB_EDIT_PREFIX = "§5§lMobMutations §8• §dEdit Mob: ";
    private static final String BOSS_EDIT_PREFIX = "§5§lMobMutations §8• §dEdit Boss: ";

    private final MobMutations plugin;
    /**
     * Namespaced to the plugin as "designer-action"; item() stores each button's action under it,
     * while the filler panes from fill() carry no value.
     */
    private final NamespacedKey actionKey;

    public DesignerGui(MobMutations plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "designer-action");
    }

    public void openMain(Player player) {
        // 27 slots make three rows: the four buttons sit in the middle row at 10, 12, 14 and 16,
        // and Close is centred in the bottom row at 22.
        Inventory inventory = Bukkit.createInventory(null, 27, MAIN_TITLE);
        fill(inventory, Material.PURPLE_STAINED_GLASS_PANE);

        inventory.setItem(10, item(
                Material.ZOMBIE_HEAD,
                "§d§lMob Profiles",
                List.of(
                        "§7Customize base mob behavior.",
                        "§7Stats, visuals and equipment.",
                        "",
                        "§eClick to browse."
                ),
                "mob_list:0"
        ));

        inventory.setItem(12, item(
                Material.NETHER_STAR,
                "§d§lBoss Profiles",
                List.of(
                        "§7Customize elite boss identities.",
                        "§7Stats, BossBars and equipment.",
                        "",
                        "§eClick to browse."
                ),
                "boss_list:0"
        ));

        inventory.setItem(14, item(
                Material.ARMOR_STAND,
                "§b§lPreview Studio",
                List.of(
                        "§7Spawn a live preview of a profile.",
                        "§7No configuration reload required."
                ),
                "preview_help"
        ));

        inventory.setItem(16, item(
                Material.WRITABLE_BOOK,
                "§f§lDesigner Guide",
                List.of(
                        "§7Click a stat to cycle values.",
                        "§7Use /pmm designer name to set names.",
                        "§7Use the gear button to capture armor."
                ),
                "help"
        ));

        inventory.setItem(22, item(Material.BARRIER, "§cClose", List.of(), "close"));

        player.openInventory(inventory);
    }

    public void openMobList(Player player, int page) {
        // Keeps every living entity type except the player, in the order EntityType.values() gives
        // them; this list is rebuilt on each call.
        List<EntityType> types = Arrays.stream(EntityType.values())
                .filter(EntityType::isAlive)
                .filter(type -> type != EntityType.PLAYER)
                .toList();

        openMobList(player, types, page);
    }

    private void openMobList(Player player, List<EntityType> types, int page) {
        int perPage = 28;
        // Integer division gives the last page index: for 60 types, (59)/28 = 2, so three pages.
        // An empty list gives (-1)/28 = 0 because Java truncates toward zero, so there is still
        // one empty page. The clamp then maps page -3 to 0 and page 9 to 2.
        int maxPage = Math.max(0, (types.size() - 1) / perPage);
        int currentPage = Math.max(0, Math.min(page, maxPage));

        // 36 slots make four rows; entries use slots 0 to 27 and the bottom row holds the
        // navigation buttons at 30, 31 and 32.
        Inventory inventory = Bukkit.createInventory(
                null,
                36,
                MOB_LIST_PREFIX + " §7(" + (currentPage + 1) + "/" + (maxPage + 1) + ")"
        );

        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        // For 60 types on page 2, start is 56, so the loop below fills slots 0 to 3 and stops when
        // start + slot reaches the list size.
        int start = currentPage * perPage;

        for (int slot = 0; slot < perPage && start + slot < types.size(); slot++) {
            EntityType type = types.get(start + slot);

            inventory.setItem(slot, item(
                    headFor(type),
                    "§d§l" + pretty(type.name()),
                    List.of(
                            "§7Profile: §f" + profileState(type),
                            "",
                            "§eClick to edit."
                    ),
                    "mob_edit:" + type.name()
            ));
        }

        // Previous and Next are only placed when such a page exists; otherwise the filler pane
        // stays in that slot.
        if (currentPage > 0) {
            inventory.setItem(30, item(Material.ARROW, "§fPrevious", List.of(), "mob_list:" + (currentPage - 1)));
        }

        inventory.setItem(31, item(Material.BARRIER, "§cBack", List.of(), "designer_main"));

        if (currentPage < maxPage) {
            inventory.setItem(32, item(Material.ARROW, "§fNext", List.of(), "mob_list:" + (currentPage + 1)));
        }

        player.openInventory(inventory);
    }

    public void openBossList(Player player, int page) {
        List<Mutation> bosses = new ArrayList<>();

        // A mutation is listed only if the bosses file has a section at "bosses.mutations.<id>";
        // the order follows plugin.mutations().all().
        for (Mutation mutation : plugin.mutations().all()) {
            if (plugin.config().bosses().isConfigurationSection("bosses.mutations." + mutation.id())) {
                bosses.add(mutation);
            }
        }

        int perPage = 28;
        // Same paging as the mob list: 28 entries per page, with the requested page clamped into
        // 0..maxPage.
        int maxPage = Math.max(0, (bosses.size() - 1) / perPage);
        int currentPage = Math.max(0, Math.min(page, maxPage));

        Inventory inventory = Bukkit.createInventory(
                null,
                36,
                BOSS_LIST_PREFIX + " §7(" + (currentPage + 1) + "/" + (maxPage + 1) + ")"
        );

        fill(inventory, Material.BLACK_STAINED_GLASS_PANE);

        int start = currentPage * perPage;

        for (int slot = 0; slot < perPage && start + slot < bosses.size(); slot++) {
            Mutation boss = bosses.get(start + slot);

            inventory.setItem(slot, item(
                    Material.NETHER_STAR,
                    "§d§l" + boss.displayName(),
                    List.of(
                            "§7ID: §f" + boss.id(),
                            "§7Boss profile: §aConfigured",
                            "",
                            "§eClick to edit."
                    ),
                    "boss_edit:" + boss.id()
            ));
        }

        if (currentPage > 0) {
            inventory.setItem(30, item(Material.ARROW, "§fPrevious", List.of(), "boss_list:" + (currentPage - 1)));
        }

        inventory.setItem(31, item(Material.BARRIER, "§cBack", List.of(), "designer_main"));

        if (currentPage < maxPage) {
            inventory.setItem(32, item(Material.ARROW, "§fNext", List.of(), "boss_list:" + (currentPage + 1)));
        }

        player.openInventory(inventory);
    }

    public void openMobEditor(Player player, EntityType type) {
        String path = "mobs." + type.name();
        // Runs before the inventory is built so the stat buttons read the values it has just
        // written; the changes are only made to the in-memory mobs configuration, and this method
        // does not save them.
        ensureMobProfile(type);

        // 45 slots make five rows: stat buttons fill slots 10 to 15 and 19 to 23, and the action
        // buttons fill 40 to 44.
        Inventory inventory = Bukkit.createInventory(null, 45, MOB_EDIT_PREFIX + pretty(type.name()));
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE);

        addStats(inventory, path, false);

        inventory.setItem(40, item(
                Material.ARMOR_STAND,
                "§b§lPreview Mob",
                List.of("§7Spawn a live preview at your location."),
                "mob_preview:" + type.name()
        ));

        inventory.setItem(41, item(
                Material.CHEST,
                "§e§lCapture Gear",
                List.of(
                        "§7Copy your currently equipped gear",
                        "§7into this mob profile."
                ),
                "mob_capture:" + type.name()
        ));

        inventory.setItem(42, item(
                Material.NAME_TAG,
                "§f§lSet Custom Name",
                List.of("§7Use: /pmm designer name mob " + type.name() + " <name>"),
                "name_help"
        ));

        inventory.setItem(43, item(
                Material.WRITABLE_BOOK,
                "§a§lSave Profile",
                List.of("§7Changes are saved automatically."),
                "save"
        ));

        inventory.setItem(44, item(Material.BARRIER, "§cBack", List.of(), "mob_list:0"));

        player.openInventory(inventory);
    }

    public void openBossEditor(Player player, String id) {
        Mutation mutation = plugin.mutations().get(id);
        // An unknown id opens nothing; unlike the mob editor, no defaults are written for boss
        // profiles.
        if (mutation == null) {
            return;
        }

        String path = "bosses.mutations." + mutation.id();

        Inventory inventory = Bukkit.createInventory(null, 45, BOSS_EDIT_PREFIX + mutation.displayName());
        fill(inventory, Material.GRAY_STAINED_GLASS_PANE);

        addStats(inventory, path, true);

        FileConfiguration bosses = plugin.config().bosses();

        // BossBar settings are read directly under the mutation's path, not under
        // ".customization"; when a key is missing the lore shows PURPLE, SEGMENTED_10 or 48.
        inventory.setItem(24, item(
                Material.DRAGON_HEAD,
                "§d§lBossBar Color",
                List.of(
                        "§7Current: §f" + bosses.getString(path + ".bar-color", "PURPLE"),
                        "",
                        "§eClick to cycle."
                ),
                "boss_bar_color:" + id
        ));

        inventory.setItem(25, item(
                Material.PURPLE_STAINED_GLASS,
                "§d§lBossBar Style",
                List.of(
                        "§7Current: §f" + bosses.getString(path + ".bar-style", "SEGMENTED_10"),
                        "",
                        "§eClick to cycle."
                ),
                "boss_bar_style:" + id
        ));

        inventory.setItem(26, item(
                Material.COMPASS,
                "§d§lBossBar Radius",
                List.of(
                        "§7Current: §f" + bosses.getInt(path + ".bar-radius", 48) + " blocks",
                        "",
                        "§eClick to cycle."
                ),
                "boss_bar_radius:" + id
        ));

        inventory.setItem(40, item(
                Material.NETHER_STAR,
                "§b§lPreview Boss",
                List.of("§7Spawn a live boss preview at your location."),
                "boss_preview:" + id
        ));

        inventory.setItem(41, item(
                Material.CHEST,
                "§e§lCapture Gear",
                List.of(
                        "§7Copy your currently equipped gear",
                        "§7into this boss profile."
                ),
                "boss_capture:" + id
        ));

        inventory.setItem(42, item(
                Material.NAME_TAG,
                "§f§lSet Custom Name",
                List.of("§7Use: /pmm designer name boss " + id + " <name>"),
                "name_help"
        ));

        inventory.setItem(43, item(
                Material.WRITABLE_BOOK,
                "§a§lSave Profile",
                List.of("§7Changes are saved automatically."),
                "save"
        ));

        inventory.setItem(44, item(Material.BARRIER, "§cBack", List.of(), "boss_list:0"));

        player.openInventory(inventory);
    }

    private void addStats(Inventory inventory, String path, boolean boss) {
        // The same layout serves both editors; only the source file changes. Values are read under
        // path + ".customization", but each action carries the bare path, e.g. "speed:mobs.ZOMBIE"
        // or "speed:bosses.mutations.<id>", so the handler can tell the file apart by the path
        // prefix.
        FileConfiguration config = boss ? plugin.config().bosses() : plugin.config().mobs();
        String baseProfile = path + ".customization";

        // Unset multipliers show 1.0, meaning unchanged.
        inventory.setItem(10, cycleItem(
                Material.REDSTONE,
                "§cHealth Multiplier",
                config.getDouble(baseProfile + ".health-multiplier", 1.0),
                "health:" + path
        ));

        inventory.setItem(11, cycleItem(
                Material.IRON_SWORD,
                "§cDamage Multiplier",
                config.getDouble(baseProfile + ".damage-multiplier", 1.0),
                "damage:" + path
        ));

        inventory.setItem(12, cycleItem(
                Material.FEATHER,
                "§bSpeed Multiplier",
                config.getDouble(baseProfile + ".speed-multiplier", 1.0),
                "speed:" + path
        ));

        inventory.setItem(13, cycleItem(
                Material.IRON_CHESTPLATE,
                "§7Armor Multiplier",
                config.getDouble(baseProfile + ".armor-multiplier", 1.0),
                "armor:" + path
        ));

        inventory.setItem(14, cycleItem(
                Material.SHIELD,
                "§fKnockback Resistance",
                config.getDouble(baseProfile + ".knockback-resistance-multiplier", 1.0),
                "knockback:" + path
        ));

        inventory.setItem(15, cycleItem(
                Material.COMPASS,
                "§eFollow Range",
                config.getDouble(baseProfile + ".follow-range-multiplier", 1.0),
                "follow:" + path
        ));

        // Toggles default to off, except Name Visible, which defaults to on.
        inventory.setItem(19, toggleItem(
                Material.GLOWSTONE_DUST,
                "§dGlowing",
                config.getBoolean(baseProfile + ".glowing", false),
                "glowing:" + path
        ));

        inventory.setItem(20, toggleItem(
                Material.BLAZE_POWDER,
                "§6Fire Resistance",
                config.getBoolean(baseProfile + ".fire-resistance", false),
                "fire:" + path
        ));

        inventory.setItem(21, toggleItem(
                Material.GOLDEN_APPLE,
                "§aFull Health on Spawn",
                config.getBoolean(baseProfile + ".full-health", false),
                "fullhealth:" + path
        ));

        inventory.setItem(22, toggleItem(
                Material.NAME_TAG,
                "§fName Visible",
                config.getBoolean(baseProfile + ".name-visible", true),
                "namevisible:" + path
        ));

        // Names can't be set by clicking; this button carries "name_help", and the command in the
        // name button's lore sets the name.
        inventory.setItem(23, item(
                Material.PAPER,
                "§f§lCustom Name",
                List.of("§7Current: §f" + config.getString(baseProfile + ".custom-name", "Not set")),
                "name_help"
        ));
    }

    /**
     * The lore shows the value to two decimals with an "x" suffix, e.g. 1.5 becomes "1.50x".
     */
    private ItemStack cycleItem(Material material, String name, double value, String action) {
        return item(
                material,
                name,
                List.of("§7Current: §f" + trim(value) + "x", "", "§eClick to cycle."),
                action
        );
    }

    /**
     * The lore shows "ENABLED" in green or "DISABLED" in red, depending on the flag passed in.
     */
    private ItemStack toggleItem(Material material, String name, boolean enabled, String action) {
        return item(
                material,
                name,
                List.of("§7Status: " + (enabled ? "§aENABLED" : "§cDISABLED"), "", "§eClick to toggle."),
                action
        );
    }

    /**
     * A mob counts as configured once its customization section exists, so after its editor has
     * been opened once, ensureMobProfile has created it and the list shows "Configured".
     */
    private String profileState(EntityType type) {
        return plugin.config().mobs().isConfigurationSection("mobs." + type.name() + ".customization")
                ? "§aConfigured"
                : "§7Default";
    }

    // Writes every profile key back with its current value or default, so the file holds a complete profile.
    private void ensureMobProfile(EntityType type) {
        String path = "mobs." + type.name();

        // Creates the profile section only when it is absent, so an existing section and its other
        // keys stay as they are.
        if (!plugin.config().mobs().isConfigurationSection(path)) {
            plugin.config().mobs().createSection(path);
        }

        // Each line reads the current value with a default and writes it back: a stored value is
        // kept, and a missing key gets 1.0 for multipliers, true for enabled and name-visible,
        // false for the other flags, and "" for the name. A value of the wrong type reads as its
        // default, so it is replaced too.
        plugin.config().mobs().set(path + ".enabled", plugin.config().mobs().getBoolean(path + ".enabled", true));
        plugin.config().mobs().set(path + ".customization.health-multiplier", plugin.config().mobs().getDouble(path + ".customization.health-multiplier", 1.0));
        plugin.config().mobs().set(path + ".customization.damage-multiplier", plugin.config().mobs().getDouble(path + ".customization.damage-multiplier", 1.0));
        plugin.config().mobs().set(path + ".customization.speed-multiplier", plugin.config().mobs().getDouble(path + ".customization.speed-multiplier", 1.0));
        plugin.config().mobs().set(path + ".customization.armor-multiplier", plugin.config().mobs().getDouble(path + ".customization.armor-multiplier", 1.0));
        // This key is written here but has no button in addStats.
        plugin.config().mobs().set(path + ".customization.armor-toughness-multiplier", plugin.config().mobs().getDouble(path + ".customization.armor-toughness-multiplier", 1.0));
        plugin.config().mobs().set(path + ".customization.knockback-resistance-multiplier", plugin.config().mobs().getDouble(path + ".customization.knockback-resistance-multiplier", 1.0));
        plugin.config().mobs().set(path + ".customization.follow-range-multiplier", plugin.config().mobs().getDouble(path + ".customization.follow-range-multiplier", 1.0));
        plugin.config().mobs().set(path + ".customization.full-health", plugin.config().mobs().getBoolean(path + ".customization.full-health", false));
        plugin.config().mobs().set(path + ".customization.name-visible", plugin.config().mobs().getBoolean(path + ".customization.name-visible", true));
        plugin.config().mobs().set(path + ".customization.glowing", plugin.config().mobs().getBoolean(path + ".customization.glowing", false));
        plugin.config().mobs().set(path + ".customization.fire-resistance", plugin.config().mobs().getBoolean(path + ".customization.fire-resistance", false));
        plugin.config().mobs().set(path + ".customization.custom-name", plugin.config().mobs().getString(path + ".customization.custom-name", ""));
    }

    /**
     * Every button goes through this method, so each one carries its action string. The display
     * name and lore are shown as given, with their § colour codes.
     */
    private ItemStack item(Material material, String name, List<String> lore, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        // Stored as a plain string; the handler has to split it on the first ':' to get the verb
        // and its argument, e.g. "mob_list" and "0".
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds the head material name from the type name. ZOMBIE resolves to ZOMBIE_HEAD, but a type
     * with no matching head makes valueOf throw IllegalArgumentException, so the list shows an
     * armor stand instead.
     */
    private Material headFor(EntityType type) {
        try {
            return Material.valueOf(type.name() + "_HEAD");
        } catch (IllegalArgumentException exception) {
            return Material.ARMOR_STAND;
        }
    }

    /**
     * The name is a single space, so hovering a pane shows a blank tooltip. Because the open
     * methods call this before placing their buttons, it covers every slot, and setItem then
     * replaces the button slots.
     */
    private void fill(Inventory inventory, Material material) {
        ItemStack pane = new ItemStack(material);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(" ");
        pane.setItemMeta(meta);

        for (int i = 0; i < inventory.getSize(); i++) {
            // Only empty slots are filled, so calling this after buttons are placed would leave
            // them intact.
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, pane);
            }
        }
    }

    private String trim(double value) {
        // Locale.US forces '.' as the decimal separator whatever the server's default locale is;
        // for example, 1.256 gives "1.26" and 2.0 gives "2.00".
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Turns enum-style names into title case: "CAVE_SPIDER" becomes "cave_spider", splits into
     * "cave" and "spider", and ends as "Cave Spider".
     */
    private String pretty(String value) {
        StringBuilder builder = new StringBuilder();

        for (String part : value.toLowerCase(Locale.ROOT).split("_")) {
            // Empty parts, such as those from a doubled or leading underscore, are skipped, and
            // trim() drops the single trailing space that the loop always adds.
            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
            }
        }

        return builder.toString().trim();
    }

    /**
     * Lets click handling read the action string that item() stored on a clicked button.
     */
    public NamespacedKey actionKey() {
        return actionKey;
    }
}
