/*
 * Finds the Bukkit block a location lies in, via Location.getBlock.
 */
package me.quanebex.matrix;

import org.bukkit.Location;
import org.bukkit.block.Block;

public class BlockRef {
    public static Block fromLocation(Location location) {
        return location.getBlock();
    }
}
