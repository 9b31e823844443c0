/*
 * Turns off each of the six generation stages overridden below (noise, surface, caves,
 * decorations, mobs and structures), so a world made with this generator starts as empty void for
 * dungeons to be built into.
 */
package com.dortarel.aidungeon.generation;

import org.bukkit.generator.ChunkGenerator;

/**
 * Generates an empty (void) world, in which dungeons are built.
 */
public class EmptyChunkGenerator extends ChunkGenerator {

    @Override
    public boolean shouldGenerateNoise() {
        return false;
    }

    @Override
    public boolean shouldGenerateSurface() {
        return false;
    }

    @Override
    public boolean shouldGenerateCaves() {
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations() {
        return false;
    }

    @Override
    public boolean shouldGenerateMobs() {
        return false;
    }

    @Override
    public boolean shouldGenerateStructures() {
        return false;
    }
}
