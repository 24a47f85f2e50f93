// Stand-in for the Bukkit API's org.bukkit.util.NumberConversions: number helpers.
package org.bukkit.util;

public final class NumberConversions {
    private NumberConversions() {
    }

    /**
     * The greatest int not above num: -0.5 gives -1.
     */
    public static int floor(double num) {
        int i = (int) num;
        return i > num ? i - 1 : i;
    }
}
