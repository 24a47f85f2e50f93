// Stand-in for the v1_16_R3 server's World: block states read from the Bukkit world it serves.
package net.minecraft.server.v1_16_R3;

public class World {
    final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    public IBlockData getType(BlockPosition pos) {
        return Block.of(world.getBlockAt(pos.x, pos.y, pos.z).getType()).data;
    }
}
