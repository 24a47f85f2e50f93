// Stand-in for CraftBukkit's v1_13_R2 CraftBlock: a block that reads its server-side state.
package org.bukkit.craftbukkit.v1_13_R2.block;

import net.minecraft.server.v1_13_R2.BlockPosition;
import net.minecraft.server.v1_13_R2.IBlockData;
import org.bukkit.craftbukkit.v1_13_R2.CraftWorld;
import standin.StandInBlock;

public class CraftBlock extends StandInBlock {
    private final CraftWorld world;

    public CraftBlock(CraftWorld world, int x, int y, int z) {
        super(world, x, y, z);
        this.world = world;
    }

    /** The state of the block's current type. */
    public IBlockData getNMS() {
        return world.getHandle().getType(new BlockPosition(getX(), getY(), getZ()));
    }
}
