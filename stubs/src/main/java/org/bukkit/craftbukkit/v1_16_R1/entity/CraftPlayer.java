// Stand-in for CraftBukkit's v1_16_R1 CraftPlayer: a player with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R1.entity;

import java.util.UUID;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import org.bukkit.Location;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Makes its own handle; real CraftPlayer receives an existing one.
 */
public class CraftPlayer extends StandInPlayer implements CraftLivingEntity {
    private final EntityPlayer handle = new EntityPlayer(this);

    public CraftPlayer(StandInServer server, String name, UUID id, Location location) {
        super(server, name, id, location);
    }

    @Override
    public EntityPlayer getHandle() {
        return handle;
    }
}
