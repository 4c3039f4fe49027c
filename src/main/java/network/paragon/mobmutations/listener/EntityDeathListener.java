/*
 * Handles the deaths of mutated mobs and of players. Every entity death is first reported to the
 * encounter experience service. A mob with a known mutation then plays its death visuals and
 * abilities, has its encounter finished and has its boss registration removed. If a player made
 * the kill, the kill is recorded in progression, and the award is passed to the reward service
 * and, when enabled, announced to the killer. A player's own death resets their kill streak.
 */
package network.paragon.mobmutations.listener;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;
import network.paragon.mobmutations.progression.ProgressAward;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Listens to entity death events.
 */
public final class EntityDeathListener implements Listener {

    private final MobMutations plugin;

    public EntityDeathListener(MobMutations plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        plugin.encounterExperience().onEntityDeath(event.getEntity());
        String id = plugin.data().getMutationId(event.getEntity());

        if (id == null) return;

        Mutation m = plugin.mutations().get(id);

        if (m == null) {
            return;
        }

        plugin.visuals().death(event.getEntity(), m);
        plugin.abilities().handleDeath(event.getEntity(), m);
        plugin.customAbilities().onDeath(event.getEntity(), m);
        // Boss status is read here, before the encounter is finished and the boss unregistered, so
        // the flag reflects the mob as it was when it died.
        boolean boss = plugin.bosses().isBoss(event.getEntity());
        plugin.encounters().finish(event.getEntity(), m);
        plugin.bosses().unregister(event.getEntity());

        Player killer = event.getEntity().getKiller();
        if (killer != null) {
            ProgressAward award = plugin.progression().recordKill(killer, m, boss);
            plugin.rewards().giveRewards(event.getEntity(), m, killer, award);
            if (plugin.config().config().getBoolean("progression.notifications.enabled", true)) {
                killer.sendMessage("§5§lMobMutations §8» §a+" + award.pointsAwarded()
                        + " base points §7• Level §d" + plugin.progression().level(killer)
                        + (award.firstDiscovery() ? " §8• §eNew discovery!" : ""));
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        plugin.progression().resetStreak(event.getEntity());
    }
}
