package me.quanebex.matrix;

import org.bukkit.block.Block;

/**
 * A test of a block, e.g. of its type.
 */
@FunctionalInterface
public interface BlockPredicate {
    boolean test(Block block);
}
