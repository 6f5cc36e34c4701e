/*
 * Checks CuboidRegion against fixed numbers: the same box from corners given in any order,
 * inclusive min/max containment and volume, the flat 3x3 centre factory with containsRegion, and
 * the packing of chunk x/z into one long key. Negative coordinates are included for the chunk
 * keys.
 */
package io.github.meldevio.battlebox1920.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class CuboidRegionTest {

    @Test
    void cornersInAnyOrderGiveTheSameInclusiveBox() {
        CuboidRegion a = new CuboidRegion(new BlockPos(5, 70, -3), new BlockPos(-2, 64, 4));
        CuboidRegion b = new CuboidRegion(new BlockPos(-2, 70, 4), new BlockPos(5, 64, -3));
        assertEquals(a, b);
        assertEquals(new BlockPos(-2, 64, -3), a.min());
        assertEquals(new BlockPos(5, 70, 4), a.max());
        // Bounds are inclusive, so each axis adds one: x -2..5 is 8 blocks, y 64..70 is 7, z -3..4
        // is 8, giving 448.
        assertEquals(8L * 7 * 8, a.volume());
        assertTrue(a.contains(new BlockPos(-2, 64, -3)));
        assertTrue(a.contains(new BlockPos(5, 70, 4)));
        assertFalse(a.contains(new BlockPos(6, 70, 4)));
        // x and z are inside, but y 63 is one below the minimum, so the point is outside.
        assertFalse(a.contains(new BlockPos(0, 63, 0)));
    }

    @Test
    void centerIsAFlat3x3InsideTheBounds() {
        CuboidRegion center = CuboidRegion.fromCenter3x3(new BlockPos(0, 64, 0));
        assertTrue(center.isFlat3x3());
        assertEquals(9L, center.volume());
        assertTrue(new CuboidRegion(new BlockPos(-1, 64, -1), new BlockPos(1, 80, 1)).containsRegion(center));
        // This box starts at x 0, so the centre's x = -1 column lies outside it and containsRegion
        // fails.
        assertFalse(new CuboidRegion(new BlockPos(0, 64, -1), new BlockPos(1, 80, 1)).containsRegion(center));
    }

    @Test
    void chunkKeysRoundTripWithNegativeCoordinates() {
        // With 16-block chunks and flooring, x -17..0 touches chunks -2, -1 and 0, and z -1..15
        // touches chunks -1 and 0, which gives six keys.
        CuboidRegion region = new CuboidRegion(new BlockPos(-17, 0, -1), new BlockPos(0, 0, 15));
        Set<Long> keys = region.chunkKeys();
        assertEquals(Set.of(CuboidRegion.packChunkKey(-2, -1), CuboidRegion.packChunkKey(-2, 0),
                CuboidRegion.packChunkKey(-1, -1), CuboidRegion.packChunkKey(-1, 0),
                CuboidRegion.packChunkKey(0, -1), CuboidRegion.packChunkKey(0, 0)), keys);
        // A large negative x paired with a positive z, then a positive x with z = -1, checks that
        // each half comes back unchanged whatever the sign of the other.
        long key = CuboidRegion.packChunkKey(-30000, 123456);
        assertEquals(-30000, CuboidRegion.unpackChunkX(key));
        assertEquals(123456, CuboidRegion.unpackChunkZ(key));
        key = CuboidRegion.packChunkKey(7, -1);
        assertEquals(7, CuboidRegion.unpackChunkX(key));
        assertEquals(-1, CuboidRegion.unpackChunkZ(key));
    }
}
