package me.quanebex.matrix;

import org.bukkit.block.Block;

/**
 * A block's boxes in world coordinates, read through the running version's NMS adapter.
 */
public class BlockBoxUtil {
    public static AxisBox[] getBoxes(Block block, ShapeMode shapeMode) {
        return Matrix.getInstance().getNms().getBlockBoxes(block, shapeMode);
    }

    /**
     * A block the predicate refuses has no boxes.
     */
    public static AxisBox[] getBoxes(Block block, ShapeMode shapeMode, BlockPredicate predicate) {
        return predicate.test(block) ? getBoxes(block, shapeMode) : new AxisBox[0];
    }
}
