// Stand-in for the Paper API (stubs/paper-api): a world: its entities, time, weather and difficulty; particles, sounds, lightning, explosions and
// dropped items are recorded on the server for the console to print.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.world.MoonPhase;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    private final Server server;
    private final String name;
    private final Environment environment;
    private final List<Entity> entities = new ArrayList<>();
    private long fullTime;
    private boolean storm;
    private boolean thundering;

    public World(Server server, String name, Environment environment) { this.server = server; this.name = name; this.environment = environment; }

    public Server getServer() { return server; }
    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    /**
     * Always NORMAL here; Bukkit returns the difficulty set for the world.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }
    public long getTime() { return fullTime % 24000; }
    /**
     * This can move the clock backwards: at full time 30000, setTime(1000) gives 25000 here, while
     * Bukkit's setTime only moves forward, to 49000.
     */
    public void setTime(long time) { fullTime = fullTime - getTime() + time; }
    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }
    public MoonPhase getMoonPhase() { return MoonPhase.getPhase(fullTime / 24000); }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    /**
     * These limits are fixed for every world here; in Bukkit the Nether and the End run from 0 to
     * 256.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    public List<LivingEntity> getLivingEntities() { return entities.stream().filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast).toList(); }
    public List<Player> getPlayers() { return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList(); }
    public Entity getEntity(UUID id) { return entities.stream().filter(entity -> entity.getUniqueId().equals(id)).findFirst().orElse(null); }
    public void addEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Player> getNearbyPlayers(Location center, double radius) {
        return getPlayers().stream().filter(player -> {
            Location at = player.getLocation();
            return Math.abs(at.getX() - center.getX()) <= radius && Math.abs(at.getY() - center.getY()) <= radius && Math.abs(at.getZ() - center.getZ()) <= radius;
        }).toList();
    }

    public Entity spawnEntity(Location location, EntityType type) { return spawnEntity(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM); }

    /** Adds the entity and, for a living one, fires CreatureSpawnEvent; a cancelled spawn is removed again. */
    public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        if (type == EntityType.PLAYER) throw new IllegalArgumentException("Cannot spawn a player");
        Location at = location.clone();
        Entity entity = type.isAlive() ? new Mob(type, at) : new Entity(type, at);
        entities.add(entity);
        if (entity instanceof Mob mob) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) entity.remove();
        }
        return entity;
    }

    public void spawnParticle(Particle particle, Location location, int count) { spawnParticle(particle, location, count, 0, 0, 0, 0); }
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double speed) { server.record("particle " + particle); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { server.record("sound " + sound.getKey().getKey()); }
    public void strikeLightningEffect(Location location) { server.record("lightning"); }
    /**
     * Only records the power and returns true; Bukkit returns false when the explosion is
     * cancelled, and fire and breakBlocks are ignored here.
     */
    public boolean createExplosion(Location location, float power, boolean fire, boolean breakBlocks, Entity source) { server.record("explosion " + power); return true; }
    public boolean createExplosion(Location location, float power, boolean fire, boolean breakBlocks) { return createExplosion(location, power, fire, breakBlocks, null); }
    public void dropItemNaturally(Location location, ItemStack item) { server.record("dropped item " + item); }
}
