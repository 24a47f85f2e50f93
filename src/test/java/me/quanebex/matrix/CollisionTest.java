package me.quanebex.matrix;

import static me.quanebex.matrix.TestServer.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ground and collision on the stand-in server's stone floor (blocks -4..4, top at y 64), with the
 * block boxes of the v1_16_R3 adapter.
 */
class CollisionTest {
    private static World world;

    @BeforeAll
    static void startServer() {
        world = TestServer.floor(TestServer.start("v1_16_R3"));
    }

    @Test
    void standsOnTheFloorAndOnItsEdge() {
        assertTrue(PlayerCollisionUtil.isCollidingWithSolid(at(world, 0.5, 64, 0.5)));
        // The player box (half width 0.3) overhangs the floor's last block, which spans x 4 to 5.
        assertTrue(PlayerCollisionUtil.isCollidingWithSolid(at(world, 5.2, 64, 0.5)));
        assertFalse(PlayerCollisionUtil.isCollidingWithSolid(at(world, 5.4, 64, 0.5)));
        assertFalse(PlayerCollisionUtil.isCollidingWithSolid(at(world, 0.5, 64.5, 0.5)));
        // A box top counts from 0.001 below the feet up to the feet.
        assertTrue(PlayerCollisionUtil.isCollidingWithSolid(at(world, 0.5, 64.0005, 0.5)));
        assertFalse(PlayerCollisionUtil.isCollidingWithSolid(at(world, 0.5, 64.002, 0.5)));
        assertThrows(NullPointerException.class,
                () -> PlayerCollisionUtil.isCollidingWithSolid(new Location(null, 0.5, 64, 0.5)));

        // isStandingOn: air with a block beneath is enough; else the width check decides.
        assertTrue(PlayerCollisionUtil.isStandingOn(at(world, 0.5, 64.002, 0.5), 0.3));
        assertTrue(PlayerCollisionUtil.isStandingOn(at(world, 5.2, 64, 0.5), 0.3));
        assertFalse(PlayerCollisionUtil.isStandingOn(at(world, 5.4, 64, 0.5), 0.3));
        assertFalse(PlayerCollisionUtil.isStandingOn(at(world, 0.5, 66, 0.5), 0.3));
    }

    @Test
    void widthDecidesTheOverhang() {
        assertFalse(PlayerCollisionUtil.isCollidingWithSolidWidth(at(world, 5.4, 64, 0.5), 0.3));
        assertTrue(PlayerCollisionUtil.isCollidingWithSolidWidth(at(world, 5.4, 64, 0.5), 0.5));
        assertFalse(PlayerCollisionUtil.isCollidingWithSolidWidth(at(world, 0.5, 64.5, 0.5), 0.5));
    }

    @Test
    void blockTypePredicateFiltersTheSupport() {
        Location feet = at(world, 0.5, 64, 0.5);
        assertTrue(PlayerCollisionUtil.collidesWithBlockType(feet, block -> block.getType() == Material.STONE));
        assertFalse(PlayerCollisionUtil.collidesWithBlockType(feet, block -> block.getType() == Material.DIRT));
    }

    @Test
    void adjacentBlocksOnWholeAndFractionalHeights() {
        // Nine samples at the centre and +-0.45, floored: the four blocks around the corner (0, 0).
        List<String> below = List.of("0,63,0", "0,63,0", "0,63,-1", "-1,63,0", "-1,63,-1",
                "0,63,0", "0,63,0", "-1,63,0", "0,63,-1");
        assertEquals(below, adjacent(at(world, 0, 64, 0)));
        // A fraction up to 0.5 over a solid sample below takes the lower level...
        assertEquals(below, adjacent(at(world, 0, 64.3, 0)));
        // ...a larger one, or nothing solid below, the level of the location.
        assertEquals(below.stream().map(s -> s.replace(",63,", ",64,")).collect(Collectors.toList()),
                adjacent(at(world, 0, 64.7, 0)));
        assertEquals("20,70,20", adjacent(at(world, 20.5, 70.3, 20.5)).get(0));
        // A whole height always takes the level below.
        assertEquals("20,69,20", adjacent(at(world, 20.5, 70, 20.5)).get(0));
    }

    private static List<String> adjacent(Location loc) {
        return PlayerCollisionUtil.getAdjacentBlocks(loc).stream()
                .map(b -> b.getX() + "," + b.getY() + "," + b.getZ()).collect(Collectors.toList());
    }

    @Test
    void liquidNeedsWaterUnderAllFourCorners() {
        for (int x = 10; x <= 12; x++) {
            for (int z = 10; z <= 12; z++) {
                world.getBlockAt(x, 64, z).setType(Material.WATER);
            }
        }
        assertTrue(PlayerCollisionUtil.isInLiquid(at(world, 11.5, 64.5, 11.5)));
        // Just above the surface: the block below is water, and so are the corners half a block down.
        assertTrue(PlayerCollisionUtil.isInLiquid(at(world, 11.5, 65.2, 11.5)));
        // At the pool's edge two corners reach the dry block beside it.
        assertFalse(PlayerCollisionUtil.isInLiquid(at(world, 12.8, 64.5, 11.5)));
        assertFalse(PlayerCollisionUtil.isInLiquid(at(world, 14.5, 64.5, 11.5)));
    }

    @Test
    void supportedBesideABlockButNotInTheAir() {
        assertFalse(PlayerCollisionUtil.isSupported(at(world, 0.5, 70, 0.5)));
        assertTrue(PlayerCollisionUtil.isSupported(at(world, 0.5, 64, 0.5)));
        // Beside the floor: the block below has a stone neighbour to the west.
        assertTrue(PlayerCollisionUtil.isSupported(at(world, 5.5, 64, 0.5)));
    }
}
