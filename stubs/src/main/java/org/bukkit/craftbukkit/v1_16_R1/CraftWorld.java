// Stand-in for CraftBukkit's v1_16_R1 CraftWorld: a world with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R1;

import net.minecraft.server.v1_16_R1.WorldServer;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftBlock;
import standin.StandInBlock;
import standin.StandInServer;
import standin.StandInWorld;

/**
 * Makes its own handle; real CraftWorld receives an existing one.
 */
public class CraftWorld extends StandInWorld {
    private final WorldServer handle = new WorldServer(this);

    public CraftWorld(StandInServer server, String name) {
        super(server, name);
    }

    public WorldServer getHandle() {
        return handle;
    }

    @Override
    protected StandInBlock newBlock(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }
}
