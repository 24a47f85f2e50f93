// Stand-in for CraftBukkit's v1_16_R3 CraftChunk: a chunk with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R3;

import net.minecraft.server.v1_16_R3.Chunk;
import standin.StandInChunk;

public class CraftChunk extends StandInChunk {
    private final Chunk handle;

    public CraftChunk(CraftWorld world, int cx, int cz) {
        super(world, cx, cz);
        handle = new Chunk(world.getHandle());
    }

    public Chunk getHandle() {
        return handle;
    }
}
