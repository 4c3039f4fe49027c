// Stand-in for the Paper API (stubs/paper-api): an entity in a world: position, velocity, name, glow, fire and tagged data.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector();
    private Component customName;
    private boolean customNameVisible;
    private boolean glowing;
    private int fireTicks;
    protected boolean dead;

    public Entity(EntityType type, Location location) { this.type = type; this.location = location.clone(); }

    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public boolean teleport(Location target) { location = target.clone(); return true; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    /**
     * Every non-player type reports 1.95 and players always 1.8 here; in Paper height comes from
     * the current bounding box.
     */
    public double getHeight() { return type == EntityType.PLAYER ? 1.8 : 1.95; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && getWorld().getEntities().contains(this); }
    public void remove() { dead = true; getWorld().removeEntity(this); }

    /**
     * Compares locations only, not bounding boxes as in Paper, so each argument is a half-width
     * around this entity.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return getWorld().getEntities().stream().filter(other -> other != this
                && Math.abs(other.location.getX() - location.getX()) <= x
                && Math.abs(other.location.getY() - location.getY()) <= y
                && Math.abs(other.location.getZ() - location.getZ()) <= z).toList();
    }
}
