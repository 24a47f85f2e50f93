// Stand-in for the Bukkit API's org.bukkit.World: a world of blocks in chunks.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    void loadChunk(int x, int z);

    boolean unloadChunk(int x, int z);
}
