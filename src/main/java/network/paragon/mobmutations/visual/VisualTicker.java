/*
 * Each run scans every living entity in every loaded world and looks up its stored mutation id,
 * then the registered mutation. It passes them to the visuals for ambient particles. Entities with
 * no id, or with an id no longer registered, are skipped.
 */
package network.paragon.mobmutations.visual;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;

public final class VisualTicker implements Runnable {
    private final MobMutations plugin;

    public VisualTicker(MobMutations plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // A run after the plugin is disabled does nothing.
        if (!plugin.isEnabled()) return;
        for (World world : Bukkit.getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                String id = plugin.data().getMutationId(entity);
                if (id == null) continue;
                Mutation mutation = plugin.mutations().get(id);
                if (mutation == null) continue;
                plugin.visuals().ambient(entity, mutation);
            }
        }
    }
}
