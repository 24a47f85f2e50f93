// Stand-in for the Bukkit API's org.bukkit.attribute.AttributeInstance: one attribute's value.
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();

    double getBaseValue();

    void setBaseValue(double value);

    /**
     * The base value with all modifiers applied.
     */
    double getValue();
}
