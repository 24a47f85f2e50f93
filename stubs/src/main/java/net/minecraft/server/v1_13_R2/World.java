// Stand-in for the v1_13_R2 server's World: block states read from the Bukkit world it serves.
package net.minecraft.server.v1_13_R2;

public class World {
    final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    public IBlockData getType(BlockPosition pos) {
        return Block.of(world.getBlockAt(pos.x, pos.y, pos.z).getType()).data;
    }
}
