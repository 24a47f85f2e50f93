/*
 * Static helpers for block lookups: the four horizontal faces in clockwise order from north, the
 * material at a location, and the block at integer coordinates.
 */
package me.quanebex.matrix.utils.minecraft;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockUtil {
    /**
     * The four horizontal neighbours.
     */
    public static final BlockFace[] relatives = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    public static Material getType(Location location) {
        return location.getBlock().getType();
    }

    public static Block getBlockAt(World world, int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }
}
