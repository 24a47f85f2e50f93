/*
 * Checks PistonTracker's nearness box around a recorded piston block, its recent window, its
 * expiry and how it handles a block recorded twice. The record helper backdates entries through
 * setTime against TimeUtil.currentTime(), so the time limits can be tested without waiting.
 */
package me.quanebex.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class PistonTrackerTest {
    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty tracker
     * and a new world.
     */
    private final World world = new StandInServer().addWorld("pistons");
    private final PistonTracker tracker = new PistonTracker();

    private Location at(double x, double y, double z) {
        return new Location(world, x, y, z);
    }

    /** Records a piston at (x, 64, 10) and dates it ageMillis back. */
    private void record(int x, long ageMillis) {
        tracker.recordPiston(world.getBlockAt(x, 64, 10));
        // Backdates every entry with this x, so recording the same block again moves the existing
        // entry's time.
        for (PistonTracker.Piston piston : tracker.getPistons()) {
            if (piston.getX() == x) {
                piston.setTime(TimeUtil.currentTime() - ageMillis);
            }
        }
    }

    @Test
    void nearWithinTheBoxFromTheBlockCorner() {
        // Piston block at (10, 64, 10): x 12.0 and y 67 must count as near, while x 12.5, y 67.5
        // and z 12.5 must not.
        record(10, 0);
        assertTrue(tracker.hasRecentPistonNear(at(12.0, 64, 10)));
        assertFalse(tracker.hasRecentPistonNear(at(12.5, 64, 10)));
        assertTrue(tracker.hasRecentPistonNear(at(8.0, 67, 8.0)));
        assertFalse(tracker.hasRecentPistonNear(at(10, 67.5, 10)));
        assertFalse(tracker.hasRecentPistonNear(at(10, 64, 12.5)));
    }

    @Test
    void recentFor2000MillisAndKeptUntil2500() {
        // Aged 1950 ms is recent; the same entry moved to 2050 ms is not.
        record(10, 1950);
        assertTrue(tracker.hasRecentPistonNear(at(10, 64, 10)));
        record(10, 2050);
        assertFalse(tracker.hasRecentPistonNear(at(10, 64, 10)));

        // A second, far-off piston aged past the 2500 ms limit, so that removeExpired has
        // something to drop.
        record(30, 2600);
        tracker.removeExpired();
        // The one aged 2050 ms is no longer recent but stays; the one aged 2600 ms goes.
        assertEquals(1, tracker.getPistons().size());
        assertEquals(10, tracker.getPistons().iterator().next().getX());
        // An entry aged exactly 2500 ms is removed as well.
        record(10, 2500);
        tracker.removeExpired();
        assertTrue(tracker.getPistons().isEmpty());
    }

    @Test
    void theSameBlockTwiceKeepsTheFirstEntryAndItsTime() {
        // Recording the block again neither adds an entry nor refreshes the 3000 ms age.
        record(10, 3000);
        tracker.recordPiston(world.getBlockAt(10, 64, 10));
        assertEquals(1, tracker.getPistons().size());
        assertFalse(tracker.hasRecentPistonNear(at(10, 64, 10)));
        // Another block with the same hash code is another entry.
        tracker.recordPiston(world.getBlockAt(10, 65, 10 - 59));
        assertEquals(2, tracker.getPistons().size());
        // The new entry at y 65 must count as near a location one block below it.
        assertTrue(tracker.hasRecentPistonNear(at(10, 64, 10 - 59)));
    }
}
