// Stand-in for the Bukkit API's org.bukkit.entity.LivingEntity: an entity with attributes.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;

public interface LivingEntity extends Entity, Attributable {
}
