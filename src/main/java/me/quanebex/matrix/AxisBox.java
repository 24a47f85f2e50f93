package me.quanebex.matrix;

import lombok.Getter;
import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * An axis-aligned box in world coordinates.
 */
@Getter
public class AxisBox {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public AxisBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /**
     * A box standing on base: halfWidth to each side in X and Z, height upwards.
     */
    public AxisBox(Vector base, double halfWidth, double height) {
        this(base.getX() - halfWidth, base.getY(), base.getZ() - halfWidth,
                base.getX() + halfWidth, base.getY() + height, base.getZ() + halfWidth);
    }

    /**
     * The whole block the location lies in.
     */
    public static AxisBox fromLocation(Location location) {
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return new AxisBox(x, y, z, x + 1, y + 1, z + 1);
    }

    public double getX() {
        return (minX + maxX) / 2;
    }

    public double getZ() {
        return (minZ + maxZ) / 2;
    }

    /**
     * Boxes that only touch do not intersect.
     */
    public boolean intersects(AxisBox other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    public boolean intersectsAny(AxisBox[] boxes) {
        for (AxisBox box : boxes) {
            if (intersects(box)) {
                return true;
            }
        }
        return false;
    }
}
