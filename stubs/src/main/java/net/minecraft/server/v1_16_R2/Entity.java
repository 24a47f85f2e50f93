// Stand-in for the v1_16_R2 server's Entity: the server side of a Bukkit entity.
package net.minecraft.server.v1_16_R2;

import org.bukkit.Location;

public class Entity {
    private final org.bukkit.entity.Entity bukkit;
    private boolean onGround;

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

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }
}
