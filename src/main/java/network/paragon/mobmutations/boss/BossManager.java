/*
 * Tracks mutated mobs promoted to bosses. register tags the entity, builds a boss bar and a
 * BossState keyed by its UUID, then hands the entity to the boss AI and encounter services. Each
 * tick call drops bosses that are gone and otherwise refreshes bar progress, viewers and title.
 * handleDamage turns the health left after a hit into a phase and, only when that phase is higher
 * than the stored one, runs the transition effects and notifies the AI, custom abilities and
 * encounters. Most settings are re-read from bosses.mutations.<mutation id> on each call; the
 * phase count, bar color and style are fixed at registration.
 */
package network.paragon.mobmutations.boss;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class BossManager {
    private final MobMutations plugin;
    /**
     * Live boss state by entity UUID; entries are added in register and removed by unregister, or
     * by tick once the entity is no longer found or alive.
     */
    private final Map<UUID, BossState> bosses = new HashMap<>();

    public BossManager(MobMutations plugin) { this.plugin = plugin; }

    /**
     * True only when the persistent byte written by register is exactly 1; this reads the entity's
     * tag alone, not the bosses map.
     */
    public boolean isBoss(LivingEntity entity) {
        Byte value = entity.getPersistentDataContainer().get(plugin.data().bossKey(), PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    /**
     * Does nothing unless bosses are enabled (default true) and the mutation has its own section
     * under bosses.mutations; otherwise it tags the entity, applies the boss profile and starts
     * tracking at phase 1. The phase count is clamped to 1..5, so a configured 0 becomes 1 and 8
     * becomes 5. update runs before the AI and encounter hooks, so the bar already has its
     * progress, viewers and title.
     */
    public void register(LivingEntity entity, Mutation mutation) {
        if (!plugin.config().bosses().getBoolean("bosses.enabled", true)) return;
        String path = "bosses.mutations." + mutation.id();
        if (!plugin.config().bosses().isConfigurationSection(path)) return;
        entity.getPersistentDataContainer().set(plugin.data().bossKey(), PersistentDataType.BYTE, (byte)1);
        plugin.customization().applyBossProfile(entity, mutation);
        int phases = Math.max(1, Math.min(5, plugin.config().bosses().getInt(path + ".phase-count", 3)));
        BossState state = new BossState(entity.getUniqueId(), mutation.id(), 1, createBar(entity, mutation, path), phases);
        bosses.put(entity.getUniqueId(), state);
        update(state, entity);
        plugin.bossAi().register(entity, mutation.id());
        plugin.encounters().start(entity, mutation);
    }

    /**
     * Hides the bar from all viewers and unregisters the AI even when no state was held; the
     * persistent boss tag is left on the entity.
     */
    public void unregister(LivingEntity entity) {
        BossState state = bosses.remove(entity.getUniqueId());
        if (state != null) state.bar.removeAll();
        plugin.bossAi().unregister(entity.getUniqueId());
    }

    public int activeBosses() { return bosses.size(); }

    /**
     * Iterates over an array copy because dead or missing bosses are removed from the map inside
     * the loop, which would break a live iteration over values().
     */
    public void tick() {
        for (BossState state : bosses.values().toArray(BossState[]::new)) {
            LivingEntity entity = find(state.id);
            // A boss counts as gone when no loaded world holds a living entity with its UUID, or
            // when it is dead or invalid; its bar and AI registration are then cleared, as in
            // unregister.
            if (entity == null || entity.isDead() || !entity.isValid()) {
                state.bar.removeAll();
                bosses.remove(state.id);
                plugin.bossAi().unregister(state.id);
                continue;
            }
            update(state, entity);
        }
    }

    /**
     * Ignores entities that are not tracked bosses, and falls back to current health as the
     * maximum when the entity has no max-health attribute.
     */
    public void handleDamage(LivingEntity entity, double damage) {
        BossState state = bosses.get(entity.getUniqueId());
        if (state == null) return;
        String path = "bosses.mutations." + state.mutationId;
        AttributeInstance instance = entity.getAttribute(Attribute.MAX_HEALTH);
        double max = instance == null ? entity.getHealth() : instance.getValue();
        // The hit is not applied yet when the event runs, so the ratio is the health it leaves.
        double ratio = max <= 0 ? 0 : Math.max(0, entity.getHealth() - damage) / max;
        // Example: max 100, health 60, damage 15 gives ratio 0.45, which with three default phases
        // resolves to phase 2.
        int phase = resolvePhase(plugin.config().bosses(), path, ratio, state.phaseCount);
        // Phases only move forward: healing back above a threshold never lowers state.phase, and a
        // hit that stays in the current phase repeats no effects.
        if (phase > state.phase) {
            state.phase = phase;
            Mutation mutation = mutationFor(state);
            phaseTransition(entity, path, phase, mutation);
            plugin.bossAi().phase(entity, phase);
            plugin.customAbilities().onBossPhase(entity, mutation, phase);
            plugin.encounters().phase(entity, mutation, phase);
        }
    }

    private Mutation mutationFor(BossState state) {
        return plugin.mutations().get(state.mutationId);
    }

    /**
     * Picks, among phases 1..count, the one with the lowest threshold that the ratio is still at
     * or below, so thresholds need not be ordered by phase number. An unset threshold defaults to
     * 1 - (i-1)/count, which for count 3 gives 1.0, 0.667 and 0.333. If the ratio is above every
     * threshold, the result is 1.
     */
    private int resolvePhase(FileConfiguration configuration, String path, double ratio, int count) {
        int selected = 1;
        double lowest = Double.POSITIVE_INFINITY;
        for (int i = 1; i <= count; i++) {
            double threshold = configuration.getDouble(path + ".phases." + i + ".health-threshold-percent", 1.0D - ((i - 1D) / count));
            // The 0.000001 tolerance lets a ratio that lands on a threshold, give or take
            // floating-point rounding, still select that phase; on equal thresholds the lower
            // phase number is kept.
            if (ratio <= threshold + 0.000001D && threshold < lowest) {
                lowest = threshold;
                selected = i;
            }
        }
        return selected;
    }

    /**
     * Applies one phase's effects: it scales the current base speed, plays a particle burst and a
     * sound, and announces the phase. The multiplier applies to the base value left by earlier
     * phases, so multipliers compound across transitions.
     */
    private void phaseTransition(LivingEntity entity, String path, int phase, Mutation mutation) {
        FileConfiguration configuration = plugin.config().bosses();
        String phasePath = path + ".phases." + phase;
        double multiplier = configuration.getDouble(phasePath + ".speed-multiplier", 1D);
        AttributeInstance speedAttribute = entity.getAttribute(Attribute.MOVEMENT_SPEED);
        // The new speed is raised to 0.01 if lower, then capped at settings.max-speed-cap from the
        // main config; for example, base 0.25 with multiplier 1.5 becomes 0.375 under the default
        // cap of 1.
        if (speedAttribute != null) speedAttribute.setBaseValue(Math.min(plugin.config().config().getDouble("settings.max-speed-cap", 1D), Math.max(0.01D, speedAttribute.getBaseValue() * multiplier)));
        Particle particle = particle(configuration.getString(phasePath + ".particle", "TOTEM_OF_UNDYING"));
        // The particles are centred at half the entity's height with offsets of 0.6, 0.8 and 0.6;
        // an unknown particle name yields null, and the burst is skipped.
        if (particle != null) entity.getWorld().spawnParticle(particle, entity.getLocation().add(0, entity.getHeight() * 0.5D, 0), configuration.getInt(phasePath + ".particle-count", 35), 0.6D, 0.8D, 0.6D, 0.04D);
        Sound sound = sound(configuration.getString(phasePath + ".sound", "ENTITY_ENDER_DRAGON_GROWL"));
        if (sound != null) entity.getWorld().playSound(entity.getLocation(), sound, 0.8F, 1F);
        // The announcement goes to the players within the bar's radius; a blank text sends nothing.
        String announcement = ChatColor.translateAlternateColorCodes('&', format(configuration.getString(path + ".phase-announcement", ""), entity, mutation, phase));
        if (!announcement.isBlank()) for (Player player : entity.getWorld().getNearbyPlayers(entity.getLocation(), Math.max(1, configuration.getInt(path + ".bar-radius", 48)))) player.sendMessage(announcement);
    }

    /**
     * Builds the bar once, with phase 1 in the title; an unknown color or style name falls back to
     * PURPLE or SEGMENTED_10. Color and style are not read again later, while update rewrites the
     * title.
     */
    private BossBar createBar(LivingEntity entity, Mutation mutation, String path) {
        FileConfiguration configuration = plugin.config().bosses();
        String title = format(configuration.getString(path + ".bar-title", "&5&l%mutation% &7• &f%mob% &8[Phase %phase%]"), entity, mutation, 1);
        BarColor color = enumValue(BarColor.class, configuration.getString(path + ".bar-color", "PURPLE"), BarColor.PURPLE);
        BarStyle style = enumValue(BarStyle.class, configuration.getString(path + ".bar-style", "SEGMENTED_10"), BarStyle.SEGMENTED_10);
        BossBar bar = Bukkit.createBossBar(ChatColor.translateAlternateColorCodes('&', title), color, style);
        bar.setVisible(configuration.getBoolean(path + ".bar-visible", true));
        return bar;
    }

    /**
     * Progress is the health fraction clamped to 0..1. Players within bar-radius (at least 1) are
     * added, and viewers in another world or beyond the radius are removed, using squared
     * distances so that no square root is taken.
     */
    private void update(BossState state, LivingEntity entity) {
        FileConfiguration configuration = plugin.config().bosses();
        String path = "bosses.mutations." + state.mutationId;
        AttributeInstance instance = entity.getAttribute(Attribute.MAX_HEALTH);
        double max = instance == null ? entity.getHealth() : instance.getValue();
        state.bar.setProgress(max <= 0 ? 0 : Math.max(0, Math.min(1, entity.getHealth() / max)));
        int radius = Math.max(1, configuration.getInt(path + ".bar-radius", 48));
        for (Player player : entity.getWorld().getNearbyPlayers(entity.getLocation(), radius)) state.bar.addPlayer(player);
        double radiusSquared = (double)radius * radius;
        for (Player player : state.bar.getPlayers()) if (player.getWorld() != entity.getWorld() || player.getLocation().distanceSquared(entity.getLocation()) > radiusSquared) state.bar.removePlayer(player);
        Mutation mutation = plugin.mutations().get(state.mutationId);
        state.bar.setTitle(ChatColor.translateAlternateColorCodes('&', format(configuration.getString(path + ".bar-title", "&5&l%mutation% &7• &f%mob% &8[Phase %phase%]"), entity, mutation, state.phase)));
    }

    /**
     * A null mutation shows the word Mutation in place of %mutation%.
     */
    private String format(String template, LivingEntity entity, Mutation mutation, int phase) {
        return template.replace("%mutation%", mutation == null ? "Mutation" : mutation.displayName()).replace("%mob%", pretty(entity.getType().name())).replace("%phase%", Integer.toString(phase));
    }

    private Particle particle(String name) {
        try { return Particle.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    private Sound sound(String name) {
        try {
            // The name is a minecraft sound key or a Sound constant's name. One that matches
            // neither throws, and this returns null so the sound is skipped.
            return Sound.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Matches the constant name case-insensitively by uppercasing; any name that is not a constant
     * returns the fallback.
     */
    private <T extends Enum<T>> T enumValue(Class<T> type, String value, T fallback) {
        try { return Enum.valueOf(type, value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    /**
     * Searches every loaded world for the UUID; null means the entity is not loaded anywhere or is
     * not a LivingEntity.
     */
    private LivingEntity find(UUID id) {
        for (World world : Bukkit.getWorlds()) if (world.getEntity(id) instanceof LivingEntity entity) return entity;
        return null;
    }

    /**
     * Turns an enum name into words, e.g. CAVE_SPIDER becomes Cave Spider; empty parts from
     * doubled underscores are skipped, and the trailing space is trimmed.
     */
    private String pretty(String value) {
        StringBuilder builder = new StringBuilder();
        for (String part : value.toLowerCase(Locale.ROOT).split("_")) if (!part.isEmpty()) builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        return builder.toString().trim();
    }

    /**
     * Per-boss data. phase is the only mutable field; it starts at 1 and only handleDamage raises
     * it.
     */
    private static final class BossState {
        private final UUID id;
        private final String mutationId;
        private int phase;
        private final BossBar bar;
        private final int phaseCount;
        private BossState(UUID id, String mutationId, int phase, BossBar bar, int phaseCount) {
            this.id = id; this.mutationId = mutationId; this.phase = phase; this.bar = bar; this.phaseCount = phaseCount;
        }
    }
}
