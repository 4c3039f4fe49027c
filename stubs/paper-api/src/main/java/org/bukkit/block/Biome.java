// Stand-in for the Paper API (stubs/paper-api): biomes.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, DESERT, FOREST, SWAMP, NETHER_WASTES, THE_END;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
