/*
 * Tracks each live boss encounter in a map keyed by the boss UUID. The encounter state holds
 * objectives, participants, phase, elapsed time and spawned wave minions, and per-mutation
 * attempt, win and fail counts go to a YAML file. start creates the state and counts an attempt.
 * Each tick call adds the configured HUD interval to elapsed time, rescores objectives, may run a
 * dynamic event and refreshes the action bar, so it must be called once per that many ticks. phase
 * and onEntityDeath feed in extra data, and finish or reset removes the state and despawns that
 * boss's wave minions.
 */
package network.paragon.mobmutations.encounter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Runtime boss encounter objectives, dynamics, action-bar feedback and simple statistics. */
public final class EncounterExperienceService {
    private final MobMutations plugin;
    /**
     * One entry per tracked boss: added by start and removed by finish, reset, or tick once the
     * boss is dead, invalid or not found in any world.
     */
    private final Map<UUID, State> states = new ConcurrentHashMap<>();
    /**
     * Tags wave minions with their boss's UUID string so that onEntityDeath can credit the kill to
     * the right encounter.
     */
    private final NamespacedKey dynamicMinionKey;
    private File statsFile;
    /**
     * In-memory statistics, loaded once and mutated in place; every change is written out together
     * on the next saveStats.
     */
    private FileConfiguration stats;
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Loads the statistics file during construction, so the plugin's data folder is touched as
     * soon as the service is created.
     */
    public EncounterExperienceService(MobMutations plugin) { this.plugin = plugin; this.dynamicMinionKey = new NamespacedKey(plugin, "experience-minion"); loadStats(); }

    /**
     * Calling start again for the same boss replaces its state with a fresh one, resetting elapsed
     * time, phase and objective progress.
     */
    public void start(LivingEntity boss, String mutationId) {
        if (experienceDisabled() || boss == null) return;
        State state = new State(boss.getUniqueId(), mutationId, boss.getLocation().clone());
        state.participants.addAll(nearbyPlayers(boss));
        state.objectives = loadObjectives(mutationId);
        states.put(boss.getUniqueId(), state);
        String base = statBase(mutationId); stats.set(base + ".attempts", stats.getInt(base + ".attempts", 0) + 1); stats.set(base + ".last-start", System.currentTimeMillis()); saveStats();
    }

    /**
     * Records the new phase, adds nearby players as participants and sends "Phase N • k/n
     * objectives" to every player inside the participant radius, not only to existing
     * participants.
     */
    public void phase(LivingEntity boss, int phase) { State s = states.get(boss == null ? null : boss.getUniqueId()); if (s == null || boss == null) return; s.phase = phase; s.participants.addAll(nearbyPlayers(boss)); TextComponent msg = LEGACY.deserialize("&dPhase " + phase + " &8• &f" + objectiveProgress(s)); for (UUID id : nearbyPlayers(boss)) { Player p = Bukkit.getPlayer(id); if (p != null) p.sendActionBar(msg); } }
    /**
     * A kill counts only when the dead entity carries the minion tag and its owning boss still has
     * a state. KILL_MINIONS progress for that boss then updates at once; for example, amount 5
     * with 2 kills gives 0.4.
     */
    public void onEntityDeath(LivingEntity entity) { if (entity == null) return; String minionOwner = entity.getPersistentDataContainer().get(dynamicMinionKey, PersistentDataType.STRING); if (minionOwner != null) { State owner = states.get(parseUuid(minionOwner)); if (owner != null) owner.minionsKilled++; } for (State s : states.values()) for (Objective o : s.objectives) if (o.type.equals("KILL_MINIONS") && minionOwner != null && minionOwner.equals(s.bossId.toString())) o.progress = Math.min(1.0, s.minionsKilled / Math.max(1.0, o.amount)); }

