/*
 * Creates an empty HashMap from player UUID to that player's queue of MovePos entries.
 */
package me.quanebex.matrix;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class HistoryStore {
    public static Map<UUID, Queue<PlayerMoveTracker.MovePos>> newMap() {
        return new HashMap<>();
    }
}
