// Stand-in for the v1_14_R1 server's ChunkProviderServer: tells which chunks of a world are loaded.
package net.minecraft.server.v1_14_R1;

public class ChunkProviderServer {
    private final org.bukkit.World world;

    ChunkProviderServer(org.bukkit.World world) {
        this.world = world;
    }

    public boolean isLoaded(int cx, int cz) {
        return world.isChunkLoaded(cx, cz);
    }
}
