/*
 * Handles clicks inside the plugin's menus. The first checks select the click: the clicker must be
 * a player and the view title must start with the shared menu prefix. The click is then cancelled
 * so nothing can be moved, and the action string that MutationGui stored on the clicked item is
 * read. Matching actions reopen a menu page, close the view, print details or stats to chat, or
 * spawn a configured boss at the player's location.
 */
package network.paragon.mobmutations.gui;

import java.util.Locale;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class MutationGuiListener implements Listener {

    private final MobMutations plugin;
    private final MutationGui gui;

    public MutationGuiListener(
            final MobMutations plugin,
            final MutationGui gui
    ) {
        this.plugin = plugin;
        this.gui = gui;
    }

    /**
     * Runs at HIGHEST priority, so it fires after handlers registered at lower priorities for the
     * same event.
     */
    @EventHandler(
            priority = EventPriority.HIGHEST
    )
    public void onClick(
            final InventoryClickEvent event
    ) {
        if (!(
                event.getWhoClicked()
                        instanceof Player player
        )) {
            return;
        }

        // PhaseComposerGui's title begins with the same prefix, so clicks in that menu are also
        // cancelled here. Its buttons use a different key, though, so their action reads as null
        // below and nothing else happens.
        if (!event.getView()
                .getTitle()
                .startsWith(
                        "§5§lMobMutations"
                )) {
            return;
        }

        // The click is cancelled before the item and permission checks. Because of this, filler
        // panes and buttons can never be taken out, even by players who lack the GUI permission.
        event.setCancelled(
                true
        );

        final ItemStack current =
                event.getCurrentItem();

        if (current == null
                || current.getType()
                == Material.AIR
                || !current.hasItemMeta()) {
            return;
        }

        // Only items made by MutationGui.item carry this key; anything else yields null.
        final String action =
                current.getItemMeta()
                        .getPersistentDataContainer()
                        .get(
                                gui.actionKey(),
                                PersistentDataType.STRING
                        );

        if (action == null) {
            return;
        }

        // Without the permission, the click stays cancelled but no action runs.
        if (!player.hasPermission(
                "paragonmobmutations.gui"
        )) {
            return;
        }

        // Exact-match actions are tested first. The prefixed ones follow, each carrying a page
        // number or a mutation id after the colon.
        if (action.equals(
                "close"
        )) {
            player.closeInventory();
            return;
        }

        if (action.equals(
                "main"
        )) {
            gui.openMain(
                    player
            );
            return;
        }

        if (action.equals(
                "mutations"
        )) {
            gui.openMutations(
                    player,
                    0
            );
            return;
        }

        if (action.equals(
                "bosses"
        )) {
            gui.openBosses(
                    player,
                    0
            );
            return;
        }

        if (action.equals(
                "stats"
        )) {
            showStats(
                    player
            );
            return;
        }

        if (action.equals(
                "about"
        )) {
            showAbout(
                    player
            );
            return;
        }

        // The stored number is the page that was shown. For example, "mutations_prev:2" opens page
        // 1, and openMutations clamps any result that is out of range.
        if (action.startsWith(
                "mutations_prev:"
        )) {
            gui.openMutations(
                    player,
                    Integer.parseInt(
                            action.substring(
                                    "mutations_prev:"
                                            .length()
                            )
                    ) - 1
            );
            return;
        }

        if (action.startsWith(
                "mutations_next:"
        )) {
            gui.openMutations(
                    player,
                    Integer.parseInt(
                            action.substring(
                                    "mutations_next:"
                                            .length()
                            )
                    ) + 1
            );
            return;
        }

        // These are the same page steps as above, but they go through openBosses, which keeps the
        // boss-only filter.
        if (action.startsWith(
                "bosses_prev:"
        )) {
            gui.openBosses(
                    player,
                    Integer.parseInt(
                            action.substring(
                                    "bosses_prev:"
                                            .length()
                            )
                    ) - 1
            );
            return;
        }

        if (action.startsWith(
                "bosses_next:"
        )) {
            gui.openBosses(
                    player,
                    Integer.parseInt(
                            action.substring(
                                    "bosses_next:"
                                            .length()
                            )
                    ) + 1
            );
            return;
        }

        if (action.startsWith(
                "mutation:"
        )) {
            showMutation(
                    player,
                    action.substring(
                            "mutation:"
                                    .length()
                    )
            );
            return;
        }

        if (action.startsWith(
                "boss_spawn:"
        )) {
            spawnBoss(
                    player,
                    action.substring(
                            "boss_spawn:"
                                    .length()
                    )
            );
        }
    }

    /**
     * Looks the id up again when the click happens. If no mutation has that id any more, for
     * example after a reload, the click prints nothing.
     */
    private void showMutation(
            final Player player,
            final String id
    ) {
        final Mutation mutation =
                plugin.mutations()
                        .get(
                                id
                        );

        if (mutation == null) {
            return;
        }

        player.sendMessage(
                "§8§m--------------------------------"
        );

        player.sendMessage(
                "§5§lMutation Details §8• §d"
                        + mutation.displayName()
        );

        player.sendMessage(
                "§7ID: §f"
                        + mutation.id()
        );

        player.sendMessage(
                "§7Rarity: §f"
                        + mutation.rarity()
        );

        player.sendMessage(
                "§7Health: §f"
                        + mutation.healthMultiplier()
                        + "x §7| Damage: §f"
                        + mutation.damageMultiplier()
                        + "x"
        );

        player.sendMessage(
                "§7Speed: §f"
                        + mutation.speedMultiplier()
                        + "x §7| Follow Range: §f"
                        + mutation.followRangeMultiplier()
                        + "x"
        );

        player.sendMessage(
                "§7Glowing: "
                        + (
                        mutation.glowing()
                                ? "§aYes"
                                : "§cNo"
                )
                        + " §7| Particles: "
                        + (
                        mutation.particles()
                                ? "§aYes"
                                : "§cNo"
                )
        );

        player.sendMessage(
                "§8§m--------------------------------"
        );
    }

    /**
     * Prints more counters than the main menu's stats button shows, adding mutation attempts and
     * rewards granted.
     */
    private void showStats(
            final Player player
    ) {
        player.sendMessage(
                "§5§lMobMutations Runtime Statistics"
        );

        player.sendMessage(
                "§7Loaded mutations: §f"
                        + plugin.mutations()
                        .size()
        );

        player.sendMessage(
                "§7Mutation attempts: §f"
                        + plugin.getMutationAttempts()
        );

        player.sendMessage(
                "§7Mutated entities: §f"
                        + plugin.getMutatedEntities()
        );

        player.sendMessage(
                "§7Rewards granted: §f"
                        + plugin.getRewardsGranted()
        );

        player.sendMessage(
                "§7Active bosses: §f"
                        + plugin.bosses()
                        .activeBosses()
        );
    }

    private void showAbout(
            final Player player
    ) {
        player.sendMessage(
                "§5§lMobMutations §8• §aFree Edition"
        );

        player.sendMessage(
                "§7Author: §fSample Studio"
        );

        player.sendMessage(
                "§7Edition: §aFree"
        );
    }

    /**
     * Checks again that the mutation exists and still has a boss section, because the config may
     * have changed since the menu was built. Only after that does it spawn and mutate an entity at
     * the player's location.
     */
    private void spawnBoss(
            final Player player,
            final String id
    ) {
        final Mutation mutation =
                plugin.mutations()
                        .get(
                                id
                        );

        if (mutation == null
                || !plugin.config()
                .bosses()
                .isConfigurationSection(
                        "bosses.mutations."
                                + id
                )) {
            return;
        }

        final String path =
                "bosses.mutations."
                        + id;

        // If the boss section has no "mob" entry, the boss spawns as a zombie.
        final String configuredMob =
                plugin.config()
                        .bosses()
                        .getString(
                                path
                                        + ".mob",
                                "ZOMBIE"
                        );

        EntityType type;

        // The configured name is upper-cased with the root locale, so "wither_skeleton" resolves
        // to WITHER_SKELETON. Any name with no matching constant falls back to ZOMBIE.
        try {
            type =
                    EntityType.valueOf(
                            configuredMob.toUpperCase(
                                    Locale.ROOT
                            )
                    );
        } catch (
                final IllegalArgumentException ignored
        ) {
            type = EntityType.ZOMBIE;
        }

        // Types that are not living, and the player type, cannot serve as a boss body, so they are
        // also replaced with ZOMBIE.
        if (!type.isAlive()
                || type
                == EntityType.PLAYER) {
            type = EntityType.ZOMBIE;
        }

        final org.bukkit.entity.Entity spawned =
                player.getWorld()
                        .spawnEntity(
                                player.getLocation(),
                                type
                        );

        // Only a living entity can receive the mutation; any other spawn result ends here without
        // the confirmation message.
        if (!(
                spawned
                        instanceof LivingEntity living
        )) {
            return;
        }

        // This is the step that turns the plain spawn into the boss, with the mutation's stats and
        // effects applied.
        plugin.mutationService()
                .apply(
                        living,
                        mutation
                );

        player.sendMessage(
                "§d§lBOSS §aSpawned §f"
                        + mutation.displayName()
                        + " §aat your location."
        );
    }
}
