// Stand-in for the Bukkit API's org.bukkit.event.HandlerList: marks an event type listeners can register for.
package org.bukkit.event;

/**
 * The stand-in server keeps the handlers itself, so this holds nothing.
 */
public class HandlerList {
}
