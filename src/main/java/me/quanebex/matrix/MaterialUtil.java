/*
 * Thin wrappers over Bukkit's tests: whether a block is passable, and whether a material is air or
 * solid.
 */
package me.quanebex.matrix;

import org.bukkit.Material;
import org.bukkit.block.Block;

public class MaterialUtil {
    public static boolean isPassable(Block block) {
        return block.isPassable();
    }

    public static boolean isAir(Material material) {
        return material.isAir();
    }

    public static boolean isSolid(Material material) {
        return material.isSolid();
    }
}
