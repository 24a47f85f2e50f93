/*
 * Lists the kinds a Check can be tagged with; CLICK_SPEED is the only one.
 */
package me.quanebex.matrix;

public enum CheckType {
    CLICK_SPEED
}
