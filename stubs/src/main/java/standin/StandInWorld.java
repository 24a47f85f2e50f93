// Stand-in server's world: block types stored by position, chunks loaded unless unloaded.
package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Stores non-air block types by packed coordinates and records which chunks are unloaded.
 */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<Long, Material> types = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    protected StandInBlock newBlock(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    protected StandInChunk newChunk(int cx, int cz) {
        return new StandInChunk(this, cx, cz);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    Material getType(int x, int y, int z) {
        return types.getOrDefault(key(x, y, z), Material.AIR);
    }

    void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            types.remove(key(x, y, z));
        } else {
            types.put(key(x, y, z), type);
        }
    }

    public StandInServer getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return newBlock(x, y, z);
    }

    @Override
    public StandInBlock getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        return newChunk(x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        // Chunks count as loaded until unloadChunk marks them, unlike Bukkit, where a never-loaded
        // chunk reports false.
        return !unloadedChunks.contains(key(x, 0, z));
    }

    @Override
    public void loadChunk(int x, int z) {
        unloadedChunks.remove(key(x, 0, z));
    }

    @Override
    public boolean unloadChunk(int x, int z) {
        unloadedChunks.add(key(x, 0, z));
        // Always reports success here, whereas Bukkit can return false.
        return true;
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
