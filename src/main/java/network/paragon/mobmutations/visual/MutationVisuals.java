/*
 * Draws the visible effects of mutated mobs from the main config. apply names the mob, sets its
 * glow, and plays the spawn burst and sound; ambient, pulse and death each spawn a particle cloud.
 * Each effect resolves the mutation's rarity to a package name under visuals.rarity, then reads
 * that package's particle, count and sound settings under visuals.packages. A bad particle or
 * sound name is swallowed, so that effect is skipped instead of failing.
 */
package network.paragon.mobmutations.visual;

import java.util.Locale;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import network.paragon.mobmutations.MobMutations;
import network.paragon.mobmutations.config.ConfigurationManager;
import network.paragon.mobmutations.mutation.Mutation;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;

public final class MutationVisuals {
    private final MobMutations plugin;
    private final ConfigurationManager config;

    public MutationVisuals(MobMutations plugin, ConfigurationManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void apply(LivingEntity entity, Mutation mutation) {
        if (!config.config().getBoolean("visuals.enabled", true)) return;
        // The entity type name is turned into display form, such as ZOMBIE_VILLAGER to Zombie
        // Villager, for the %mob% placeholder.
        String mobName = pretty(entity.getType().name());
        String baseName = mutation.customName().replace("%mob%", mobName);
        // The rarity prefix defaults to empty and is used only when a name is set.
        String prefix = config.config().getString("visuals.rarity." + mutation.rarity().name() + ".name-prefix", "");
        if (!baseName.isBlank() && config.config().getBoolean("visuals.name-enabled", true)) {
            String full = prefix + baseName;
            // Ampersand colour codes in the prefix or name, such as &c, are parsed as legacy
            // formatting.
            entity.customName(LegacyComponentSerializer.legacyAmpersand().deserialize(full));
            // The name shows when either the mutation asks for it or the config default is on;
            // with that default left true, every named mutation shows its name.
            entity.setCustomNameVisible(mutation.nameVisible() || config.config().getBoolean("visuals.name-visible-default", true));
        }
        // Glow is on if either the mutation or its rarity enables it, and is set to false
        // otherwise.
        entity.setGlowing(mutation.glowing() || config.config().getBoolean("visuals.rarity." + mutation.rarity().name() + ".glow", false));
        spawnBurst(entity, mutation);
        playPackageSound(entity, mutation);
    }

    public void ambient(LivingEntity entity, Mutation mutation) {
        if (!config.config().getBoolean("visuals.enabled", true)
                || !config.config().getBoolean("visuals.ambient-enabled", true)
                || !mutation.particles()) {
            return;
        }
        // A rarity with no package entry falls back to the package called default.
        String pack = config.config().getString("visuals.rarity." + mutation.rarity().name() + ".package", "default");
        String particleName = config.config().getString("visuals.packages." + pack + ".particle", "ENCHANT");
        try {
            // The string is not uppercased, so it must be the exact constant name; an unknown name
            // throws IllegalArgumentException and no particles spawn.
            Particle particle = Particle.valueOf(particleName);
            int count = config.config().getInt("visuals.packages." + pack + ".ambient-count", 4);
            // Particles centre at 60% of the mob's height, with spreads of 0.35, 0.55 and 0.35
            // blocks and speed 0.02.
            entity.getWorld().spawnParticle(particle, entity.getLocation().add(0, entity.getHeight() * 0.6, 0), count, 0.35, 0.55, 0.35, 0.02);
        } catch (IllegalArgumentException ignored) {}
    }

    public void pulse(LivingEntity entity, Mutation mutation) {
        if (!config.config().getBoolean("visuals.enabled", true) || !config.config().getBoolean("visuals.attack-enabled", true) || !mutation.particles()) return;
        String pack = config.config().getString("visuals.rarity." + mutation.rarity().name() + ".package", "default");
        try {
            Particle particle = Particle.valueOf(config.config().getString("visuals.packages." + pack + ".attack-particle", "ENCHANT"));
            // Same package lookup as ambient, centred at half height; any exception is swallowed.
            entity.getWorld().spawnParticle(particle, entity.getLocation().add(0, entity.getHeight() * 0.5, 0), config.config().getInt("visuals.packages." + pack + ".attack-count", 6), 0.3, 0.4, 0.3, 0.03);
        } catch (Exception ignored) {}
    }

    public void death(LivingEntity entity, Mutation mutation) {
        // Gated only by visuals.death-enabled; CLOUD and a count of 18 are the package defaults.
        if (!config.config().getBoolean("visuals.death-enabled", true)) return;
        String pack = config.config().getString("visuals.rarity." + mutation.rarity().name() + ".package", "default");
        try {
            Particle particle = Particle.valueOf(config.config().getString("visuals.packages." + pack + ".death-particle", "CLOUD"));
            entity.getWorld().spawnParticle(particle, entity.getLocation().add(0, entity.getHeight() * 0.5, 0), config.config().getInt("visuals.packages." + pack + ".death-count", 18), 0.5, 0.7, 0.5, 0.04);
        } catch (Exception ignored) {}
    }

    /**
     * Plays one flash, then a ring of END_ROD particles 0.2 blocks above the feet; spawn-enabled
     * turns both off.
     */
    private void spawnBurst(LivingEntity entity, Mutation mutation) {
        if (!config.config().getBoolean("visuals.spawn-enabled", true)) return;
        Location loc = entity.getLocation().add(0, 0.2D, 0);
        entity.getWorld().spawnParticle(Particle.FLASH, loc, 1);
        int points = config.config().getInt("visual-tuning.spawn-burst.ring-points", 18);
        double radius = config.config().getDouble("visual-tuning.spawn-burst.ring-radius", 1.0D);
        // Evenly spaced ring of particles around the entity's feet.
        for (int i = 0; i < points; i++) {
            // With 18 points the angle step is 2π/18, or 20 degrees; zero or negative points skip
            // the ring and leave only the flash.
            double angle = (Math.PI * 2 * i) / points;
            entity.getWorld().spawnParticle(Particle.END_ROD, loc.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius), 1, 0, 0, 0, 0);
        }
    }

    private void playPackageSound(LivingEntity entity, Mutation mutation) {
        String pack = config.config().getString("visuals.rarity." + mutation.rarity().name() + ".package", "default");
        try {
            // A minecraft sound key (entity.player.levelup) or a Sound constant's name
            // (ENTITY_PLAYER_LEVELUP); an unknown name plays nothing.
            Sound sound = Sound.valueOf(config.config().getString("visuals.packages." + pack + ".sound", "ENTITY_PLAYER_LEVELUP").toUpperCase(Locale.ROOT));
            // Volume and pitch are read as doubles and narrowed to float, defaulting to 0.55 and
            // 1.35.
            entity.getWorld().playSound(
                    entity.getLocation(), sound,
                    (float) config.config().getDouble("visuals.packages." + pack + ".sound-volume", 0.55D),
                    (float) config.config().getDouble("visuals.packages." + pack + ".sound-pitch", 1.35D)
            );
        } catch (Exception ignored) {}
    }

    /**
     * Lowercases the name, splits it on underscores, capitalises each part and joins the parts
     * with spaces.
     */
    private String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        for (String part : raw.toLowerCase(Locale.ROOT).split("_")) {
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        }
        return out.toString().trim();
    }
}
