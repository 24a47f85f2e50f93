// Stand-in for the Bukkit API's org.bukkit.inventory.InventoryView: what a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
    /**
     * The opened inventory, or the player's crafting grid when none is open.
     */
    public abstract Inventory getTopInventory();

    public abstract HumanEntity getPlayer();
}
