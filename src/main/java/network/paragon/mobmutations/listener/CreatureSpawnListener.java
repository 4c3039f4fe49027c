/*
 * Passes each uncancelled creature spawn to the mutation service, and can limit this to natural
 * spawns.
 */
package network.paragon.mobmutations.listener;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Listens to creature spawn events.
 */
public final class CreatureSpawnListener implements Listener {

    private final MobMutations plugin;

    public CreatureSpawnListener(MobMutations plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // The setting defaults to true when absent, so by default only NATURAL and DEFAULT spawn
        // reasons reach the mutation service, and spawns from spawners, eggs, breeding and other
        // reasons are skipped.
        if (plugin.config().config().getBoolean("settings.only-natural-spawns", true)) {
            if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL
                    && event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.DEFAULT) {
                return;
            }
        }

        plugin.mutationService().tryMutate(event.getEntity());
    }
}
