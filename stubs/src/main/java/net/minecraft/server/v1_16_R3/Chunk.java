// Stand-in for the v1_16_R3 server's Chunk: block states read through the world the chunk belongs to.
package net.minecraft.server.v1_16_R3;

public class Chunk {
    private final World world;

    public Chunk(World world) {
        this.world = world;
    }

    public IBlockData getType(BlockPosition pos) {
        return world.getType(pos);
    }
}
