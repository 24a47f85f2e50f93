// Stand-in for the v1_14_R1 server's IBlockData: the state of a block, here one per block type.
package net.minecraft.server.v1_14_R1;

import standin.BlockRules;

public class IBlockData {
    private final Block block;

    IBlockData(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public VoxelShape getShape(World world, BlockPosition pos) {
        return BlockRules.hasOutline(block.type) ? VoxelShape.CUBE : VoxelShape.EMPTY;
    }

    public VoxelShape getCollisionShape(World world, BlockPosition pos) {
        return block.type.isSolid() ? VoxelShape.CUBE : VoxelShape.EMPTY;
    }

    public float getDamage(EntityHuman human, World world, BlockPosition pos) {
        return BlockRules.damage(block.type);
    }
}
