/*
 * Decides whether a living entity meets the configured spawn conditions and returns false at the
 * first failed check. Global conditions from the main config (world, dimension, light, height,
 * nearby player) are checked first. Then, only if the mobs config has a spawn section for the
 * entity type, the per-type world, biome, height, light, difficulty, weather, time, moon and
 * player-count rules apply. With no such section, the global checks alone decide.
 */
package network.paragon.mobmutations.condition;

import java.util.List;

import network.paragon.mobmutations.MobMutations;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;

public final class SpawnConditionService {
    private final MobMutations plugin;

    public SpawnConditionService(MobMutations plugin) { this.plugin = plugin; }

    public boolean passes(LivingEntity entity) {
        FileConfiguration config = plugin.config().config();
        // World and dimension lists default to blacklist mode; dimensions are compared by the keys
        // from environmentKey, such as the_nether.
        if (!matchesList(config.getStringList("conditions.worlds.list"), entity.getWorld().getName(), config.getString("conditions.worlds.mode", "blacklist"))) return false;
        if (!matchesList(config.getStringList("conditions.dimensions.list"), environmentKey(entity.getWorld().getEnvironment()), config.getString("conditions.dimensions.mode", "blacklist"))) return false;
        // Bounds are inclusive, and the defaults 0..15 for light and -64..320 for Y impose no
        // limit within those spans.
        if (!range(entity.getLocation().getBlock().getLightLevel(), config.getInt("conditions.min-light-level", 0), config.getInt("conditions.max-light-level", 15))) return false;
        if (!range(entity.getLocation().getBlockY(), config.getInt("conditions.min-y", -64), config.getInt("conditions.max-y", 320))) return false;
        // At least one player within player-radius (default 48) is required only when
        // require-player-nearby is set.
        if (config.getBoolean("conditions.require-player-nearby", false) && entity.getWorld().getNearbyPlayers(entity.getLocation(), config.getDouble("conditions.player-radius", 48D)).isEmpty()) return false;

        String path = "mobs." + entity.getType().name() + ".spawn";
        FileConfiguration mobs = plugin.config().mobs();
        // A type without a spawn section passes once the global checks have.
        if (!mobs.isConfigurationSection(path)) return true;
        if (!matchesList(mobs.getStringList(path + ".worlds"), entity.getWorld().getName(), mobs.getString(path + ".world-mode", "blacklist"))) return false;
        // Biomes are matched against the key part of the biome's namespaced key, without the
        // namespace.
        if (!matchesList(mobs.getStringList(path + ".biomes"), entity.getLocation().getBlock().getBiome().getKey().getKey(), mobs.getString(path + ".biome-mode", "blacklist"))) return false;
        if (!range(entity.getLocation().getBlockY(), mobs.getInt(path + ".min-y", -64), mobs.getInt(path + ".max-y", 320))) return false;
        if (!range(entity.getLocation().getBlock().getLightLevel(), mobs.getInt(path + ".min-light", 0), mobs.getInt(path + ".max-light", 15))) return false;

        World world = entity.getWorld();
        String difficulty = mobs.getString(path + ".difficulty", "ANY");
        // ANY, the default, skips this check; any other value must equal the world difficulty's
        // lowercase name, ignoring case.
        if (!difficulty.equalsIgnoreCase("ANY") && !difficulty.equalsIgnoreCase(difficultyKey(world.getDifficulty()))) return false;
        if (mobs.getBoolean(path + ".require-storm", false) && !world.hasStorm()) return false;
        if (mobs.getBoolean(path + ".require-thunder", false) && !world.isThundering()) return false;
        if (!timePasses(world.getTime(), mobs.getInt(path + ".min-time", 0), mobs.getInt(path + ".max-time", 24000))) return false;
        if (!moonPasses(world.getMoonPhase().name(), mobs.getStringList(path + ".moon-phases"))) return false;
        int minimum = mobs.getInt(path + ".min-nearby-players", 0);
        // With the defaults 0 and Integer.MAX_VALUE, any player count within the radius passes.
        int maximum = mobs.getInt(path + ".max-nearby-players", Integer.MAX_VALUE);
        int players = world.getNearbyPlayers(entity.getLocation(), mobs.getDouble(path + ".player-radius", 48D)).size();
        return players >= minimum && players <= maximum;
    }

    private boolean range(double value, double min, double max) { return value >= min && value <= max; }

    private String environmentKey(World.Environment environment) {
        return switch (environment) {
            case NORMAL -> "overworld";
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
            case CUSTOM -> "custom";
        };
    }

    private String difficultyKey(Difficulty difficulty) {
        return switch (difficulty) {
            case PEACEFUL -> "peaceful";
            case EASY -> "easy";
            case NORMAL -> "normal";
            case HARD -> "hard";
        };
    }

    /**
     * An absent or empty list allows everything. Only the mode whitelist, in any case, requires a
     * match; every other mode, including a misspelled one, treats the list as a blacklist.
     */
    private boolean matchesList(List<String> configured, String actual, String mode) {
        if (configured == null || configured.isEmpty()) return true;
        boolean found = configured.stream().anyMatch(value -> value.equalsIgnoreCase(actual));
        return "whitelist".equalsIgnoreCase(mode) ? found : !found;
    }

    /**
     * Checks the time of day against an inclusive window within one 24000-tick day that may wrap
     * past the day's end.
     */
    private boolean timePasses(long time, int min, int max) {
        // A window spanning a whole day or more always matches
        if ((long) max - min >= 24000L) return true;
        // floorMod maps negative or oversized bounds into 0..23999; for example, a min of -1000
        // becomes 23000.
        long normalizedTime = Math.floorMod(time, 24000L);
        long normalizedMin = Math.floorMod(min, 24000L);
        long normalizedMax = Math.floorMod(max, 24000L);
        if (normalizedMin <= normalizedMax) return normalizedTime >= normalizedMin && normalizedTime <= normalizedMax;
        // A wrapped window such as 13000..1000 passes times 23000 and 500 but fails 5000.
        return normalizedTime >= normalizedMin || normalizedTime <= normalizedMax;
    }

    /**
     * An absent or empty list allows every moon phase; otherwise the phase's enum name must
     * appear, ignoring case.
     */
    private boolean moonPasses(String phase, List<String> values) {
        return values == null || values.isEmpty() || values.stream().anyMatch(value -> value.equalsIgnoreCase(phase));
    }
}
