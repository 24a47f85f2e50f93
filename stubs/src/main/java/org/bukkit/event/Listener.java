// Stand-in for the Bukkit API's org.bukkit.event.Listener: a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
