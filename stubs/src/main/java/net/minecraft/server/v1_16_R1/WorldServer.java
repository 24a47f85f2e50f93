// Stand-in for the v1_16_R1 server's WorldServer: a loaded world.
package net.minecraft.server.v1_16_R1;

public class WorldServer extends World {
    public WorldServer(org.bukkit.World world) {
        super(world);
    }
}
