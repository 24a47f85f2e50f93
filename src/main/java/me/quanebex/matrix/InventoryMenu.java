/*
 * Base type for player-specific inventory menus. The constructor builds a Bukkit inventory whose
 * title has its '&' color codes translated, then registers the new menu with the plugin's menu
 * manager. Subclasses react through onSlotClick and onClose. reopen shows the same inventory
 * again, and closeAndRemove closes it and unregisters the menu. equals and hashCode compare size,
 * player, inventory and title.
 */
package me.quanebex.matrix;

import lombok.Getter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

@Getter
public abstract class InventoryMenu {
    /**
     * Built once in the constructor and reused by reopen, so any items a subclass places in it are
     * still there when the menu is reopened.
     */
    private final Inventory inventory;
    private final Player player;
    private final String title;
    private final int size;

    public InventoryMenu(Player player, String title, int size) {
        this.player = player;
        this.title = title;
        this.size = size;
        // The holder is null, so the inventory belongs to no InventoryHolder. The stored title
        // field keeps the raw '&' text, and only the displayed title is color-translated.
        this.inventory = Bukkit.createInventory(null, size, ChatColor.translateAlternateColorCodes('&', title));
        // Registration happens inside the base constructor, so the manager receives the menu
        // before any subclass constructor body has run.
        Matrix.getInstance().getMenuManager().register(this);
    }

    public abstract void onClose();

    public abstract void onSlotClick(int slot);

    public void reopen() {
        player.closeInventory();
        player.openInventory(inventory);
    }

    public void closeAndRemove() {
        player.closeInventory();
        Matrix.getInstance().getMenuManager().unregister(this);
    }

    public boolean canEqual(Object other) {
        return other instanceof InventoryMenu;
    }

    @Override
    public boolean equals(Object o) {
        int[] flags = Matrix.flags();
        if (flags != null) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof InventoryMenu)) {
                return false;
            }
        }
        InventoryMenu other = (InventoryMenu) o;
        if (flags == null) {
            // without flags the canEqual result is compared with the other size, then only the players
            if ((other.canEqual(this) ? 1 : 0) != other.getSize()) {
                return false;
            }
            return getPlayer().equals(other.getPlayer());
        }
        // When flags are present, canEqual is called on the other object so that a subclass which
        // narrows canEqual can refuse equality from either side.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getSize() != other.getSize()) {
            return false;
        }
        Object thisPlayer = getPlayer();
        Object otherPlayer = other.getPlayer();
        if (thisPlayer == null ? otherPlayer != null : !thisPlayer.equals(otherPlayer)) {
            return false;
        }
        Object thisInventory = getInventory();
        Object otherInventory = other.getInventory();
        if (thisInventory == null ? otherInventory != null : !thisInventory.equals(otherInventory)) {
            return false;
        }
        Object thisTitle = getTitle();
        Object otherTitle = other.getTitle();
        return thisTitle == null ? otherTitle == null : thisTitle.equals(otherTitle);
    }

    @Override
    public int hashCode() {
        // For example, with size 27 the first step gives 1 * 59 + 27 = 86. The player's hash then
        // adds to 86 * 59, and each later field is folded in the same way.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + getSize();
        int[] flags = Matrix.flags();
        Object player = getPlayer();
        result = result * PRIME + (player == null && flags != null ? 43 : player.hashCode());
        Object inventory = getInventory();
        result = result * PRIME + (inventory == null && flags != null ? 43 : inventory.hashCode());
        Object title = getTitle();
        result = result * PRIME + (title == null && flags != null ? 43 : title.hashCode());
        return result;
    }
}
