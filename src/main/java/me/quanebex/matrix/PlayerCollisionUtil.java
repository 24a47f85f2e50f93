/*
 * Answers questions about the blocks around a player location: whether it stands on something,
 * collides with block shapes just under the player box, sits in liquid, is next to any non-air
 * block, and which blocks lie under its footprint. The three collision methods share one scan:
 * build a player box and a taller search box, visit every block coordinate around the search box,
 * skip passable blocks, and accept a collision box only when its top lies in a thin band at or
 * just below the player box's bottom. OFFSETS and EDGE_OFFSET are static state shared by
 * getAdjacentBlocks and isInLiquid. EDGE_OFFSET is declared before the static block, so it already
 * holds 0.45 when OFFSETS is built.
 */
package me.quanebex.matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.quanebex.matrix.utils.minecraft.BlockUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.util.NumberConversions;
import org.bukkit.util.Vector;

public class PlayerCollisionUtil {

    /**
     * The cheap material check runs first; only when it fails is the box scan done with the
     * caller's width.
     */
    public static boolean isStandingOn(Location loc, double width) {
        // Air at the location but something below it counts as standing
        if (BlockUtil.getType(loc) == Material.AIR
                && BlockUtil.getType(loc.clone().add(0, -1, 0)) != Material.AIR) {
            return true;
        }
        return isCollidingWithSolidWidth(loc, width);
    }

