package io.github.meldevio.battlebox1920.arena;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable block position without a world. Value equality makes it usable as a map key.
 */
public record BlockPos(int x, int y, int z) {

    @NotNull
    public static BlockPos fromLocation(@NotNull Location location) {
        return new BlockPos(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public int chunkX() {
        return x >> 4;
    }

    public int chunkZ() {
        return z >> 4;
    }
}
