package me.quanebex.matrix;

import static me.quanebex.matrix.TestServer.at;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import me.quanebex.matrix.nms.NMSVisitor;
import me.quanebex.matrix.nms.versions.v1_13_r1.NMS_V1_13_R1;
import me.quanebex.matrix.nms.versions.v1_13_r2.NMS_V1_13_R2;
import me.quanebex.matrix.nms.versions.v1_16_r1.NMS_V1_16_R1;
import me.quanebex.matrix.nms.versions.v1_16_r2.NMS_V1_16_R2;
import me.quanebex.matrix.nms.versions.v1_16_r3.NMS_V1_16_R3;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import standin.StandInPlayer;
import standin.StandInServer;

class NmsAdaptersTest {
    /**
     * Flattens a box into min X, Y, Z then max X, Y, Z, so boxes can be compared with
     * assertArrayEquals.
     */
    private static double[] box(AxisBox b) {
        return new double[]{b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()};
    }

    /**
     * Expects the unit cube whose low corner is the block position, e.g. (3, 63, -2) gives {3, 63,
     * -2, 4, 64, -1}.
     */
    private static void assertCube(int x, int y, int z, AxisBox b) {
        assertArrayEquals(new double[]{x, y, z, x + 1, y + 1, z + 1}, box(b));
    }

    /**
     * Each run starts a fresh server through TestServer.start, which enables the plug-in, so
     * getNms() returns the adapter picked for that version.
     */
    @ParameterizedTest
    @ValueSource(strings = {"v1_13_R1", "v1_13_R2", "v1_14_R1", "v1_15_R1", "v1_16_R1", "v1_16_R2", "v1_16_R3"})
    void pickedAdapterAnswersFromTheServer(String version) {
        StandInServer server = TestServer.start(version);
        World world = TestServer.floor(server);
        NMSVisitor nms = Matrix.getInstance().getNms();
        // The class name is built from the version, e.g. "v1_16_R3" gives
        // me.quanebex.matrix.nms.versions.v1_16_r3.NMS_V1_16_R3.
        assertEquals("me.quanebex.matrix.nms.versions." + version.toLowerCase() + ".NMS_" + version.toUpperCase(),
                nms.getClass().getName());
        boolean v13r1 = version.equals("v1_13_R1");
        boolean v16 = version.startsWith("v1_16");
        // The stone is part of the floor at y 63, and the air block sits right on top of it.
        Block stone = world.getBlockAt(3, 63, -2);
        Block air = world.getBlockAt(3, 64, -2);
        StandInPlayer player = server.join("Steve", at(world, 0.5, 64, 0.5));

        // At the guards' starting values a damage read leaves the boxes filled.
        assertEquals(1f / 1.5f / 100, nms.getBlockDamage(player, stone), 1e-7);
        AxisBox[] stoneBoxes = nms.getBlockBoxes(stone, ShapeMode.SHAPES);
        assertEquals(1, stoneBoxes.length);
        assertCube(3, 63, -2, stoneBoxes[0]);
        AxisBox[] airBoxes = nms.getBlockBoxes(air, ShapeMode.SHAPES);
        // Only v1_13_R1 gives air a box, a full cube at its location; the other versions give
        // none.
        assertEquals(v13r1 ? 1 : 0, airBoxes.length);
        if (v13r1) {
            assertCube(3, 64, -2, airBoxes[0]);
        }
        assertCube(3, 63, -2, nms.getBlockBox(stone));
        if (v13r1) {
            assertCube(3, 64, -2, nms.getBlockBox(air));
        } else {
            // Without a shape, the other versions return a box of zero size at the block's low
            // corner.
            assertArrayEquals(new double[]{3, 64, -2, 3, 64, -2}, box(nms.getBlockBox(air)));
        }
        // Entity box expected 0.6 wide, centred on x and z 0.5 (0.2 to 0.8), and 1.8 tall from the
        // feet at 64; the delta absorbs floating error.
        assertArrayEquals(new double[]{0.2, 64, 0.2, 0.8, 65.8, 0.8}, box(nms.getEntityBox(player)), 1e-9);

        // Both values are set and read back, so an adapter that always gave the same answer would
        // fail.
        nms.setOnGround(player, true);
        assertTrue(nms.isOnGround(player));
        nms.setOnGround(player, false);
        assertFalse(nms.isOnGround(player));

        // Chunk (5, -5) is unloaded on purpose; chunk (0, 0) holds the player and must read as
        // loaded.
        world.unloadChunk(5, -5);
        assertTrue(nms.isChunkLoaded(world, 0, 0));
        assertFalse(nms.isChunkLoaded(world, 5, -5));

        assertTrue(nms.hasUseAnimation(new ItemStack(Material.BREAD)));
        assertFalse(nms.hasUseAnimation(new ItemStack(Material.STONE)));
        // Bread has a use time of 32 ticks and stone none, matching the animation answers above.
        assertEquals(32, nms.getItemUseDuration(new ItemStack(Material.BREAD)));
        assertEquals(0, nms.getItemUseDuration(new ItemStack(Material.STONE)));

        // Bread goes into the main hand before startUsingItem, so there is an active item for
        // clearActiveItem to drop.
        player.getInventory().setItemInMainHand(new ItemStack(Material.BREAD));
        player.startUsingItem();
        assertTrue(nms.isHandRaised(player));
        nms.clearActiveItem(player);
        assertFalse(nms.isHandRaised(player));

        // Speed is set through the attribute's base value and must come back as exactly 0.25f.
        player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.25);
        assertEquals(0.25f, nms.getMovementSpeed(player));
        // Only the v1_16 adapters read friction and attack cooldown, while only the older ones
        // read hardness; the other calls must throw.
        if (v16) {
            Block ice = world.getBlockAt(4, 70, 4);
            ice.setType(Material.ICE);
            assertEquals(0.98f, nms.getBlockFriction(ice));
            // Right after joining, cooldown progress is expected at 0.1, and after ten server
            // ticks at 1.
            assertEquals(0.1f, nms.getAttackCooldownProgress(player), 1e-6);
            server.tick(10);
            assertEquals(1f, nms.getAttackCooldownProgress(player));
            ice.setType(Material.AIR);
            assertUnsupported("getBlockHardness", version, () -> nms.getBlockHardness(stone));
        } else {
            assertEquals(1.5f, nms.getBlockHardness(stone));
            assertUnsupported("getBlockFriction", version, () -> nms.getBlockFriction(stone));
            assertUnsupported("getAttackCooldownProgress", version, () -> nms.getAttackCooldownProgress(player));
        }

