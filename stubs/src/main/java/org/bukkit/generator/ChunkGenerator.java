// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * A world's generator. The stand-in world asks it once per chunk (on first access) to fill a ChunkData;
 * a world whose generator says shouldGenerateNoise() == false and fills nothing is empty void.
 */
public abstract class ChunkGenerator {
    public interface ChunkData {
        int getMinHeight();
        int getMaxHeight();
        void setBlock(int x, int y, int z, Material material);
        void setBlock(int x, int y, int z, BlockData data);
        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);
        Material getType(int x, int y, int z);
        BlockData getBlockData(int x, int y, int z);
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}
    public void generateSurface(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}
    public void generateBedrock(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}
    public void generateCaves(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {}

    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateBedrock() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }

    public Location getFixedSpawnLocation(World world, Random random) { return null; }
    /**
     * Always true here, where Bukkit checks the highest block against the world's environment.
     */
    public boolean canSpawn(World world, int x, int z) { return true; }
}
