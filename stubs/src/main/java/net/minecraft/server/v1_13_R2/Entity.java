// Stand-in for the v1_13_R2 server's Entity: the server side of a Bukkit entity.
package net.minecraft.server.v1_13_R2;

import org.bukkit.Location;

public class Entity {
    public boolean onGround;
    private final org.bukkit.entity.Entity bukkit;

    Entity(org.bukkit.entity.Entity bukkit) {
        this.bukkit = bukkit;
    }

    /** Width across x and z centred on the position, height up from it. */
    public AxisAlignedBB getBoundingBox() {
        Location l = bukkit.getLocation();
        double w = bukkit.getWidth() / 2;
        return new AxisAlignedBB(l.getX() - w, l.getY(), l.getZ() - w,
                l.getX() + w, l.getY() + bukkit.getHeight(), l.getZ() + w);
    }
}
