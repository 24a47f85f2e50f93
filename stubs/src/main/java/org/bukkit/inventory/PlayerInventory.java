// Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory: a player's own inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    /**
     * An AIR stack when the hand is empty.
     */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    @Override
    HumanEntity getHolder();
}
