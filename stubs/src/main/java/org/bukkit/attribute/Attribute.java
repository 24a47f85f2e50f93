// Stand-in for the Bukkit API's org.bukkit.attribute.Attribute: the attributes players have.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MOVEMENT_SPEED, GENERIC_ATTACK_SPEED
}
