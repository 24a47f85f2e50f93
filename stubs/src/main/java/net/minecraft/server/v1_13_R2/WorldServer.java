// Stand-in for the v1_13_R2 server's WorldServer: a loaded world with its chunk provider.
package net.minecraft.server.v1_13_R2;

public class WorldServer extends World {
    private final ChunkProviderServer chunks = new ChunkProviderServer(world);

    public WorldServer(org.bukkit.World world) {
        super(world);
    }

    public ChunkProviderServer getChunkProvider() {
        return chunks;
    }
}
