/*
 * Builds the plugin's chest menus: a control center with runtime counters, and paged lists of all
 * loaded mutations and of the mutations that have a boss section in the bosses config. Each
 * clickable button is an item that carries an action string in its persistent data under
 * actionKey. MutationGuiListener reads that string back when the button is clicked and calls
 * openMain, openMutations or openBosses again. The page buttons carry the page number that was
 * shown, so the listener works out the next page and the open methods clamp it into range. Filler
 * panes carry no action, so clicking them does nothing.
 */
package network.paragon.mobmutations.gui;

import java.util.ArrayList;
import java.util.List;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class MutationGui {

    /**
     * The three titles share their opening text, which is what MutationGuiListener matches to
     * claim clicks. The list and boss titles get a "(page/total)" suffix appended when opened.
     */
    public static final String MAIN_TITLE =
            "§5§lMobMutations §8• §dControl Center";

    public static final String LIST_TITLE =
            "§5§lMobMutations §8• §dMutations";

    public static final String BOSS_TITLE =
            "§5§lMobMutations §8• §dBosses";

    private final MobMutations plugin;

    /**
     * Buttons are recognised by the string stored under this key, not by their slot or display
     * name.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey mutationKey;

    public MutationGui(final MobMutations plugin) {
        this.plugin = plugin;

        this.actionKey =
                new NamespacedKey(
                        plugin,
                        "gui-action"
                );

        this.mutationKey =
                new NamespacedKey(
                        plugin,
                        "gui-mutation"
                );
    }

    /**
     * The menu has 27 slots, which is three rows. The four buttons sit in the middle row at 10,
     * 12, 14 and 16, and Close sits in the bottom-centre slot 22. The stats lore is read once when
     * the menu opens, so it does not change while the menu stays open.
     */
    public void openMain(
            final Player player
    ) {
        final Inventory inventory =
                Bukkit.createInventory(
                        null,
                        27,
                        MAIN_TITLE
                );

        // Called on an empty inventory, so every slot gets a pane first. The setItem calls below
        // then replace the panes at the button slots.
        fill(
                inventory,
                Material.PURPLE_STAINED_GLASS_PANE
        );

        inventory.setItem(
                10,
                item(
                        Material.NETHER_STAR,
                        "§d§lMutations",
                        List.of(
                                "§7Browse every configured mutation.",
                                "§eClick to open."
                        ),
                        "mutations"
                )
        );

        inventory.setItem(
                12,
                item(
                        Material.NETHERITE_AXE,
                        "§c§lBoss Mutations",
                        List.of(
                                "§7Browse configured elite bosses.",
                                "§eClick to open."
                        ),
                        "bosses"
                )
        );

        inventory.setItem(
                14,
                item(
                        Material.COMPARATOR,
                        "§b§lRuntime Stats",
                        List.of(
                                "§7Loaded mutations: §f"
                                        + plugin.mutations().size(),
                                "§7Mutated entities: §f"
                                        + plugin.getMutatedEntities(),
                                "§7Active bosses: §f"
                                        + plugin.bosses().activeBosses()
                        ),
                        "stats"
                )
        );

        inventory.setItem(
                16,
                item(
                        Material.BOOK,
                        "§a§lFree Edition",
                        List.of(
                                "§7Free Edition",
                                "§7All included systems are available."
                        ),
                        "about"
                )
        );

        inventory.setItem(
                22,
                item(
                        Material.BARRIER,
                        "§cClose",
                        List.of(
                                "§7Close this menu."
                        ),
                        "close"
                )
        );

        player.openInventory(inventory);
    }

    /**
     * Shows up to 28 mutations per page in slots 0 to 27, the first three rows and one more slot.
     * The fourth row holds Previous at 30, Back at 31 and Next at 32. The page argument may be out
     * of range, because the listener passes the shown page plus or minus one.
     */
    public void openMutations(
            final Player player,
            int page
    ) {
        // The collection is copied into a list so that entries can be fetched by index for the
        // current page.
        final List<Mutation> mutations =
                new ArrayList<>(
                        plugin.mutations()
                                .all()
                );
        final int perPage = 28;

        // Integer division gives the last zero-based page. With 29 mutations, (29-1)/28 = 1, so
        // there are two pages. With 0 mutations, (0-1)/28 truncates to 0, so one empty page is
        // still shown.
        final int maxPage =
                Math.max(
                        0,
                        (mutations.size() - 1) / perPage
                );

        // Clamps the requested page to 0..maxPage. For example, a stale request for page 3 when
        // maxPage is 1 shows page 1.
        page = Math.max(
                0,
                Math.min(
                        page,
                        maxPage
                )
        );

        final Inventory inventory =
                Bukkit.createInventory(
                        null,
                        36,
                        LIST_TITLE
                                + " §7("
                                + (page + 1)
                                + "/"
                                + (maxPage + 1)
                                + ")"
                );

        fill(
                inventory,
                Material.BLACK_STAINED_GLASS_PANE
        );

        final int startIndex =
                page * perPage;

        for (int slot = 0; slot < perPage; slot++) {
            final int index =
                    startIndex + slot;

            // The last page may hold fewer than 28 entries, so the loop stops at the end of the
            // list and filler panes stay in the remaining slots.
            if (index >= mutations.size()) {
                break;
            }

            inventory.setItem(
                    slot,
                    mutationItem(
                            mutations.get(index)
                    )
            );
        }

        // The Previous button appears only after the first page. It stores the page currently
        // shown, and the listener subtracts one from it.
        if (page > 0) {
            inventory.setItem(
                    30,
                    item(
                            Material.ARROW,
                            "§fPrevious Page",
                            List.of(
                                    "§7Go back one page."
                            ),
                            "mutations_prev:"
                                    + page
                    )
            );
        }

        inventory.setItem(
                31,
                item(
                        Material.BARRIER,
                        "§cBack",
                        List.of(
                                "§7Return to the control center."
                        ),
                        "main"
                )
        );

        // The Next button appears only before the last page. It stores the current page, and the
        // listener adds one to it.
        if (page < maxPage) {
            inventory.setItem(
                    32,
                    item(
                            Material.ARROW,
                            "§fNext Page",
                            List.of(
                                    "§7Go forward one page."
                            ),
                            "mutations_next:"
                                    + page
                    )
            );
        }

        player.openInventory(inventory);
    }

    /**
     * Works like openMutations, with the same 28-per-page layout and clamping, but lists only
     * bosses. The navigation buttons here have empty lore.
     */
    public void openBosses(
            final Player player,
            int page
    ) {
        // A mutation counts as a boss only if the bosses config holds a section at
        // "bosses.mutations.<id>". The same check is repeated before spawning.
        final List<Mutation> bosses =
                plugin.mutations()
                        .all()
                        .stream()
                        .filter(
                                mutation -> plugin.config()
                                        .bosses()
                                        .isConfigurationSection(
                                                "bosses.mutations."
                                                        + mutation.id()
                                        )
                        )
                        .toList();
        final int perPage = 28;

        final int maxPage =
                Math.max(
                        0,
                        (bosses.size() - 1) / perPage
                );

        page = Math.max(
                0,
                Math.min(
                        page,
                        maxPage
                )
        );

        final Inventory inventory =
                Bukkit.createInventory(
                        null,
                        36,
                        BOSS_TITLE
                                + " §7("
                                + (page + 1)
                                + "/"
                                + (maxPage + 1)
                                + ")"
                );

        fill(
                inventory,
                Material.BLACK_STAINED_GLASS_PANE
        );

        final int startIndex =
                page * perPage;

        for (int slot = 0; slot < perPage; slot++) {
            final int index =
                    startIndex + slot;

            if (index >= bosses.size()) {
                break;
            }

            final Mutation mutation =
                    bosses.get(index);

            // The "boss_spawn:<id>" action makes the listener spawn this boss at the clicking
            // player's position.
            inventory.setItem(
                    slot,
                    item(
                            Material.NETHERITE_SWORD,
                            "§d§l"
                                    + mutation.displayName(),
                            List.of(
                                    "§7ID: §f"
                                            + mutation.id(),
                                    "§7Rarity: §f"
                                            + mutation.rarity(),
                                    "",
                                    "§eLeft-click to spawn boss."
                            ),
                            "boss_spawn:"
                                    + mutation.id()
                    )
            );
        }

        if (page > 0) {
            inventory.setItem(
                    30,
                    item(
                            Material.ARROW,
                            "§fPrevious Page",
                            List.of(),
                            "bosses_prev:"
                                    + page
                    )
            );
        }

        inventory.setItem(
                31,
                item(
                        Material.BARRIER,
                        "§cBack",
                        List.of(),
                        "main"
                )
        );

        if (page < maxPage) {
            inventory.setItem(
                    32,
                    item(
                            Material.ARROW,
                            "§fNext Page",
                            List.of(),
                            "bosses_next:"
                                    + page
                    )
            );
        }

        player.openInventory(inventory);
    }

    /**
     * Builds one list entry. The icon is picked from the mutation's rarity, and the lore shows the
     * three stat multipliers. The "mutation:<id>" action makes the listener print full details in
     * chat.
     */
    private ItemStack mutationItem(
            final Mutation mutation
    ) {
        final Material icon =
                switch (mutation.rarity()) {
                    case COMMON -> Material.ROTTEN_FLESH;
                    case UNCOMMON -> Material.IRON_INGOT;
                    case RARE -> Material.DIAMOND;
                    case EPIC -> Material.AMETHYST_SHARD;
                    case LEGENDARY -> Material.NETHER_STAR;
                    case MYTHIC -> Material.DRAGON_EGG;
                };

        return item(
                icon,
                "§d§l"
                        + mutation.displayName(),
                List.of(
                        "§7ID: §f"
                                + mutation.id(),
                        "§7Rarity: §f"
                                + mutation.rarity(),
                        "§7Health: §f"
                                + mutation.healthMultiplier()
                                + "x",
                        "§7Damage: §f"
                                + mutation.damageMultiplier()
                                + "x",
                        "§7Speed: §f"
                                + mutation.speedMultiplier()
                                + "x",
                        "",
                        "§eClick for details."
                ),
                "mutation:"
                        + mutation.id()
        );
    }

    /**
     * Creates a single-item button with a display name and lore, and tags it with its action
     * string under actionKey. That tag is the only thing the listener uses to decide what a click
     * does.
     */
    private ItemStack item(
            final Material material,
            final String name,
            final List<String> lore,
            final String action
    ) {
        final ItemStack stack =
                new ItemStack(
                        material
                );

        final ItemMeta meta =
                stack.getItemMeta();

        meta.setDisplayName(
                name
        );

        meta.setLore(
                lore
        );

        meta.getPersistentDataContainer().set(
                actionKey,
                PersistentDataType.STRING,
                action
        );

        stack.setItemMeta(
                meta
        );

        return stack;
    }

    /**
     * Puts a pane whose display name is a single space into every slot that is still empty, and
     * leaves items already placed alone. The pane has no action tag, so clicks on it are cancelled
     * by the listener and then ignored.
     */
    private void fill(
            final Inventory inventory,
            final Material material
    ) {
        final ItemStack stack =
                new ItemStack(
                        material
                );

        final ItemMeta meta =
                stack.getItemMeta();

        meta.setDisplayName(
                " "
        );

        stack.setItemMeta(
                meta
        );

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(
                    slot
            ) == null) {
                inventory.setItem(
                        slot,
                        stack
                );
            }
        }
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    public NamespacedKey mutationKey() {
        return mutationKey;
    }
}