    public void tick() {
        if (experienceDisabled()) return;
        // Also the step added to elapsedTicks per call; clamped to at least one tick.
        long interval = Math.max(1L, plugin.config().config().getLong("encounter-experience.hud.update-interval-ticks", 10L));
        // Iterates over a copy because entries are removed inside the loop.
        for (State s : new ArrayList<>(states.values())) {
            LivingEntity boss = find(s.bossId);
            if (boss == null || boss.isDead() || !boss.isValid()) { cleanupDynamicMinions(s); states.remove(s.bossId); continue; }
            s.elapsedTicks += interval; s.participants.addAll(nearbyPlayers(boss)); updateObjectives(s, boss);
            // An event fires only when elapsed time lands exactly on a multiple of the event
            // interval. With a HUD interval of 10 and an event interval of 400, that is every 40th
            // call; with 30 and 400, elapsed hits a multiple only at 1200, 2400 and so on.
            if (s.elapsedTicks % Math.max(20L, plugin.config().config().getLong("encounter-experience.dynamic-events.interval-ticks", 400L)) == 0L) dynamicEvent(s, boss);
            if (plugin.config().config().getBoolean("encounter-experience.hud.enabled", true)) updateHud(s, boss);
        }
    }

    /**
     * With no tracked state, nothing is recorded. A finish without death always counts as a fail.
     */
    public void finish(LivingEntity boss, String mutationId, boolean death) {
        if (boss == null) return; State s = states.remove(boss.getUniqueId()); if (s == null) return;
        // DEFEAT_BOSS is forced complete first, so it never blocks success on a death.
        for (Objective o : s.objectives) if (o.type.equals("DEFEAT_BOSS")) o.progress = 1.0;
        boolean success = death && allRequiredComplete(s); String b = statBase(mutationId);
        if (success) { stats.set(b + ".wins", stats.getInt(b + ".wins", 0) + 1); stats.set(b + ".last-win", System.currentTimeMillis()); } else stats.set(b + ".fails", stats.getInt(b + ".fails", 0) + 1);
        stats.set(b + ".last-duration-ticks", s.elapsedTicks); stats.set(b + ".last-participants", s.participants.size()); stats.set(b + ".last-phase", s.phase); saveStats();
        cleanupDynamicMinions(s);
        // Sent only on success, to players within 72 blocks of where the boss was.
        if (success) announce(boss.getLocation(), "&a&lENCOUNTER COMPLETE &8• &f" + pretty(mutationId));
    }

    /**
     * Drops the encounter without touching statistics.
     */
    public void reset(UUID bossId) { State s = states.remove(bossId); if (s != null) cleanupDynamicMinions(s); }
    /**
     * Active states are matched case-insensitively, but the statistics path uses mutationId
     * exactly as given.
     */
    public String status(String mutationId) { int active = 0; for (State s : states.values()) if (s.mutationId.equalsIgnoreCase(mutationId)) active++; String b = statBase(mutationId); return "§5§lEncounter Experience §8• §f" + mutationId + "\n§7Active: §f" + active + "\n§7Attempts: §f" + stats.getInt(b + ".attempts", 0) + "\n§7Wins: §a" + stats.getInt(b + ".wins", 0) + "\n§7Fails: §c" + stats.getInt(b + ".fails", 0); }

    /**
     * Progress is recomputed from current values on each call, so health and arena objectives can
     * fall back to 0 after being met.
     */
    private void updateObjectives(State s, LivingEntity boss) {
        for (Objective o : s.objectives) switch (o.type) {
            // amount is a health fraction; for example, amount 0.5, max health 200 and health 90
            // give 0.45 ≤ 0.5, so progress is 1.
            case "BOSS_HEALTH_BELOW" -> { double threshold = Math.clamp(o.amount, 0.01, 1.0); AttributeInstance max = boss.getAttribute(Attribute.MAX_HEALTH); double full = max == null ? boss.getHealth() : max.getValue(); o.progress = boss.getHealth() / Math.max(0.1, full) <= threshold ? 1.0 : 0.0; }
            case "PARTICIPANTS" -> o.progress = s.participants.size() >= (int) Math.max(1, o.amount) ? 1.0 : 0.0;
            // amount is in ticks; with the default 1200, 600 elapsed ticks give 0.5.
            case "SURVIVE" -> o.progress = Math.min(1.0, s.elapsedTicks / Math.max(1.0, o.amount));
            case "KILL_MINIONS" -> o.progress = Math.min(1.0, s.minionsKilled / Math.max(1.0, o.amount));
            // amount is the arena radius in blocks, with a minimum of 1.
            case "STAY_IN_ARENA" -> o.progress = participantsInRadius(s, boss, o.amount) ? 1.0 : 0.0;
            case "DEFEAT_BOSS" -> { /* Updated on death. */ }
            default -> { }
        }
    }

