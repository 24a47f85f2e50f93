package me.quanebex.matrix;

/**
 * The state a check was last in, as a ProtectionRecord keeps it.
 */
public class CheckState {
}