    /**
     * Returns true at the first qualifying box whose block above passes one of the checks below; a
     * box that passes none is skipped and the scan goes on.
     */
    public static boolean isCollidingWithSolid(Location loc) {
        var world = loc.getWorld();
        // Throws NullPointerException before any scanning if the location has no world.
        Objects.requireNonNull(world);
        var playerBox = new AxisBox(loc.toVector(), 0.3F, 1.5);
        var searchBox = new AxisBox(loc.toVector().add(new Vector(0, -1, 0)), 0.3F, 1.4F * 2);

        // The int cast truncates toward zero and each axis is padded by one block; for a search
        // box with minX 10.2 and maxX 10.8 the loop visits x 9 through 11.
        for (var x = (int) searchBox.getMinX() - 1; x <= (int) searchBox.getMaxX() + 1; x++) {
            for (int y = (int) searchBox.getMinY() - 1; y <= (int) searchBox.getMaxY() + 1; y++) {
                for (int z = (int) searchBox.getMinZ() - 1; z <= (int) searchBox.getMaxZ() + 1; z++) {

                    var block = BlockUtil.getBlockAt(world, x, y, z);

                    // Skip blocks without collision
                    if (MaterialUtil.isPassable(block)) {
                        continue;
                    }

                    // Test for b-box intersection
                    for (var bBox : BlockBoxUtil.getBoxes(block, ShapeMode.SHAPES)) {
                        // Boxes that already intersect the player box are ignored, so only shapes
                        // outside it can count as ground.
                        if (bBox.intersects(playerBox)) {
                            continue;
                        }

                        // Only boxes inside the search area
                        if (!bBox.intersects(searchBox)) {
                            continue;
                        }

                        // Box top must lie within 0.001 below the player's feet
                        if (bBox.getMaxY() > playerBox.getMinY()) {
                            continue;
                        }

                        // With a player box bottom of 64.0, a box top of 64.0 or 63.9995 passes,
                        // while a top of 63.5 or 64.2 is rejected.
                        if (bBox.getMaxY() < playerBox.getMinY() - 0.001) {
                            continue;
                        }

                        // Shapes of the block above
                        var relative = block.getRelative(BlockFace.UP);
                        var boxAboves = BlockBoxUtil.getBoxes(relative, ShapeMode.SHAPES);

                        // No shapes above the block means nothing sits on top of it.
                        if (boxAboves.length == 0) {
                            return true;
                        }

                        if (playerBox.intersectsAny(boxAboves)) {
                            return true;
                        }

                        // Zero shapes was handled above, so this returns true whenever the block
                        // above has more than one shape.
                        if (boxAboves.length != 1) {
                            return boxAboves.length > 1;
                        }

                        var boxAbove = boxAboves[0];

                        // With exactly one shape above, an X or Z value lower than the ground
                        // box's counts as enough room.
                        if (boxAbove.getX() < bBox.getX()) {
                            return true;
                        }

                        if (boxAbove.getZ() < bBox.getZ()) {
                            return true;
                        }

                        if (boxAboves.length != 1) {
                            return boxAboves.length > 1;
                        }

                        // A gap of at least 1.5 between the ground box's top and the upper shape's
                        // bottom also counts; otherwise the next box is tried.
                        if (boxAbove.getMinY() - bBox.getMaxY() >= 1.5) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always returns nine blocks, one per entry of OFFSETS, and the same block can appear more
     * than once: at x 10.5 the offsets give 10.05, 10.5 and 10.95, all in block 10.
     */
    public static List<Block> getAdjacentBlocks(Location loc) {
        var blocks = new ArrayList<Block>();

        double y = loc.getY();
        loc.getWorld();
        // A whole-number Y such as 64.0 means the location is at the top face of the block below,
        // so that layer is sampled.
        if (y % 1 == 0) {
            var block = loc.clone().add(0, -1, 0);

            for (var offset : OFFSETS) {
                blocks.add(getBlockAtOffset(block, offset));
            }

            return blocks;
        } else {
            var loc2 = loc.clone();
            var topBlock = loc2.clone().add(0, -1, 0);

            boolean gotAny = false;
            // For a fractional Y, the layer below is chosen only if the location is in the lower
            // half of its block, the block at it is air, and at least one of the nine points one
            // block down is solid; at 64.3 over air, a solid block at 63 under any corner selects
            // layer 63.
            if (loc2.getY() - loc2.getBlockY() <= 0.5 && MaterialUtil.isAir(loc2.getBlock().getType())) {
                for (var offset : OFFSETS) {
                    var block = getBlockAtOffset(topBlock, offset);

                    if (MaterialUtil.isSolid(block.getType()))
                        gotAny = true;
                }
            }

            // Without such support the nine points are taken at the location's own height.
            for (var offset : OFFSETS) {
                if (!gotAny) {
                    blocks.add(getBlockAtOffset(loc2, offset));
                } else {
                    blocks.add(getBlockAtOffset(topBlock, offset));
                }
            }

            return blocks;
        }
    }

    /**
     * Nine horizontal sample points: the center, four diagonal corners and four edge midpoints,
     * each 0.45 from the center on an axis; filled by the static block.
     */
    private static Vector[] OFFSETS;
    /**
     * Also used directly by isInLiquid for its corner samples.
     */
    private static double EDGE_OFFSET = 0.45;

    /**
     * Flooring rounds toward negative infinity, so -0.2 maps to block -1; the location's world is
     * dereferenced without a null check.
     */
    public static Block getBlockAtOffset(Location loc, Vector offset) {
        int blockX = floorToInt(loc.getX() + offset.getX());
        int blockY = floorToInt(loc.getY() + offset.getY());
        int blockZ = floorToInt(loc.getZ() + offset.getZ());
        return loc.getWorld().getBlockAt(blockX, blockY, blockZ);
    }

    public static int floorToInt(double num) {
        return NumberConversions.floor(num);
    }

    /**
     * True only when the block at or below the location is liquid and all four corner points half
     * a block down are liquid too.
     */
    public static boolean isInLiquid(Location loc) {
        var ref = loc.getBlock();

        var bellow = ref.getRelative(BlockFace.DOWN);

        // The Y shift -1.5 + 1 equals -0.5, so at Y 64.2 the corner samples fall at 63.7, inside
        // block 63.
        return (ref.isLiquid()
                || bellow.isLiquid())
                && loc.clone().add(EDGE_OFFSET, -1.5 + 1, EDGE_OFFSET).getBlock().isLiquid()
                && loc.clone().add(EDGE_OFFSET, -1.5 + 1, -EDGE_OFFSET).getBlock().isLiquid()
                && loc.clone().add(-EDGE_OFFSET, -1.5 + 1, EDGE_OFFSET).getBlock().isLiquid()
                && loc.clone().add(-EDGE_OFFSET, -1.5 + 1, -EDGE_OFFSET).getBlock().isLiquid();
    }

    static {
        // Order matters only for getAdjacentBlocks, whose list follows this order with the center
        // first.
        OFFSETS = new Vector[]{
                new Vector(0, 0, 0),
                new Vector(EDGE_OFFSET, 0, EDGE_OFFSET),
                new Vector(EDGE_OFFSET, 0, -EDGE_OFFSET),
                new Vector(-EDGE_OFFSET, 0, EDGE_OFFSET),
                new Vector(-EDGE_OFFSET, 0, -EDGE_OFFSET),
                new Vector(EDGE_OFFSET, 0, 0),
                new Vector(0, 0, EDGE_OFFSET),
                new Vector(-EDGE_OFFSET, 0, 0),
                new Vector(0, 0, -EDGE_OFFSET)
        };
    }

    /**
     * Same scan and acceptance rules as isCollidingWithSolid, except that the ground boxes come
     * from BlockBoxUtil with the caller's predicate.
     */
    public static boolean collidesWithBlockType(Location loc, BlockPredicate predicate) {
        var world = loc.getWorld();
        Objects.requireNonNull(world);

        var playerBox = new AxisBox(loc.toVector(), 0.3F, 1.5);
        var searchBox = new AxisBox(loc.toVector().add(new Vector(0, -1, 0)), 0.3F, 1.4F * 2);

        for (int x = (int) searchBox.getMinX() - 1; x <= (int) searchBox.getMaxX() + 1; x++) {
            for (int y = (int) searchBox.getMinY() - 1; y <= (int) searchBox.getMaxY() + 1; y++) {
                for (int z = (int) searchBox.getMinZ() - 1; z <= (int) searchBox.getMaxZ() + 1; z++) {

                    var block = BlockUtil.getBlockAt(world, x, y, z);

                    // Skip blocks without collision
                    if (MaterialUtil.isPassable(block)) {
                        continue;
                    }

                    // Test for b-box intersection
                    for (var bBox : BlockBoxUtil.getBoxes(block, ShapeMode.SHAPES, predicate)) {
                        if (bBox.intersects(playerBox)) {
                            continue;
                        }

                        // Only boxes inside the search area
                        if (!bBox.intersects(searchBox)) {
                            continue;
                        }

                        // Box top must lie within 0.001 below the player's feet
                        if (bBox.getMaxY() > playerBox.getMinY()) {
                            continue;
                        }

                        if (bBox.getMaxY() < playerBox.getMinY() - 0.001) {
                            continue;
                        }

                        // Shapes of the block above
                        var boxAboves = BlockBoxUtil.getBoxes(block.getRelative(BlockFace.UP), ShapeMode.SHAPES);

                        if (boxAboves.length == 0) {
                            return true;
                        }

                        if (playerBox.intersectsAny(boxAboves)) {
                            return true;
                        }

                        if (boxAboves.length != 1) {
                            return boxAboves.length > 1;
                        }

                        var boxAbove = boxAboves[0];

                        if (boxAbove.getX() < bBox.getX()) {
                            return true;
                        }

                        if (boxAbove.getZ() < bBox.getZ()) {
                            return true;
                        }

                        if (boxAboves.length != 1) {
                            return boxAboves.length > 1;
                        }

                        if (boxAbove.getMinY() - bBox.getMaxY() >= 1.5) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Only air counts as empty here; anything else at, below, or beside either of those two blocks
     * counts as support.
     */
    public static boolean isSupported(Location location) {
        var block = BlockRef.fromLocation(location);

        if (!MaterialUtil.isAir(block.getType())) {
            return true;
        }

        var blockBelow = block.getRelative(BlockFace.DOWN);

        if (!MaterialUtil.isAir(blockBelow.getType())) {
            return true;
        }

        // Each face in BlockUtil.relatives is checked on both the location's block and the block
        // below it.
        for (var face : BlockUtil.relatives) {
            if (!MaterialUtil.isAir(block.getRelative(face).getType())) {
                return true;
            }
            if (!MaterialUtil.isAir(blockBelow.getRelative(face).getType())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other two scans this one ignores the block above and returns true as soon as any
     * box top lies in the band under the player box.
     */
    public static boolean isCollidingWithSolidWidth(Location loc, double width) {
        var world = loc.getWorld();
        Objects.requireNonNull(world);
        var playerBox = new AxisBox(loc.toVector(), width, 1.5);
        var searchBox = new AxisBox(loc.toVector().add(new Vector(0, -1, 0)), width, 1.4F * 2);

        var foundIntersection = false;

        // The upper bounds compare against the double without truncation; for maxX 10.7 the loop
        // still stops at x 11.
        for (var x = (int) searchBox.getMinX() - 1; x <= searchBox.getMaxX() + 1; x++) {
            for (int y = (int) searchBox.getMinY() - 1; y <= searchBox.getMaxY() + 1; y++) {
                for (int z = (int) searchBox.getMinZ() - 1; z <= searchBox.getMaxZ() + 1; z++) {

                    var block = BlockUtil.getBlockAt(world, x, y, z);

                    // Skip blocks without collision
                    if (MaterialUtil.isPassable(block)) {
                        continue;
                    }

                    // Test for b-box intersection
                    for (var collisionBox : BlockBoxUtil.getBoxes(block, ShapeMode.SHAPES)) {
                        if (collisionBox.intersects(playerBox)) {
                            continue;
                        }

                        // Only boxes inside the search area
                        if (!collisionBox.intersects(searchBox)) {
                            continue;
                        }

                        // Box top must lie within 0.001 below the player's feet
                        if (collisionBox.getMaxY() > playerBox.getMinY()) {
                            continue;
                        }

                        if (collisionBox.getMaxY() < playerBox.getMinY() - 0.001) {
                            continue;
                        }

                        // The break only leaves the box loop; later coordinates are still visited
                        // but nothing clears the flag.
                        foundIntersection = true;
                        break;
                    }
                }
            }
        }
        return foundIntersection;
    }

}
