// Stand-in for the Bukkit API's org.bukkit.entity.Entity: anything that moves in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    String getName();

    /**
     * A copy: changing it does not move the entity.
     */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    double getWidth();

    double getHeight();
}