    /**
     * The 0.999 cut-off keeps fractional progress near 1 counting as done.
     */
    private boolean allRequiredComplete(State s) { for (Objective o : s.objectives) if (o.required && o.progress < 0.999) return false; return true; }
    /**
     * Offline participants are filtered out, so when none are online, allMatch over the empty
     * stream returns true.
     */
    private boolean participantsInRadius(State s, LivingEntity boss, double radius) { if (s.participants.isEmpty()) return false; double limit = Math.max(1.0, radius); return s.participants.stream().map(Bukkit::getPlayer).filter(Objects::nonNull).allMatch(p -> p.getWorld().equals(boss.getWorld()) && p.getLocation().distanceSquared(boss.getLocation()) <= limit * limit); }

    private void updateHud(State s, LivingEntity boss) {
        String text = plugin.config().config().getString("encounter-experience.hud.format", "&5&l%boss% &8• &dPhase %phase% &8• &f%objective_progress% &8• &7%elapsed%")
                .replace("%boss%", pretty(s.mutationId)).replace("%phase%", Integer.toString(s.phase)).replace("%objective_progress%", objectiveProgress(s)).replace("%elapsed%", formatTicks(s.elapsedTicks));
        // Unlike phase, the HUD only reaches participants in the boss's world within 72 blocks.
        TextComponent component = LEGACY.deserialize(text); for (UUID id : s.participants) { Player p = Bukkit.getPlayer(id); if (p != null && p.getWorld().equals(boss.getWorld()) && p.getLocation().distanceSquared(boss.getLocation()) <= 72.0 * 72.0) p.sendActionBar(component); }
    }

    private void dynamicEvent(State s, LivingEntity boss) {
        if (!plugin.config().config().getBoolean("encounter-experience.dynamic-events.enabled", true)) return;
        List<Map<?,?>> rawEvents = plugin.config().config().getMapList("encounter-experience.dynamic-events.events"); if (rawEvents.isEmpty()) return;
        long intervalTicks = Math.max(20L, plugin.config().config().getLong("encounter-experience.dynamic-events.interval-ticks", 400L));
        // Events rotate in list order by the number of elapsed intervals; for example, 800 elapsed
        // ticks with a 400 interval and 3 events selects index 2. Effects play one block above the
        // boss.
        Map<?,?> event = rawEvents.get((int) ((s.elapsedTicks / intervalTicks) % rawEvents.size())); String type = String.valueOf(rawValue(event, "type", "PARTICLE_BURST")).toUpperCase(Locale.ROOT); Location location = boss.getLocation().clone().add(0, 1, 0);
        switch (type) {
            // The same radius is used as the horizontal spread on both axes, with 1.2 vertical
            // spread and speed 0.02; an unknown particle name makes valueOf throw and skips the
            // burst.
            case "PARTICLE_BURST" -> { try { Particle particle = Particle.valueOf(String.valueOf(rawValue(event, "particle", "SOUL_FIRE_FLAME")).toUpperCase(Locale.ROOT)); int count = countValue(event, 45); double radius = doubleValue(event, "radius", 4.0); boss.getWorld().spawnParticle(particle, location, count, radius, 1.2, radius, 0.02); } catch (IllegalArgumentException ignored) { } }
            // The name is a minecraft sound key or a Sound constant's name. An unknown name plays
            // nothing.
            case "SOUND" -> { try { Sound sound = Sound.valueOf(String.valueOf(rawValue(event, "sound", "BLOCK_RESPAWN_ANCHOR_CHARGE")).toUpperCase(Locale.ROOT)); boss.getWorld().playSound(location, sound, (float) doubleValue(event, "volume", 0.7), (float) doubleValue(event, "pitch", 1.0)); } catch (IllegalArgumentException ignored) { } }
            // Visual lightning only, with no damage or fire.
            case "LIGHTNING" -> boss.getWorld().strikeLightningEffect(location);
            case "MOB_WAVE" -> spawnWave(s, boss, event);
            default -> { }
        }
    }

