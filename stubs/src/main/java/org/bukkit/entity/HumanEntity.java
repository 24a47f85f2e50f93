// Stand-in for the Bukkit API's org.bukkit.entity.HumanEntity: a player-like entity with an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /**
     * Closes any inventory open before.
     */
    InventoryView openInventory(Inventory inventory);

    InventoryView getOpenInventory();

    void closeInventory();

    /**
     * True while an item is being used, such as a bow drawn or a shield up.
     */
    boolean isHandRaised();
}
