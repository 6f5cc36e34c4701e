/*
 * Models a world-less box of blocks and answers questions about its size, what it contains and
 * which chunks it covers. Every derived value reads the min and max set by the compact
 * constructor, so all bounds are inclusive and min never exceeds max on any axis. Chunk coverage
 * is given as packed long keys, which the static helpers pack and unpack.
 */
package io.github.meldevio.battlebox1920.arena;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.jetbrains.annotations.NotNull;

/**
 * Immutable, inclusive, axis-aligned box of blocks without a world. The constructor takes two
 * corners in any order (as clicked) and keeps the component-wise minimum and maximum.
 */
public record CuboidRegion(@NotNull BlockPos min, @NotNull BlockPos max) {

    public CuboidRegion {
        Objects.requireNonNull(min, "min");
        Objects.requireNonNull(max, "max");
        BlockPos a = min;
        // min is reassigned on this line, so the caller's first corner is kept in a for computing
        // max on the next line; max still holds the caller's value until then.
        min = new BlockPos(Math.min(a.x(), max.x()), Math.min(a.y(), max.y()), Math.min(a.z(), max.z()));
        max = new BlockPos(Math.max(a.x(), max.x()), Math.max(a.y(), max.y()), Math.max(a.z(), max.z()));
    }

    /**
     * The 3x1x3 capture centre around the given block.
     */
    @NotNull
    public static CuboidRegion fromCenter3x3(@NotNull BlockPos center) {
        return new CuboidRegion(new BlockPos(center.x() - 1, center.y(), center.z() - 1),
                new BlockPos(center.x() + 1, center.y(), center.z() + 1));
    }

    public int sizeX() {
        // Bounds are inclusive, so a min x of 4 and a max x of 6 give 6 - 4 + 1 = 3 blocks.
        return max.x() - min.x() + 1;
    }

    public int sizeY() {
        return max.y() - min.y() + 1;
    }

    public int sizeZ() {
        return max.z() - min.z() + 1;
    }

    public long volume() {
        // Widened to long before multiplying, so large regions cannot overflow int.
        return (long) sizeX() * sizeY() * sizeZ();
    }

    public boolean isFlat3x3() {
        return sizeX() == 3 && sizeY() == 1 && sizeZ() == 3;
    }

    public boolean contains(@NotNull BlockPos pos) {
        return pos.x() >= min.x() && pos.x() <= max.x()
                && pos.y() >= min.y() && pos.y() <= max.y()
                && pos.z() >= min.z() && pos.z() <= max.z();
    }

    /**
     * By block coordinates; the world is not checked, callers do that.
     */
    public boolean contains(@NotNull Location location) {
        return contains(BlockPos.fromLocation(location));
    }

    public boolean containsRegion(@NotNull CuboidRegion other) {
        // A box holds another box exactly when it holds both of that box's opposite corners,
        // because every other block lies between them.
        return contains(other.min) && contains(other.max);
    }

    public void forEachBlock(@NotNull Consumer<BlockPos> action) {
        for (int x = min.x(); x <= max.x(); x++) {
            for (int y = min.y(); y <= max.y(); y++) {
                for (int z = min.z(); z <= max.z(); z++) {
                    action.accept(new BlockPos(x, y, z));
                }
            }
        }
    }

    /**
     * Packed keys (see {@link #packChunkKey}) of every chunk the region touches.
     */
    @NotNull
    public Set<Long> chunkKeys() {
        Set<Long> keys = new HashSet<>();
        for (int cx = min.chunkX(); cx <= max.chunkX(); cx++) {
            for (int cz = min.chunkZ(); cz <= max.chunkZ(); cz++) {
                keys.add(packChunkKey(cx, cz));
            }
        }
        return keys;
    }

    public static long packChunkKey(int chunkX, int chunkZ) {
        // The z part is masked to 32 bits so that a negative value does not fill the upper half
        // with sign bits: chunk (1, -1) packs to 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static int unpackChunkX(long key) {
        return (int) (key >> 32);
    }

    public static int unpackChunkZ(long key) {
        return (int) key;
    }
}
