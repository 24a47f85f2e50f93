// Stand-in for the Bukkit API's org.bukkit.event.vehicle.VehicleEnterEvent: an entity got into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event and types the vehicle as an Entity; Bukkit's extends VehicleEvent and returns a
 * Vehicle.
 */
public class VehicleEnterEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Entity vehicle;
    private final Entity entered;
    private boolean cancelled;

    public VehicleEnterEvent(Entity vehicle, Entity entered) {
        this.vehicle = vehicle;
        this.entered = entered;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getEntered() {
        return entered;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
