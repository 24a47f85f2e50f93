/*
 * Checks that PositionTracker records its entity's location on each recordPosition call, keeps
 * only the last 20 oldest first while its count keeps counting, resets when handed a different
 * entity, and returns positions from a given time onward, that time included.
 */
package me.quanebex.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInServer;

class PositionTrackerTest {
    private final StandInServer server = new StandInServer();
    private final World world = server.addWorld("path");
    private final PositionTracker tracker = new PositionTracker();

    private static List<Double> xs(List<PlayerMoveTracker.MovePos> positions) {
        return positions.stream().map(p -> p.getLocation().getX()).collect(Collectors.toList());
    }

    @Test
    void keepsTheLast20PositionsOldestFirst() {
        StandInPlayer player = server.join("Steve", new Location(world, 0, 64, 0));
        // With no entity set, a record call adds nothing.
        tracker.recordPosition();
        assertEquals(0, tracker.getCount(), "no entity, nothing recorded");

        tracker.setEntity(player);
        // 25 moves at x 0 to 24: the count reaches 25, but the path keeps only x 5 to 24.
        for (int i = 0; i < 25; i++) {
            player.setLocation(new Location(world, i, 64, 0));
            tracker.recordPosition();
        }
        assertEquals(25, tracker.getCount());
        List<Double> all = xs(tracker.getPositionsSince(0));
        assertEquals(20, all.size());
        assertEquals(5.0, all.get(0));
        assertEquals(24.0, all.get(19));
        // A time after every entry gives an empty list, while time 0 gave all 20 entries.
        assertTrue(tracker.getPositionsSince(Long.MAX_VALUE).isEmpty());

        // The same entity again keeps the path; another one resets it.
        tracker.setEntity(player);
        assertEquals(25, tracker.getCount());
        StandInPlayer other = server.join("Alex", new Location(world, 0, 64, 0));
        tracker.setEntity(other);
        assertSame(other, tracker.getEntity());
        assertEquals(0, tracker.getCount());
        assertTrue(tracker.getPath().isEmpty());
    }

    @Test
    void positionsSinceATimeIncludeThatTime() {
        // Entries go straight into the path with times 100, 200 and 300, and each x equals its
        // time, so the result shows which entries were kept.
        for (long time = 100; time <= 300; time += 100) {
            tracker.getPath().add(new PlayerMoveTracker.MovePos(new Location(world, time, 64, 0), time));
        }
        assertEquals(List.of(200.0, 300.0), xs(tracker.getPositionsSince(200)));
    }
}
