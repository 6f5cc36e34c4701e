package io.github.meldevio.battlebox1920.arena.world;

import org.bukkit.generator.ChunkGenerator;

/**
 * Generator for imported arena worlds. Chunks saved with the map load from disk unchanged; any
 * chunk the map does not hold is generated empty, because none of the vanilla steps run and the
 * generate hooks are left as the no-ops the base class provides.
 */
public final class VoidChunkGenerator extends ChunkGenerator {

    public VoidChunkGenerator() {
    }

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
