/*
 * Routes Bukkit inventory events to InventoryMenu objects kept in a map keyed by each menu's
 * inventory: clicks inside a registered inventory are cancelled and their slot forwarded, closings
 * are forwarded, and unregistered inventories pass through untouched.
 */
package me.quanebex.matrix;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

/**
 * Hands clicks in and closings of registered menus' inventories to their menus.
 */
public class MenuManager implements Listener {
    private final Map<Inventory, InventoryMenu> menus = new HashMap<>();

    public void register(InventoryMenu menu) {
        // A second menu with the same inventory replaces the first.
        menus.put(menu.getInventory(), menu);
    }

    public void unregister(InventoryMenu menu) {
        menus.remove(menu.getInventory());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // A click outside every inventory has no clicked inventory, so null is checked before the
        // map lookup.
        InventoryMenu menu = event.getClickedInventory() == null ? null : menus.get(event.getClickedInventory());
        if (menu != null) {
            // A menu's items stay where they are.
            event.setCancelled(true);
            menu.onSlotClick(event.getSlot());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        InventoryMenu menu = menus.get(event.getInventory());
        if (menu != null) {
            menu.onClose();
        }
    }
}
