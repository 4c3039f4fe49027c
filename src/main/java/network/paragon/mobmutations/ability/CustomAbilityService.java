/*
 * Runs configured custom abilities for mutated mobs when they attack, take damage, drop to low
 * health, die or enter a boss phase. Each entry point leads into a loop over the mutation's
 * ability definitions. The loop filters them by trigger, conditions, a chance roll and a
 * per-entity cooldown, then applies each step in order. A step picks a target, acts on it and adds
 * particle and sound feedback, reading its settings from loosely typed parameter maps. Cooldown
 * deadlines are kept in memory per entity and dropped by onDeath, while the low-health flag lives
 * in the mob's persistent data.
 */
package network.paragon.mobmutations.ability;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class CustomAbilityService {
    private final MobMutations plugin;
    /**
     * Maps each entity's UUID to its lowercased ability cooldown keys, each holding the
     * System.nanoTime deadline after which that ability may fire again.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();
    /**
     * Key of a byte flag in the mob's persistent data that records LOW_HEALTH as already fired for
     * the current dip.
     */
    private final NamespacedKey lowHealthKey;

    public CustomAbilityService(MobMutations plugin) {
        this.plugin = plugin;
        this.lowHealthKey = new NamespacedKey(plugin, "ability-low-health-fired");
    }

    /**
     * The victim is passed along so steps can target it and the player-permission condition can
     * check it.
     */
    public void onAttack(LivingEntity attacker, LivingEntity victim, Mutation mutation) {
        execute(attacker, victim, mutation, AbilityTrigger.ON_ATTACK);
    }

    public void onDamaged(LivingEntity mob, Mutation mutation, double damage) {
        // ON_DAMAGED runs with no victim, so steps aimed at VICTIM resolve to nothing and are
        // skipped.
        execute(mob, null, mutation, AbilityTrigger.ON_DAMAGED);
        // The hit is not applied yet when the event runs, so the health it leaves is judged.
        // Dead mobs are skipped, so a killing blow neither fires LOW_HEALTH nor clears the flag.
        // With threshold 0.25 and max 40, the trigger fires at health 10 or below.
        double health = mob.getHealth() - damage;
        if (health > 0.0 && mob.getAttribute(Attribute.MAX_HEALTH) != null) {
            double max = mob.getAttribute(Attribute.MAX_HEALTH).getValue();
            boolean lowNow = health <= max * plugin.config().abilities().getDouble("abilities.low-health-threshold", 0.25D);
            // The flag makes LOW_HEALTH fire once per dip below the threshold.
            if (lowNow && !mob.getPersistentDataContainer().has(lowHealthKey, PersistentDataType.BYTE)) {
                execute(mob, null, mutation, AbilityTrigger.LOW_HEALTH);
                mob.getPersistentDataContainer().set(lowHealthKey, PersistentDataType.BYTE, (byte) 1);
            } else if (!lowNow) {
                // Only a later hit that leaves health above the threshold clears the flag, so the
                // trigger can fire again on the next dip.
                mob.getPersistentDataContainer().remove(lowHealthKey);
            }
        }
    }

    public void onDeath(LivingEntity mob, Mutation mutation) {
        execute(mob, null, mutation, AbilityTrigger.ON_DEATH);
        // Forgets the mob's cooldowns after its ON_DEATH abilities have run, so the map does not
        // keep entries for dead entities.
        cooldowns.remove(mob.getUniqueId());
    }

    /**
     * Phase abilities are listed by id in the bosses config and matched, ignoring case, against
     * the mutation's ability profiles; blank, NONE, unknown or disabled entries are skipped.
     */
    public void onBossPhase(LivingEntity boss, Mutation mutation, int phase) {
        if (mutation == null || !plugin.config().abilities().getBoolean("abilities.custom-enabled", true)) return;
        String path = "bosses.mutations." + mutation.id() + ".phases." + phase + ".phase-abilities";
        for (String id : plugin.config().bosses().getStringList(path)) {
            if (id == null || id.isBlank() || id.equalsIgnoreCase("NONE")) continue;
            AbilityDefinition ability = plugin.abilityProfiles().get(mutation.id()).stream()
                    .filter(candidate -> candidate.id().equalsIgnoreCase(id))
                    .findFirst()
                    .orElse(null);
            if (ability == null || !ability.enabled() || !conditionsPass(ability.conditions(), boss, null)) continue;
            // Phase abilities get their own cooldown key, e.g. "phase:2:slam", so they do not
            // share a cooldown with the same ability firing from its normal trigger.
            String rollKey = "phase:" + phase + ":" + ability.id();
            if (!ready(boss.getUniqueId(), rollKey, ability.cooldownSeconds())) continue;
            // force-abilities defaults to true, which skips the chance roll; here the cooldown is
            // checked before the roll, the reverse of execute.
            boolean forced = plugin.config().bosses().getBoolean("bosses.mutations." + mutation.id() + ".phases." + phase + ".force-abilities", true);
            if (!forced && ThreadLocalRandom.current().nextDouble() > ability.chance()) continue;
            for (AbilityStep step : ability.effectiveSteps()) {
                apply(step, boss, null);
            }
            mark(boss.getUniqueId(), rollKey, ability.cooldownSeconds());
        }
    }

    private void execute(LivingEntity source, LivingEntity triggeringVictim, Mutation mutation, AbilityTrigger trigger) {
        if (!plugin.config().abilities().getBoolean("abilities.custom-enabled", true)) return;
        for (AbilityDefinition ability : plugin.abilityProfiles().get(mutation.id())) {
            if (!ability.enabled() || ability.trigger() != trigger) continue;
            if (!conditionsPass(ability.conditions(), source, triggeringVictim)) continue;
            // nextDouble is in [0, 1), so a chance of 1.0 always passes and 0.3 passes on about
            // 30% of rolls.
            if (ThreadLocalRandom.current().nextDouble() > ability.chance()) continue;
            if (!ready(source.getUniqueId(), ability.id(), ability.cooldownSeconds())) continue;
            for (AbilityStep step : ability.effectiveSteps()) {
                apply(step, source, triggeringVictim);
            }
            // The cooldown starts only after every step of the ability has been applied.
            mark(source.getUniqueId(), ability.id(), ability.cooldownSeconds());
        }
    }

    /**
     * Every condition present must hold; absent keys and negative numbers turn a check off, and a
     * null or empty map passes.
     */
    private boolean conditionsPass(Map<String, Object> conditions, LivingEntity source, LivingEntity victim) {
        if (conditions == null || conditions.isEmpty()) return true;
        double belowHealth = number(conditions, "health-below-percent", -1.0D);
        // Health is compared as a fraction of max: with health-below-percent 0.5, a mob at 8 of 20
        // (0.4) passes and one at 12 of 20 (0.6) fails. Without a max-health attribute the ratio
        // is 1.
        if (belowHealth >= 0.0D) {
            double max = source.getAttribute(Attribute.MAX_HEALTH) == null ? source.getHealth() : source.getAttribute(Attribute.MAX_HEALTH).getValue();
            if (max <= 0.0D || source.getHealth() / max > belowHealth) return false;
        }
        double aboveHealth = number(conditions, "health-above-percent", -1.0D);
        if (aboveHealth >= 0.0D) {
            double max = source.getAttribute(Attribute.MAX_HEALTH) == null ? source.getHealth() : source.getAttribute(Attribute.MAX_HEALTH).getValue();
            if (max <= 0.0D || source.getHealth() / max < aboveHealth) return false;
        }
        int nearbyPlayers = (int) number(conditions, "nearby-players-at-least", -1.0D);
        if (nearbyPlayers >= 0 && nearbyPlayers(source, number(conditions, "nearby-radius", 12.0D)) < nearbyPlayers) return false;
        String requiredWorld = string(conditions, "world", "");
        if (!requiredWorld.isBlank() && !source.getWorld().getName().equalsIgnoreCase(requiredWorld)) return false;
        String requiredPermission = string(conditions, "player-permission", "");
        // The permission check needs a Player victim, so it fails for calls that pass no victim,
        // such as ON_DEATH or boss phases.
        if (!requiredPermission.isBlank() && (!(victim instanceof Player player) || !player.hasPermission(requiredPermission))) return false;
        // Weather keys act only when present and require the world state to equal the value, so
        // false demands clear weather.
        if (conditions.containsKey("require-rain") && source.getWorld().hasStorm() != bool(conditions, "require-rain", false)) return false;
        if (conditions.containsKey("require-thunder") && source.getWorld().isThundering() != bool(conditions, "require-thunder", false)) return false;
        long timeMin = (long) number(conditions, "time-min", -1.0D);
        long timeMax = (long) number(conditions, "time-max", -1.0D);
        // Both bounds must be set and are inclusive: 13000 to 23000 passes at 13000, while min
        // 22000 and max 2000 passes at 23000 or 1000.
        if (timeMin >= 0 && timeMax >= 0) {
            long time = source.getWorld().getTime();
            // A min above max describes a window that wraps past midnight.
            boolean pass = timeMin <= timeMax ? time >= timeMin && time <= timeMax : time >= timeMin || time <= timeMax;
            if (!pass) return false;
        }
        return true;
    }

    private int nearbyPlayers(LivingEntity source, double radius) {
        int count = 0;
        double radiusSquared = radius * radius;
        for (Player player : source.getWorld().getPlayers()) {
            // Only players in the source's world are counted, compared by squared distance to
            // avoid square roots.
            if (player.getLocation().distanceSquared(source.getLocation()) <= radiusSquared) count++;
        }
        return count;
    }

    private void apply(AbilityStep step, LivingEntity source, LivingEntity victim) {
        LivingEntity target = resolveTarget(step.target(), source, victim);
        // Only PARTICLE and SOUND may run without a target, since they act at the source.
        if (target == null && step.type() != AbilityType.PARTICLE && step.type() != AbilityType.SOUND) return;
        double amount = number(step.parameters(), "amount", 2.0D);
        switch (step.type()) {
            // Negative amounts are clamped to 0, and the source is passed as the damager.
            case DAMAGE -> target.damage(Math.max(0.0D, amount), source);
            case HEAL -> {
                double max = target.getAttribute(Attribute.MAX_HEALTH) == null ? target.getHealth() : target.getAttribute(Attribute.MAX_HEALTH).getValue();
                // Health is kept between 0.1 and the max: amount 5 on 18 of 20 gives 20, and a
                // negative amount lowers health but cannot kill.
                target.setHealth(Math.min(max, Math.max(0.1D, target.getHealth() + amount)));
            }
            // Seconds become ticks at 20 per second (3 gives 60), and a longer existing burn is
            // kept.
            case IGNITE -> target.setFireTicks(Math.max(target.getFireTicks(), (int) (number(step.parameters(), "seconds", 3.0D) * 20)));
            case LIGHTNING -> target.getWorld().strikeLightningEffect(target.getLocation());
            // Power is clamped to 0..6, and fire and block breaking stay off unless the parameters
            // say true.
            case EXPLOSION -> target.getWorld().createExplosion(target.getLocation(), (float) Math.max(0.0D, Math.min(6.0D, number(step.parameters(), "power", 2.0D))), bool(step.parameters(), "fire", false), bool(step.parameters(), "break-blocks", false), source);
            case KNOCKBACK -> knockback(source, target, amount);
            case PARTICLE -> particle(source, step.parameters());
            case SOUND -> sound(source, step.parameters());
            default -> {
            }
        }
        // Effect steps also emit the step's particle and sound at the target, with CRIT and
        // ENTITY_PLAYER_LEVELUP as defaults when none are configured.
        if (step.type() != AbilityType.PARTICLE && step.type() != AbilityType.SOUND) {
            particle(target, step.parameters());
            sound(target, step.parameters());
        }
    }

    private LivingEntity resolveTarget(String targetName, LivingEntity source, LivingEntity victim) {
        // A null name means VICTIM, and VICTIM returns the victim even when it is null. Unknown
        // names fall back from the victim to the source.
        String selected = targetName == null ? "VICTIM" : targetName.toUpperCase(Locale.ROOT);
        if (selected.equals("SELF")) return source;
        if (selected.equals("VICTIM")) return victim;
        if (selected.equals("NEARBY")) return source;
        return victim != null ? victim : source;
    }

    private void knockback(LivingEntity source, LivingEntity target, double strength) {
        Vector direction = target.getLocation().toVector().subtract(source.getLocation().toVector());
        // If target and source stand at almost the same spot, as when a step targets SELF, the
        // push goes straight up.
        if (direction.lengthSquared() < 0.001D) direction = new Vector(0.0D, 0.2D, 0.0D);
        // The push is the unit direction times strength clamped to 0..3, with its vertical part
        // replaced by 0.35 plus 0.15 per strength unit, capped at 1.5: strength 2 gives y 0.65,
        // and strength 10 gives 1.5.
        target.setVelocity(direction.normalize().multiply(Math.min(3.0D, Math.max(0.0D, strength))).setY(Math.min(1.5D, 0.35D + strength * 0.15D)));
    }

    private void particle(LivingEntity source, Map<String, Object> parameters) {
        String name = String.valueOf(parameters.getOrDefault("particle", "CRIT")).toUpperCase(Locale.ROOT);
        try {
            // An unknown upper-cased name makes valueOf throw IllegalArgumentException, which is
            // swallowed so nothing spawns.
            Particle particle = Particle.valueOf(name);
            int count = Math.max(1, (int) number(parameters, "count", 8.0D));
            double spread = number(parameters, "spread", 0.35D);
            // Particles appear one block above the entity's location, at least one of them, with
            // the same spread on all three axes.
            source.getWorld().spawnParticle(particle, source.getLocation().add(0.0D, 1.0D, 0.0D), count, spread, spread, spread, 0.03D);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void sound(LivingEntity source, Map<String, Object> parameters) {
        // The name is a minecraft sound key or a Sound constant's name, in any case. If it is
        // unresolved or invalid, nothing plays.
        String name = String.valueOf(parameters.getOrDefault("sound", "ENTITY_PLAYER_LEVELUP")).toUpperCase(Locale.ROOT);
        try {
            Sound sound = Sound.valueOf(name);
            // Volume defaults to 0.8 and pitch to 1.0, both narrowed to float.
            source.getWorld().playSound(source.getLocation(), sound, (float) number(parameters, "volume", 0.8D), (float) number(parameters, "pitch", 1.0D));
        } catch (IllegalArgumentException ignored) {
        }
    }

    private boolean ready(UUID entityId, String abilityId, double cooldownSeconds) {
        // A zero or negative cooldown never blocks; otherwise the monotonic clock is compared with
        // the stored deadline.
        if (cooldownSeconds <= 0.0D) return true;
        long now = System.nanoTime();
        Map<String, Long> entityCooldowns = cooldowns.getOrDefault(entityId, Map.of());
        return now >= entityCooldowns.getOrDefault(abilityId.toLowerCase(Locale.ROOT), 0L);
    }

    private void mark(UUID entityId, String abilityId, double cooldownSeconds) {
        // The deadline is now plus the cooldown in nanoseconds, so 2.5 seconds adds 2,500,000,000;
        // the key is lowercased as in ready.
        cooldowns.computeIfAbsent(entityId, ignored -> new ConcurrentHashMap<>())
                .put(abilityId.toLowerCase(Locale.ROOT), System.nanoTime() + (long) (cooldownSeconds * 1_000_000_000L));
    }

    /**
     * Accepts numbers or numeric strings such as "1.5"; a missing key or text that does not parse
     * yields the fallback.
     */
    private double number(Map<String, Object> parameters, String key, double fallback) {
        Object value = parameters.get(key);
        if (value instanceof Number number) return number.doubleValue();
        try { return value == null ? fallback : Double.parseDouble(value.toString()); } catch (NumberFormatException ignored) { return fallback; }
    }

    private boolean bool(Map<String, Object> parameters, String key, boolean fallback) {
        Object value = parameters.get(key);
        // Only "true", in any case, parses as true, so any other present value gives false rather
        // than the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.toString());
    }

    private String string(Map<String, Object> parameters, String key, String fallback) {
        Object value = parameters.get(key);
        return value == null ? fallback : String.valueOf(value);
    }
}
