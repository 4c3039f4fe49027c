/*
 * Decides whether a living entity gets a mutation and applies it. tryMutate runs a chain of gates,
 * counts an attempt, rolls against a chance, picks a candidate uniformly and passes it to apply.
 * apply tags the entity first, then scales attributes, bounds current health, and hands off to
 * visuals and boss registration. conditionsPass and its helpers check light level, height, nearby
 * players, and world and dimension lists read from the main config.
 */
package network.paragon.mobmutations.entity;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.boss.BossManager;
import network.paragon.mobmutations.config.ConfigurationManager;
import network.paragon.mobmutations.mutation.Mutation;
import network.paragon.mobmutations.mutation.MutationManager;
import network.paragon.mobmutations.visual.MutationVisuals;

import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;

public final class EntityMutationService {
    private final MobMutations plugin;
    private final ConfigurationManager config;
    private final MutationManager mutations;
    private final EntityDataService data;
    private final MutationVisuals visuals;
    private final BossManager bosses;

    public EntityMutationService(
        MobMutations plugin,
        ConfigurationManager config,
        MutationManager mutations,
        EntityDataService data,
        MutationVisuals visuals,
        BossManager bosses
    ) {
        this.plugin = plugin;
        this.config = config;
        this.mutations = mutations;
        this.data = data;
        this.visuals = visuals;
        this.bosses = bosses;
    }

    public boolean tryMutate(LivingEntity entity) {
        // The gates short-circuit left to right: global switch, existing tag, per-mob enable, then
        // the plugin's condition check. An entity that fails any of them is not counted as an
        // attempt.
        if (!config.config().getBoolean("settings.enabled", true) || data.isMutated(entity) || !mutations.mobEnabled(entity.getType().name()) || !plugin.conditions().passes(entity)) {
            return false;
        }

        plugin.incrementMutationAttempts();

        // The per-mob chance is tested with isSet, so an explicit per-mob 0 is honoured instead of
        // falling through to the global setting.
        double chance = config.mobs().isSet("mobs." + entity.getType().name() + ".spawn.chance")
            ? config.mobs().getDouble("mobs." + entity.getType().name() + ".spawn.chance", 0.12)
            : config.config().getDouble("settings.mutation-chance", 0.12);
        // Clamps the chance to [0, 1]. For example, a configured 1.5 becomes 1 and -0.2 becomes 0.
        chance = Math.max(0D, Math.min(1D, chance));

        // nextDouble is in [0, 1). With chance 0.12, a roll of 0.30 fails and a roll of 0.05 goes
        // on to mutate.
        if (ThreadLocalRandom.current().nextDouble() > chance) {
            return false;
        }

        List<Mutation> candidates = mutations.forMob(entity.getType().name());
        if (candidates.isEmpty()) {
            return false;
        }

        // Each candidate has an equal chance of being picked, whatever its rarity.
        apply(entity, candidates.get(ThreadLocalRandom.current().nextInt(candidates.size())));
        return true;
    }

    public void apply(LivingEntity entity, Mutation mutation) {
        plugin.customization().applyMobProfile(entity);
        // Tagging comes first, so isMutated is already true for this entity before any attribute
        // change or hand-off.
        data.mark(entity, mutation.id(), mutation.rarity().name());

        // Each multiplied attribute is capped per call. For example, a base max health of 20 ×3
        // gives 60, but ×6 would give 120 and is capped to 100.
        applyMul(entity, Attribute.MAX_HEALTH, mutation.healthMultiplier(), 100.0);
        applyMul(entity, Attribute.ATTACK_DAMAGE, mutation.damageMultiplier(), 50.0);
        applyMul(entity, Attribute.MOVEMENT_SPEED, mutation.speedMultiplier(), 1.0);
        // Knockback resistance is set as an absolute value clamped to [0, 1], not multiplied.
        applyAbs(entity, Attribute.KNOCKBACK_RESISTANCE, mutation.knockbackResistance());
        applyMul(entity, Attribute.FOLLOW_RANGE, mutation.followRangeMultiplier(), 256.0);

        // This only puts out a fire already burning at the moment of mutation.
        if (mutation.fireResistance()) {
            entity.setFireTicks(0);
        }

        AttributeInstance maxHealth = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            // Changing the max-health base does not change current health, so health is bounded
            // here to [0.1, max]. For example, a 0.5 multiplier on 20 gives max 10, and current
            // health 20 is cut to 10.
            entity.setHealth(Math.min(maxHealth.getValue(), Math.max(0.1D, entity.getHealth())));
        }

        visuals.apply(entity, mutation);
        bosses.register(entity, mutation);
        plugin.incrementMutatedEntities();
    }

    /**
     * Multiplies the base value and clamps the result to [0.01, max], so a multiplier of 0 leaves
     * 0.01. Attributes the entity lacks are skipped.
     */
    private void applyMul(LivingEntity entity, Attribute attribute, double multiplier, double max) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(Math.min(max, Math.max(0.01D, instance.getBaseValue() * multiplier)));
        }
    }

    /**
     * Overwrites the base with the given value clamped to [0, 1]. Missing attributes are skipped.
     */
    private void applyAbs(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(Math.max(0D, Math.min(1D, value)));
        }
    }

    /**
     * Returns false at the first failing check. Light is read from the block at the entity's feet,
     * and the bounds are inclusive.
     */
    private boolean conditionsPass(LivingEntity entity) {
        FileConfiguration c = config.config();
        World world = entity.getWorld();
        int light = entity.getLocation().getBlock().getLightLevel();
        int y = entity.getLocation().getBlockY();

        if (light < c.getInt("conditions.min-light-level", 0) || light > c.getInt("conditions.max-light-level", 15)) {
            return false;
        }
        if (y < c.getInt("conditions.min-y", -64) || y > c.getInt("conditions.max-y", 320)) {
            return false;
        }
        // The nearby-player check only runs when require-player-nearby is true. Its radius
        // defaults to 48.
        if (c.getBoolean("conditions.require-player-nearby", false) && world.getNearbyPlayers(entity.getLocation(), c.getDouble("conditions.player-radius", 48.0)).isEmpty()) {
            return false;
        }

        // Both the world-name list and the dimension list must pass.
        return matches(c.getStringList("conditions.worlds.list"), world.getName(), c.getString("conditions.worlds.mode", "blacklist"))
            && matches(c.getStringList("conditions.dimensions.list"), environmentKey(world.getEnvironment()), c.getString("conditions.dimensions.mode", "blacklist"));
    }

    /**
     * Matching ignores case, and any mode other than "whitelist" acts as a blacklist. An empty
     * list therefore always passes in blacklist mode and always fails in whitelist mode.
     */
    private boolean matches(List<String> values, String value, String mode) {
        boolean found = values.stream().anyMatch(entry -> entry.equalsIgnoreCase(value));
        return "whitelist".equalsIgnoreCase(mode) ? found : !found;
    }

    /**
     * Maps each environment to the lowercase key expected in the dimension list. The switch covers
     * all four constants.
     */
    private String environmentKey(World.Environment environment) {
        return switch (environment) {
            case NORMAL -> "overworld";
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
            case CUSTOM -> "custom";
        };
    }
}
