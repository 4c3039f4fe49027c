/*
 * Runs timed combat behaviour for tracked bosses. register stores an AiState per entity UUID, and
 * each tick call walks those states, drops bosses that no longer exist, rescales stats when the
 * nearby player count changes, retargets, checks enrage, and runs movement decisions and hazards
 * when their counters come due. Every tuning value is read from the bosses config under a
 * per-mutation path at the moment it is used, so config edits apply on the next call. All timers
 * share one counter, elapsedTicks, which grows by tickInterval on each tick call, so tick is
 * expected to run about that often.
 */
package network.paragon.mobmutations.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class BossAiService {
    private final MobMutations plugin;
    /**
     * One state per boss UUID. Registering the same entity again replaces its state, which resets
     * its timers and enrage flag.
     */
    private final Map<UUID, AiState> states = new HashMap<>();
    private final Random random = new Random();

    public BossAiService(MobMutations plugin) {
        this.plugin = plugin;
    }

    /**
     * Bosses whose mutation has AI disabled are never tracked. The first decision comes on the
     * first tick because nextDecisionTick starts at 0, while the first hazard waits a full hazard
     * interval.
     */
    public void register(LivingEntity entity, String mutationId) {
        if (entity == null || mutationId == null || !enabled(mutationId)) return;
        AiState state = new AiState(entity.getUniqueId(), mutationId, entity.getLocation().clone());
        state.nextHazardTick = hazardInterval(mutationId);
        states.put(entity.getUniqueId(), state);
        applyPlayerScaling(state, entity);
    }

    public void unregister(UUID uuid) {
        if (uuid != null) states.remove(uuid);
    }

    /**
     * Phase is clamped to at least 1. Zeroing nextDecisionTick forces a fresh decision on the next
     * tick, and scaling is reapplied for the players nearby right now.
     */
    public void phase(LivingEntity entity, int phase) {
        if (entity == null) return;
        AiState state = states.get(entity.getUniqueId());
        if (state == null) return;
        state.phase = Math.max(1, phase);
        state.nextDecisionTick = 0L;
        applyPlayerScaling(state, entity);
    }

    public void tick() {
        // Iterates over a copy because dead or missing bosses are removed from the map during the
        // loop.
        for (AiState state : new ArrayList<>(states.values())) {
            LivingEntity entity = find(state.bossId);
            if (entity == null || entity.isDead() || !entity.isValid()) {
                states.remove(state.bossId);
                continue;
            }
            // A disabled mutation keeps its state but its elapsedTicks stops advancing, so its
            // timers pause rather than fire late.
            if (!enabled(state.mutationId)) continue;
            state.elapsedTicks += tickInterval();
            List<Player> players = nearbyPlayers(entity, aggroRadius(state.mutationId));
            // Time has already advanced here, so a decision or hazard that came due while no one
            // was near fires on the first tick a player returns.
            if (players.isEmpty()) continue;
            // lastPlayerCount starts at -1, so the first tick with any players always rescales.
            // After that, scaling reruns only when the count changes.
            if (state.lastPlayerCount != players.size()) {
                state.lastPlayerCount = players.size();
                applyPlayerScaling(state, entity);
            }
            Player target = chooseTarget(state, entity, players);
            if (target != null && entity instanceof Mob mob) mob.setTarget(target);
            updateEnrage(state, entity);
            // With tickInterval 10 and decision interval 30, the first call reaches elapsed 10,
            // which is at least 0, so it decides and sets the next decision to 40. Later decisions
            // follow at 40, 70, 100.
            if (state.elapsedTicks >= state.nextDecisionTick) {
                decide(state, entity, target, players);
                state.nextDecisionTick = state.elapsedTicks + decisionInterval(state.mutationId);
            }
            if (state.elapsedTicks >= state.nextHazardTick) {
                triggerHazard(state, entity, target, players);
                state.nextHazardTick = state.elapsedTicks + hazardInterval(state.mutationId);
            }
        }
    }

    /**
     * Builds a multi-line status string using section-sign colour codes. Only the per-mutation
     * enabled flag is checked here, not the global boss-ai switch. The enrage threshold is shown
     * rounded, so 0.25 becomes 25%.
     */
    public String describe(String id) {
        var config = plugin.config().bosses();
        String base = base(id);
        if (!config.getBoolean(base + ".enabled", true)) {
            return "\u00a77Advanced AI: \u00a7cDISABLED";
        }
        return "\u00a75\u00a7lAdvanced Boss AI"
                + "\n\u00a77Personality: \u00a7f" + config.getString(base + ".personality", "BALANCED")
                + "\n\u00a77Target strategy: \u00a7f" + config.getString(base + ".target-strategy", "NEAREST")
                + "\n\u00a77Enrage: \u00a7f" + percent(config.getDouble(base + ".enrage.health-threshold", 0.25))
                + "\n\u00a77Player scaling: \u00a7f" + (config.getBoolean(base + ".player-scaling.enabled", true) ? "\u00a7aON" : "\u00a7cOFF")
                + "\n\u00a77Anti-cheese: \u00a7f" + (config.getBoolean(base + ".anti-cheese.enabled", true) ? "\u00a7aON" : "\u00a7cOFF")
                + "\n\u00a77Dynamic hazards: \u00a7f" + (config.getBoolean(base + ".hazards.enabled", true) ? "\u00a7aON" : "\u00a7cOFF");
    }

    /**
     * Distance is measured before anti-cheese runs, so the movement choice below uses the
     * pre-teleport distance. Movement follows a fixed priority: teleport when beyond
     * max-combat-range; otherwise charge when beyond preferred-max or AGGRESSIVE; otherwise back
     * off when TACTICAL and closer than preferred-min.
     */
    private void decide(AiState state, LivingEntity entity, Player target, List<Player> players) {
        if (target == null) return;
        var config = plugin.config().bosses();
        String base = base(state.mutationId);
        double distance = entity.getLocation().distance(target.getLocation());
        // Upper-casing makes the personality case-insensitive. Values with no branch of their own,
        // such as BALANCED, get only the distance-based moves.
        String personality = config.getString(base + ".personality", "BALANCED").toUpperCase(Locale.ROOT);

        if (config.getBoolean(base + ".anti-cheese.enabled", true)) antiCheese(state, entity, target, distance);
        double min = config.getDouble(base + ".distance.preferred-min", 3.0);
        double max = config.getDouble(base + ".distance.preferred-max", 12.0);
        if (distance > config.getDouble(base + ".distance.max-combat-range", 28.0)) {
            repositionToward(entity, target, config.getDouble(base + ".reposition.max-step", 7.0));
        } else if (distance > max || "AGGRESSIVE".equals(personality)) {
            pushToward(entity, target, state.enraged ? 0.48 : 0.34);
        } else if (distance < min && "TACTICAL".equals(personality)) {
            pushAway(entity, target, 0.30);
        }

        if (config.getBoolean(base + ".minion-coordination.enabled", true) && state.elapsedTicks >= state.nextMinionTick) {
            coordinateMinions(state, entity, target);
            // nextMinionTick starts at 0, so the first decision always rallies minions. Later
            // rallies are spaced at least 40 ticks apart.
            state.nextMinionTick = state.elapsedTicks + Math.max(40L, config.getLong(base + ".minion-coordination.interval-ticks", 160L));
        }
        // setVelocity replaces any push set above, so on the 30% of decisions that strafe, the
        // sideways move wins.
        if ("ERRATIC".equals(personality) && random.nextDouble() < 0.30) strafe(entity, target, 0.35);
    }

    /**
     * Example with decision interval 30 and trigger-after-ticks 80: the counter reads 30, 60, then
     * 90. The boss therefore repositions on the third consecutive bad decision and the counter
     * returns to 0.
     */
    private void antiCheese(AiState state, LivingEntity entity, Player target, double distance) {
        var config = plugin.config().bosses();
        String path = base(state.mutationId) + ".anti-cheese";
        double yDiff = Math.abs(target.getLocation().getY() - entity.getLocation().getY());
        double maxY = config.getDouble(path + ".max-vertical-difference", 8.0);
        // The check runs once per decision, so the counter grows by the decision interval while
        // the target is too high, too low or too far, and resets as soon as neither holds.
        // Repositioning fires once it reaches trigger-after-ticks, which is floored at 20.
        if (yDiff > maxY || distance > config.getDouble(path + ".reposition-distance", 30.0)) {
            state.cheeseTicks += decisionInterval(state.mutationId);
            if (state.cheeseTicks >= Math.max(20L, config.getLong(path + ".trigger-after-ticks", 80L))) {
                repositionToward(entity, target, config.getDouble(path + ".max-reposition-step", 8.0));
                state.cheeseTicks = 0L;
            }
        } else {
            state.cheeseTicks = 0L;
        }
    }

    /**
     * Enrage is one-way: once set, it is never cleared and this returns at once. Example: 20
     * health out of 80 max gives a ratio of 0.25, which is at or below the default threshold, so
     * the boss enrages. Without a max-health attribute the ratio is 1, and the 0.1 floor stops a
     * division by zero.
     */
    private void updateEnrage(AiState state, LivingEntity entity) {
        if (state.enraged) return;
        var config = plugin.config().bosses();
        String path = base(state.mutationId) + ".enrage";
        if (!config.getBoolean(path + ".enabled", true)) return;
        AttributeInstance max = entity.getAttribute(Attribute.MAX_HEALTH);
        double maxHealth = max == null ? entity.getHealth() : max.getValue();
        double ratio = entity.getHealth() / Math.max(0.1, maxHealth);
        if (ratio > config.getDouble(path + ".health-threshold", 0.25)) return;
        state.enraged = true;
        double multiplier = Math.max(1.0, config.getDouble(path + ".speed-multiplier", 1.20));
        AttributeInstance speed = entity.getAttribute(Attribute.MOVEMENT_SPEED);
        // The multiplier is floored at 1, so enrage never slows the boss. The result is kept
        // between 0.01 and the global settings.max-speed-cap.
        if (speed != null) speed.setBaseValue(Math.min(plugin.config().config().getDouble("settings.max-speed-cap", 1.0), Math.max(0.01, speed.getBaseValue() * multiplier)));
        entity.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, entity.getLocation().add(0, 1, 0), 18, 0.6, 0.7, 0.6, 0.02);
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.8F, 0.8F);
    }

    /**
     * Counts extra players beyond the first, with zero players treated as one. Example: 4 players
     * gives extra 3, so health becomes 1 + 3 × 0.18 = 1.54× and damage 1 + 3 × 0.08 = 1.24×, each
     * capped by its config maximum.
     */
    private void applyPlayerScaling(AiState state, LivingEntity entity) {
        var config = plugin.config().bosses();
        String path = base(state.mutationId) + ".player-scaling";
        if (!config.getBoolean(path + ".enabled", true)) return;
        int extra = Math.max(0, Math.max(1, nearbyPlayers(entity, aggroRadius(state.mutationId)).size()) - 1);
        double hp = Math.max(0, config.getDouble(path + ".health-per-extra-player", 0.18));
        double dmg = Math.max(0, config.getDouble(path + ".damage-per-extra-player", 0.08));
        double hpMultiplier = Math.min(config.getDouble(path + ".max-health-multiplier", 2.50), 1.0 + extra * hp);
        double dmgMultiplier = Math.min(config.getDouble(path + ".max-damage-multiplier", 1.80), 1.0 + extra * dmg);

        AttributeInstance health = entity.getAttribute(Attribute.MAX_HEALTH);
        if (health != null) {
            // The base is captured only while it is still unset, so later rescaling multiplies the
            // captured value instead of compounding on an already-scaled one.
            if (state.baseMaxHealth <= 0.0) state.baseMaxHealth = health.getBaseValue();
            // Keeps the health fraction. At 50/100 with a new max of 154, health becomes 77, never
            // below 1 and never above the new max.
            double currentRatio = entity.getHealth() / Math.max(0.1, health.getValue());
            health.setBaseValue(Math.max(1, Math.min(plugin.config().config().getDouble("settings.max-health-cap", 100), state.baseMaxHealth * hpMultiplier)));
            entity.setHealth(Math.min(health.getValue(), Math.max(1.0, health.getValue() * currentRatio)));
        }
        AttributeInstance damage = entity.getAttribute(Attribute.ATTACK_DAMAGE);
        if (damage != null) {
            if (state.baseDamage <= 0.0) state.baseDamage = damage.getBaseValue();
            damage.setBaseValue(Math.min(plugin.config().config().getDouble("settings.max-damage-cap", 50), Math.max(0.0, state.baseDamage * dmgMultiplier)));
        }
    }

    /**
     * Unknown strategies fall back to nearest. RANDOM draws again on every tick, so the target can
     * change every call.
     */
    private Player chooseTarget(AiState state, LivingEntity entity, List<Player> players) {
        if (players.isEmpty()) return null;
        String strategy = plugin.config().bosses().getString(base(state.mutationId) + ".target-strategy", "NEAREST").toUpperCase(Locale.ROOT);
        return switch (strategy) {
            case "FARTHEST" -> players.stream().max(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(entity.getLocation()))).orElse(players.getFirst());
            case "LOWEST_HEALTH" -> players.stream().min(Comparator.comparingDouble(Player::getHealth)).orElse(players.getFirst());
            case "RANDOM" -> players.get(random.nextInt(players.size()));
            default -> players.stream().min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(entity.getLocation()))).orElse(players.getFirst());
        };
    }

    /**
     * getNearbyEntities takes half-extents, so this is a cube around the boss. Other bosses, as
     * judged by the plugin's boss registry, are left alone.
     */
    private void coordinateMinions(AiState state, LivingEntity entity, Player target) {
        double radius = plugin.config().bosses().getDouble(base(state.mutationId) + ".minion-coordination.radius", 24.0);
        for (Entity nearby : entity.getNearbyEntities(radius, radius, radius)) {
            if (nearby instanceof Mob mob && nearby != entity && !plugin.bosses().isBoss(mob)) mob.setTarget(target);
        }
    }

    /**
     * Picks one pool entry uniformly. Unknown or missing types run the particle burst. Lightning
     * is only the visual effect. Both pulses measure radius from the boss, while lightning and
     * particles centre on the target when there is one.
     */
    private void triggerHazard(AiState state, LivingEntity entity, Player fallbackTarget, List<Player> players) {
        var config = plugin.config().bosses();
        String path = base(state.mutationId) + ".hazards";
        if (!config.getBoolean(path + ".enabled", true)) return;
        List<Map<?, ?>> pool = config.getMapList(path + ".pool");
        if (pool.isEmpty()) return;
        Map<?, ?> entry = pool.get(random.nextInt(pool.size()));
        String type = value(entry, "type", "PARTICLE_BURST").toUpperCase(Locale.ROOT);
        Location center = fallbackTarget == null ? entity.getLocation() : fallbackTarget.getLocation();
        switch (type) {
            case "LIGHTNING" -> entity.getWorld().strikeLightningEffect(center);
            case "DAMAGE_PULSE" -> {
                double radius = number(entry, "radius", 6.0);
                double damage = number(entry, "damage", 3.0);
                for (Player player : players) {
                    // The boss is passed as the damage source, so the hit is attributed to it.
                    if (player.getLocation().distanceSquared(entity.getLocation()) <= radius * radius) player.damage(damage, entity);
                }
            }
            case "KNOCKBACK_PULSE" -> {
                double radius = number(entry, "radius", 7.0);
                double strength = number(entry, "strength", 0.80);
                for (Player player : players) {
                    if (player.getLocation().distanceSquared(entity.getLocation()) <= radius * radius) pushAway(player, entity, strength);
                }
            }
            case "MINION_WAVE" -> spawnMinionWave(state, entity, entry);
            default -> {
                double radius = number(entry, "radius", 4.0);
                // A count that is not a number falls back to 45, and any value is floored at 1.
                int count = (int) Math.max(1, number(entry, "count", 45.0));
                entity.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, center.clone().add(0, 1, 0), count, radius, 1.0, radius, 0.02);
            }
        }
    }

    /**
     * The count is clamped to 1..8. Unknown mob names, non-living types and PLAYER end the wave
     * silently. Each minion lands within ±4 blocks horizontally at the boss's Y and targets a
     * random nearby player.
     */
    private void spawnMinionWave(AiState state, LivingEntity entity, Map<?, ?> entry) {
        int count = (int) Math.max(1, Math.min(8, number(entry, "count", 2.0)));
        String mobRaw = value(entry, "mob", "ZOMBIE").toUpperCase(Locale.ROOT);
        EntityType type;
        try {
            type = EntityType.valueOf(mobRaw);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (!type.isAlive() || type == EntityType.PLAYER) return;
        for (int i = 0; i < count; i++) {
            Location spawn = entity.getLocation().clone().add(random.nextDouble(-4.0, 4.0), 0.0, random.nextDouble(-4.0, 4.0));
            Entity spawned = entity.getWorld().spawnEntity(spawn, type);
            if (spawned instanceof Mob mob) {
                List<Player> players = nearbyPlayers(entity, aggroRadius(state.mutationId));
                if (!players.isEmpty()) mob.setTarget(players.get(random.nextInt(players.size())));
            }
        }
    }

    /**
     * Example: the target is 20 blocks away with maxStep 7, so the step is min(7, 18) = 7. At 5
     * blocks away the step is min(7, 3) = 3, which stops 2 blocks short. The final Y is clamped
     * inside the world's build range.
     */
    private void repositionToward(LivingEntity entity, Player target, double maxStep) {
        Location from = entity.getLocation();
        Vector vector = target.getLocation().toVector().subtract(from.toVector());
        if (vector.lengthSquared() < 0.000001) return;
        double step = Math.min(Math.max(1.0, maxStep), Math.max(1.0, vector.length() - 2.0));
        Location to = from.clone().add(vector.normalize().multiply(step));
        to.setY(Math.max(from.getWorld().getMinHeight() + 1, Math.min(from.getWorld().getMaxHeight() - 2, to.getY())));
        entity.teleport(to);
    }

    private void pushToward(LivingEntity entity, LivingEntity target, double power) {
        Vector vector = target.getLocation().toVector().subtract(entity.getLocation().toVector());
        if (vector.lengthSquared() < 0.000001) return;
        // Direction includes any height difference before Y is overwritten. The Y keeps the
        // current upward speed, or at least 0.12, for a small hop.
        entity.setVelocity(vector.normalize().multiply(power).setY(Math.max(0.12, entity.getVelocity().getY())));
    }

    private void pushAway(LivingEntity entity, LivingEntity source, double power) {
        Vector vector = entity.getLocation().toVector().subtract(source.getLocation().toVector());
        if (vector.lengthSquared() < 0.000001) return;
        // A fixed 0.28 lift is applied regardless of the direction's own vertical part.
        entity.setVelocity(vector.normalize().multiply(power).setY(0.28));
    }

    private void strafe(LivingEntity entity, Player target, double power) {
        Vector toTarget = target.getLocation().toVector().subtract(entity.getLocation().toVector());
        if (toTarget.lengthSquared() < 0.000001) return;
        // (-z, 0, x) is perpendicular to the target direction in the horizontal plane. A coin flip
        // picks left or right.
        Vector side = new Vector(-toTarget.getZ(), 0.0, toTarget.getX()).normalize().multiply(random.nextBoolean() ? power : -power);
        entity.setVelocity(side.setY(0.16));
    }

    private List<Player> nearbyPlayers(LivingEntity entity, double radius) {
        // Radius is floored at 1. Copying gives callers a list they can index and keep.
        return new ArrayList<>(entity.getWorld().getNearbyPlayers(entity.getLocation(), Math.max(1.0, radius)));
    }

    /**
     * Scans every loaded world and returns the first living entity with this UUID, or null.
     */
    private LivingEntity find(UUID uuid) {
        for (World world : Bukkit.getWorlds()) {
            Entity entity = world.getEntity(uuid);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * Both the global boss-ai.enabled flag and the per-mutation flag must be true.
     */
    private boolean enabled(String id) { return plugin.config().config().getBoolean("boss-ai.enabled", true) && plugin.config().bosses().getBoolean(base(id) + ".enabled", true); }
    /**
     * Each interval below has a floor: tick 5, decision 10, hazard 40 and aggro radius 8. A tiny
     * or negative config value cannot make them fire every call or shrink to nothing.
     */
    private long tickInterval() { return Math.max(5L, plugin.config().config().getLong("boss-ai.tick-interval", 10L)); }
    private long decisionInterval(String id) { return Math.max(10L, plugin.config().bosses().getLong(base(id) + ".decision-interval-ticks", 30L)); }
    private long hazardInterval(String id) { return Math.max(40L, plugin.config().bosses().getLong(base(id) + ".hazards.interval-ticks", 240L)); }
    private double aggroRadius(String id) { return Math.max(8.0, plugin.config().bosses().getDouble(base(id) + ".aggro-radius", 48.0)); }
    private String base(String id) { return "bosses.mutations." + id + ".ai"; }
    private String percent(double ratio) { return Math.round(ratio * 100.0) + "%"; }
    /**
     * Any non-null value is turned into text, so a numeric mob value would be read as its number
     * string.
     */
    private String value(Map<?, ?> map, String key, String fallback) { Object raw = map.get(key); return raw == null ? fallback : String.valueOf(raw); }
    /**
     * Only real numeric types count, so a quoted value such as "5" falls back to the default.
     */
    private double number(Map<?, ?> map, String key, double fallback) { Object raw = map.get(key); return raw instanceof Number number ? number.doubleValue() : fallback; }

    /**
     * Mutable per-boss bookkeeping. Every next*Tick and cheeseTicks value is in the same units as
     * elapsedTicks. The base stats stay 0 until scaling first captures them.
     */
    private static final class AiState {
        private final UUID bossId;
        private final String mutationId;
        private final Location spawnLocation;
        private long elapsedTicks;
        private long nextDecisionTick;
        private long nextHazardTick;
        private long nextMinionTick;
        private long cheeseTicks;
        private int phase = 1;
        private int lastPlayerCount = -1;
        private boolean enraged;
        private double baseMaxHealth;
        private double baseDamage;

        private AiState(UUID bossId, String mutationId, Location spawnLocation) {
            this.bossId = bossId;
            this.mutationId = mutationId;
            this.spawnLocation = spawnLocation;
        }
    }
}
