// Stand-in server's chunk: a chunk position of a world.
package standin;

import java.util.Objects;
import org.bukkit.Chunk;

public class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    public StandInChunk(StandInWorld world, int cx, int cz) {
        this.world = world;
        this.x = cx;
        this.z = cz;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, z);
    }
}
