// Stand-in for the Bukkit API's org.bukkit.attribute.Attributable: something with attributes.
package org.bukkit.attribute;

public interface Attributable {
    /**
     * Null when the object does not have the attribute.
     */
    AttributeInstance getAttribute(Attribute attribute);
}