    /**
     * Unknown mob names, non-living types and players are skipped. Count is clamped to 1–12 and
     * radius to 1–12, and spawns are spaced evenly on a circle at the boss's height; for example,
     * 4 at radius 5 lands at offsets (5,0), (0,5), (-5,0) and (0,-5). Each minion is tagged and
     * tracked for cleanup.
     */
    private void spawnWave(State s, LivingEntity boss, Map<?,?> event) { EntityType type; try { type = EntityType.valueOf(String.valueOf(rawValue(event, "mob", "ZOMBIE")).toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException invalid) { return; } if (!type.isAlive() || type == EntityType.PLAYER) return; int count = Math.clamp(countValue(event, 2), 1, 12); double radius = Math.clamp(doubleValue(event, "radius", 5.0), 1.0, 12.0); for (int i = 0; i < count; i++) { double angle = Math.PI * 2.0 * i / count; Location spawn = boss.getLocation().clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius); Entity spawned = boss.getWorld().spawnEntity(spawn, type); spawned.getPersistentDataContainer().set(dynamicMinionKey, PersistentDataType.STRING, boss.getUniqueId().toString()); s.dynamicMinions.add(spawned.getUniqueId()); } }
    /**
     * Minions not found in any loaded world are skipped, but the tracking set is cleared
     * regardless.
     */
    private void cleanupDynamicMinions(State s) { for (UUID id : s.dynamicMinions) { Entity entity = findEntity(id); if (entity != null) entity.remove(); } s.dynamicMinions.clear(); }
    /**
     * Uses the mutation's own list, then the global defaults, then a single required DEFEAT_BOSS.
     * A required value other than "true" (case-insensitive) counts as false. SURVIVE defaults to
     * 1200 ticks and every other type to 1.
     */
    private Objective[] loadObjectives(String mutationId) { String key = "bosses.mutations." + mutationId + ".encounter.objectives"; List<Map<?,?>> mutationObjectives = plugin.config().bosses().getMapList(key); if (mutationObjectives.isEmpty()) mutationObjectives = plugin.config().config().getMapList("encounter-experience.objectives.defaults"); List<Objective> loaded = new ArrayList<>(); for (Map<?,?> raw : mutationObjectives) { String type = String.valueOf(rawValue(raw, "type", "DEFEAT_BOSS")).toUpperCase(Locale.ROOT); boolean required = Boolean.parseBoolean(String.valueOf(rawValue(raw, "required", true))); double amount = doubleValue(raw, "amount", type.equals("SURVIVE") ? 1200.0 : 1.0); String label = String.valueOf(rawValue(raw, "label", pretty(type))); loaded.add(new Objective(type, required, amount, label)); } if (loaded.isEmpty()) loaded.add(new Objective("DEFEAT_BOSS", true, 1.0, "Defeat the boss")); return loaded.toArray(Objective[]::new); }
    /**
     * Counts objectives at 0.999 or above against the total, for example "2/3 objectives".
     */
    private String objectiveProgress(State s) { return Arrays.stream(s.objectives).filter(o -> o.progress >= 0.999).count() + "/" + s.objectives.length + " objectives"; }
    private Set<UUID> nearbyPlayers(LivingEntity boss) { double radius = Math.max(1.0, plugin.config().config().getDouble("encounter-experience.participant-radius", 64.0)); Set<UUID> ids = new HashSet<>(); for (Player p : boss.getWorld().getNearbyPlayers(boss.getLocation(), radius)) ids.add(p.getUniqueId()); return ids; }
    private LivingEntity find(UUID id) { Entity e = findEntity(id); return e instanceof LivingEntity living ? living : null; }
    /**
     * Searches every loaded world and returns the first match.
     */
    private Entity findEntity(UUID id) { for (World world : Bukkit.getWorlds()) { Entity e = world.getEntity(id); if (e != null) return e; } return null; }
    private UUID parseUuid(String s) { try { return UUID.fromString(s); } catch (Exception exception) { return null; } }
    private boolean experienceDisabled() { return !plugin.config().config().getBoolean("encounter-experience.enabled", true); }
    private String statBase(String mutationId) { return "bosses." + mutationId; }
    private void announce(Location location, String raw) { if (location.getWorld() == null) return; TextComponent message = LEGACY.deserialize(raw); for (Player p : location.getWorld().getNearbyPlayers(location, 72.0)) p.sendMessage(message); }
    /**
     * Turns underscores into spaces and capitalises only the first letter: "FIRE_LORD" becomes
     * "Fire lord".
     */
    private String pretty(String value) { if (value == null || value.isBlank()) return "Encounter"; String lower = value.replace('_', ' ').toLowerCase(Locale.ROOT); return Character.toUpperCase(lower.charAt(0)) + lower.substring(1); }
    /**
     * At 20 ticks per second, 610 ticks gives "30.5s".
     */
    private String formatTicks(long ticks) { return String.format(Locale.ROOT, "%.1fs", ticks / 20.0); }
    private Object rawValue(Map<?,?> raw, String key, Object fallback) { Object value = raw.get(key); return value == null ? fallback : value; }
    /**
     * Non-numeric or missing values fall back, because a null becomes the string "null" and fails
     * parsing.
     */
    private int countValue(Map<?,?> raw, int fallback) { Object value = raw.get("count"); if (value instanceof Number number) return number.intValue(); try { return Integer.parseInt(String.valueOf(value)); } catch (Exception exception) { return fallback; } }
    private double doubleValue(Map<?,?> raw, String key, double fallback) { Object value = raw.get(key); if (value instanceof Number number) return number.doubleValue(); try { return Double.parseDouble(String.valueOf(value)); } catch (Exception exception) { return fallback; } }
    private void loadStats() { statsFile = new File(plugin.getDataFolder(), "encounter-stats.yml"); File parent = statsFile.getParentFile(); if (!parent.exists() && !parent.mkdirs() && !parent.isDirectory()) plugin.getLogger().warning("Unable to create MobMutations data directory: " + parent); stats = YamlConfiguration.loadConfiguration(statsFile); }
    /**
     * When statistics are disabled, counters still change in memory but are never written.
     */
    private void saveStats() { if (!plugin.config().config().getBoolean("encounter-experience.statistics.enabled", true)) return; try { stats.save(statsFile); } catch (IOException exception) { plugin.getLogger().warning("Unable to save encounter statistics: " + exception.getMessage()); } }

    /**
     * elapsedTicks grows by the HUD interval per tick call; minionsKilled counts tagged wave
     * minions that died.
     */
    private static final class State { final UUID bossId; final String mutationId; final Location center; final Set<UUID> participants = new HashSet<>(); final Set<UUID> dynamicMinions = new HashSet<>(); Objective[] objectives = new Objective[0]; int phase = 1; long elapsedTicks; int minionsKilled; State(UUID bossId, String mutationId, Location center) { this.bossId = bossId; this.mutationId = mutationId; this.center = center; } }
    /**
     * progress runs from 0 to 1 and is treated as complete at 0.999 or above.
     */
    private static final class Objective { final String type; final boolean required; final double amount; final String label; double progress; Objective(String type, boolean required, double amount, String label) { this.type = type; this.required = required; this.amount = amount; this.label = label; } }
}
