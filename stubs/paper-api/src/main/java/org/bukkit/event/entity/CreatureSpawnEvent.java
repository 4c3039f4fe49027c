// Stand-in for the Paper API (stubs/paper-api): a creature spawning, with the reason it spawned.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event implements Cancellable {
    /**
     * Lists only some of Bukkit's spawn reasons; EGG and BUILD_IRONGOLEM, for example, are absent.
     */
    public enum SpawnReason { NATURAL, DEFAULT, CUSTOM, COMMAND, SPAWNER, SPAWNER_EGG, REINFORCEMENTS, BREEDING, JOCKEY, CHUNK_GEN, PATROL, RAID, TRIAL_SPAWNER }

    private final LivingEntity entity;
    private final SpawnReason reason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { this.entity = entity; this.reason = reason; }

    public LivingEntity getEntity() { return entity; }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
