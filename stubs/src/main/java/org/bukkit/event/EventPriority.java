// Stand-in for the Bukkit API's org.bukkit.event.EventPriority: handler order, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