        // At the floor's top the player's box touches stone; three blocks higher it touches
        // nothing.
        assertTrue(PlayerCollisionUtil.isCollidingWithSolid(at(world, 0.5, 64, 0.5)));
        assertFalse(PlayerCollisionUtil.isCollidingWithSolid(at(world, 0.5, 67, 0.5)));
    }

    /**
     * Expects the message form "getBlockHardness is not available on NMS_V1_16_R1", with the
     * version upper-cased.
     */
    private static void assertUnsupported(String operation, String version, Runnable call) {
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, call::run);
        assertEquals(operation + " is not available on NMS_" + version.toUpperCase(), e.getMessage());
    }

    /**
     * OUTLINE reads the outline, every other mode the collision shape; a torch has only the former.
     * On v1_13_R1 the empty collision shape gives the location box while the guard is set.
     */
    @ParameterizedTest
    @ValueSource(strings = {"v1_13_R1", "v1_13_R2", "v1_14_R1", "v1_15_R1", "v1_16_R1", "v1_16_R2", "v1_16_R3"})
    void outlineAndCollisionModes(String version) {
        // A bare world with no floor, so the torch is the only block with a shape.
        World world = TestServer.start(version).addWorld("world");
        NMSVisitor nms = Matrix.getInstance().getNms();
        Block torch = world.getBlockAt(10, 64, -3);
        torch.setType(Material.TORCH);
        AxisBox[] outline = nms.getBlockBoxes(torch, ShapeMode.OUTLINE);
        assertEquals(1, outline.length);
        assertCube(10, 64, -3, outline[0]);
        AxisBox[] shapes = nms.getBlockBoxes(torch, ShapeMode.SHAPES);
        if (version.equals("v1_13_R1")) {
            assertEquals(1, shapes.length);
            assertCube(10, 64, -3, shapes[0]);
        } else {
            assertEquals(0, shapes.length);
        }
    }

    /**
     * Without a guard, v1_13_R1 has no location fallback, and its boxes array keeps its slots null.
     */
    @Test
    void v1_13_R1WithoutGuard() {
        World world = TestServer.start("v1_13_R1").addWorld("world");
        NMSVisitor nms = Matrix.getInstance().getNms();
        Block torch = world.getBlockAt(10, 64, -3);
        torch.setType(Material.TORCH);
        // The guard is static, so it is saved here and put back in finally; otherwise the null
        // would carry into later tests.
        int[] guard = NMS_V1_13_R1.getGuard();
        NMS_V1_13_R1.setGuard(null);
        try {
            // new AxisBox[1] is an array with one null slot: OUTLINE still returns one slot but
            // leaves it unfilled.
            assertArrayEquals(new AxisBox[1], nms.getBlockBoxes(torch, ShapeMode.OUTLINE));
            assertEquals(0, nms.getBlockBoxes(torch, ShapeMode.SHAPES).length);
        } finally {
            NMS_V1_13_R1.setGuard(guard);
        }
    }

    /**
     * With Check's state null, a block damage read (and on v1_13_R1 a block box read) switches the
     * version's guard: v1_13_R1 to a four-slot guard and v1_16_R2 to a three-slot cache, which keep
     * the boxes filled; v1_13_R2 flips its flag, v1_16_R1 and v1_16_R3 set their cache, and their
     * boxes then come back with null slots. While the state is set nothing switches.
     */
    @ParameterizedTest
    @CsvSource({"v1_13_R1, true", "v1_13_R2, false", "v1_16_R1, false", "v1_16_R2, true", "v1_16_R3, false"})
    void guardsSwitchOnlyWithoutCheckState(String version, boolean filled) {
        StandInServer server = TestServer.start(version);
        World world = TestServer.floor(server);
        NMSVisitor nms = Matrix.getInstance().getNms();
        StandInPlayer player = server.join("Alex", at(world, 0.5, 64, 0.5));
        Block stone = world.getBlockAt(3, 63, -2);
        // Takes a snapshot of Check's state and of the static state of all five adapters before
        // anything changes.
        String state = Check.getState();
        int[] guard = NMS_V1_13_R1.getGuard();
        boolean initialized = NMS_V1_13_R2.isInitialized();
        Check[] cache1 = NMS_V1_16_R1.getCache();
        int[] cache2 = NMS_V1_16_R2.getCache();
        Check[] cache3 = NMS_V1_16_R3.getCache();
        try {
            // List.equals compares arrays by identity, so the check below proves the very same
            // guard and cache objects are still in place.
            Object before = Arrays.asList(guard, initialized, cache1, cache2, cache3);
            nms.getBlockDamage(player, stone);
            nms.getBlockBox(stone);
            assertEquals(before, Arrays.asList(NMS_V1_13_R1.getGuard(), NMS_V1_13_R2.isInitialized(),
                    NMS_V1_16_R1.getCache(), NMS_V1_16_R2.getCache(), NMS_V1_16_R3.getCache()));

            // Only with the state cleared may the next reads switch the running version's guard.
            Check.setState(null);
            nms.getBlockDamage(player, stone);
            nms.getBlockBox(stone);
            // Only the running version's field is checked; for example, v1_16_R1's cache must now
            // have five slots.
            switch (version) {
                case "v1_13_R1" -> assertEquals(4, NMS_V1_13_R1.getGuard().length);
                case "v1_13_R2" -> assertEquals(!initialized, NMS_V1_13_R2.isInitialized());
                case "v1_16_R1" -> assertEquals(5, NMS_V1_16_R1.getCache().length);
                case "v1_16_R2" -> assertEquals(3, NMS_V1_16_R2.getCache().length);
                default -> assertEquals(4, NMS_V1_16_R3.getCache().length);
            }
            AxisBox[] boxes = nms.getBlockBoxes(stone, ShapeMode.SHAPES);
            assertEquals(1, boxes.length);
            // The CSV column tells whether this version's boxes stay filled or come back with a
            // null slot.
            if (filled) {
                assertCube(3, 63, -2, boxes[0]);
            } else {
                assertNull(boxes[0]);
            }
        } finally {
            // Everything is restored whatever the version, because the next parameter starts from
            // these static values.
            Check.setState(state);
            NMS_V1_13_R1.setGuard(guard);
            NMS_V1_13_R2.setInitialized(initialized);
            NMS_V1_16_R1.setCache(cache1);
            NMS_V1_16_R2.setCache(cache2);
            NMS_V1_16_R3.setCache(cache3);
        }
    }
}
