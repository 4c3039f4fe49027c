// Stand-in for the Paper API (stubs/paper-api): the block at a location; with no light or terrain simulated,
// every block is dark (light level 0) and in the plains.
package org.bukkit.block;

public class Block {
    public int getLightLevel() { return 0; }
    public Biome getBiome() { return Biome.PLAINS; }
}
