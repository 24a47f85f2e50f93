// Stand-in for the Bukkit API's org.bukkit.event.Event: something plug-ins can listen for.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
