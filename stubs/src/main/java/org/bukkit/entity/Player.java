// Stand-in for the Bukkit API's org.bukkit.entity.Player: a connected player.
package org.bukkit.entity;

public interface Player extends HumanEntity {
}
