// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory: numbered slots of items.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    /**
     * Null for an empty slot.
     */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
