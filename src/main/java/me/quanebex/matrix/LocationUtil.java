/*
 * Copies a location through clone, so editing the copy leaves the source alone.
 */
package me.quanebex.matrix;

import org.bukkit.Location;

public class LocationUtil {
    public static Location copy(Location location) {
        return location.clone();
    }
}
