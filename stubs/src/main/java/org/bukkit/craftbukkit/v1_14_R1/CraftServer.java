// Stand-in for CraftBukkit's v1_14_R1 CraftServer: the stand-in server running as this version.
package org.bukkit.craftbukkit.v1_14_R1;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;

public class CraftServer extends StandInServer {
    @Override
    protected StandInWorld newWorld(String name) {
        return new CraftWorld(this, name);
    }

    @Override
    protected StandInPlayer newPlayer(String name, UUID id, Location location) {
        return new CraftPlayer(this, name, id, location);
    }
}
