/*
 * Holds mutable per-record state as public fields with no methods; onGround, flagged, teleported
 * and exempt start false, location and lastState start null.
 */
package me.quanebex.matrix;

import me.quanebex.matrix.compatibility.WeakProtection;

import org.bukkit.Location;

@WeakProtection
public class ProtectionRecord {
    public Location location;

    public int violations;

    public double maxSpeed;
    public boolean onGround = false;

    public boolean flagged = false;

    public PistonTracker history = new PistonTracker();

    public long timestamp;

    public boolean teleported = false;

    public boolean exempt = false;
    public CheckState lastState;
}
