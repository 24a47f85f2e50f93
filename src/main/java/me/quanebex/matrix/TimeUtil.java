/*
 * Gives the wall-clock time in milliseconds since the epoch.
 */
package me.quanebex.matrix;

public class TimeUtil {
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
