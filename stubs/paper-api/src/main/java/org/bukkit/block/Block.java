// Stand-in for the Paper API (stubs/paper-api): the block at a location; light level and biome are plain values of its world.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {
    private final Location location;

    public Block(Location location) { this.location = location; }

    public int getLightLevel() { return location.getWorld().getLightLevel(); }
    public Biome getBiome() { return Biome.PLAINS; }
}
