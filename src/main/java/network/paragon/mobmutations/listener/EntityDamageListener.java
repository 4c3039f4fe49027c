/*
 * Feeds each uncancelled entity-on-entity hit to the boss, ability and visual services. It runs at
 * MONITOR priority, so the final damage it reads is what the other listeners left. Three checks
 * run in order. A boss victim reports the damage to the boss tracker. A mutated victim triggers
 * its custom on-damaged abilities. A mutated living attacker pulses its visuals and runs its
 * attack abilities against the victim.
 */
package network.paragon.mobmutations.listener;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Listens to entity damage events.
 */
public final class EntityDamageListener implements Listener {

    private final MobMutations plugin;

    public EntityDamageListener(MobMutations plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {

        if (event.getEntity() instanceof LivingEntity boss && plugin.bosses().isBoss(boss)) {
            plugin.bosses().handleDamage(boss, event.getFinalDamage());
        }

        if (event.getEntity() instanceof LivingEntity victim) {
            String id = plugin.data().getMutationId(victim);
            if (id != null) {
                Mutation m = plugin.mutations().get(id);
                if (m != null) {
                    plugin.customAbilities().onDamaged(victim, m, event.getFinalDamage());
                }
            }
        }

        // Projectile hits stop here, because the damager is then the projectile entity and not a
        // living shooter.
        if (!(event.getDamager() instanceof LivingEntity attacker)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;

        String id = plugin.data().getMutationId(attacker);
        if (id == null) return;

        Mutation m = plugin.mutations().get(id);

        if (m == null) {
            return;
        }

        plugin.visuals().pulse(attacker, m);

        plugin.abilities().handleAttack(attacker, victim, m, event.getFinalDamage());
        plugin.customAbilities().onAttack(attacker, victim, m);
    }
}
