/*
 * Checks ChunkLoadChecker against a test world where chunks (1, 1) and (-1, 5) are unloaded and
 * the others are treated as loaded. It covers single-chunk lookups by location, by vector and by
 * raw coordinates, the 3-by-3 neighbour check, and floorManual, and it tries the block-to-chunk
 * conversion on negative coordinates.
 */
package me.quanebex.matrix;

import static me.quanebex.matrix.TestServer.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.World;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChunkLoadCheckerTest {
    private static World world;

    @BeforeAll
    static void startServer() {
        world = TestServer.start("v1_16_R3").addWorld("chunks");
        world.unloadChunk(1, 1);
        world.unloadChunk(-1, 5);
    }

    @Test
    void chunkOfALocationAndOfItsNeighbours() {
        assertTrue(ChunkLoadChecker.isChunkLoadedAtLocation(at(world, 5, 64, 5)));
        assertFalse(ChunkLoadChecker.isChunkLoadedAtLocation(at(world, 20, 64, 20)));
        // x 31.9 and z 16 both fall in chunk 1, so this is the unloaded chunk (1, 1).
        assertFalse(ChunkLoadChecker.isChunkLoadedAtVector(world, new Vector(31.9, 0, 16)));
        // The world handed in counts, not the location's.
        assertFalse(ChunkLoadChecker.isChunkLoadedAt(world, at(null, 20, 64, 20)));

        // Chunk (0, 0) is loaded, its diagonal neighbour (1, 1) is not.
        assertFalse(ChunkLoadChecker.areNeighborChunksLoadedAtLocation(at(world, 5, 64, 5)));
        // x 5, z -20 is chunk (0, -2); its neighbours span x -1..1 and z -3..-1, away from both
        // unloaded chunks.
        assertTrue(ChunkLoadChecker.areNeighborChunksLoaded(world, 5, -20));
    }

    @Test
    void negativeCoordinatesFloorIntoNegativeChunks() {
        // z 80 is in chunk 5; x -1 and -0.5 are in chunk -1, -17 in chunk -2, 0 in chunk 0.
        assertFalse(ChunkLoadChecker.isChunkLoaded(world, -1, 80));
        assertFalse(ChunkLoadChecker.isChunkLoaded(world, -0.5, 80));
        // -16 divided by 16 is exactly -1, so it is still chunk -1; -17 is the first x in chunk
        // -2.
        assertFalse(ChunkLoadChecker.isChunkLoaded(world, -16, 80));
        assertTrue(ChunkLoadChecker.isChunkLoaded(world, -17, 80));
        assertTrue(ChunkLoadChecker.isChunkLoaded(world, 0, 80));
        assertFalse(ChunkLoadChecker.areNeighborChunksLoaded(world, -17, 80));
        // Chunk (-2, 5) has the unloaded (-1, 5) beside it. x -33 is chunk -3, whose neighbours
        // reach only as far as -2.
        assertTrue(ChunkLoadChecker.areNeighborChunksLoaded(world, -33, 80));
    }

    @Test
    void floorManual() {
        assertEquals(3, ChunkLoadChecker.floorManual(3.0));
        assertEquals(-3, ChunkLoadChecker.floorManual(-3.0));
        assertEquals(2, ChunkLoadChecker.floorManual(2.5));
        // Floor rounds toward negative infinity, so -2.5 gives -3, not the -2 that a cast to int
        // would give.
        assertEquals(-3, ChunkLoadChecker.floorManual(-2.5));
        assertEquals(-1, ChunkLoadChecker.floorManual(-0.5));
    }
}
