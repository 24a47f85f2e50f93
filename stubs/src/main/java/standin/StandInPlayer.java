// Stand-in server's player: a connected player that tests move, click and swing.
package standin;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private Location location;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final Inventory crafting = new StandInInventory(this, 5, "Crafting");
    private Inventory openInventory;
    private ItemStack activeItem;
    private long lastSwingTick;

    private static final class StandInAttribute implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        private StandInAttribute(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override
        public Attribute getAttribute() {
            return attribute;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }

        /**
         * There are no modifiers, so this is the base value.
         */
        @Override
        public double getValue() {
            return base;
        }
    }

    private final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
        /** The held hotbar slot, which stays the first. */
        private static final int HELD_SLOT = 0;

        private StandInPlayerInventory() {
            super(StandInPlayer.this, 41, "Inventory");
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(HELD_SLOT);
            return item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(HELD_SLOT, item);
        }

        @Override
        public HumanEntity getHolder() {
            return StandInPlayer.this;
        }
    }

    public StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location.clone();
        this.lastSwingTick = server.getCurrentTick();
        // Only these two attributes exist here, so getAttribute gives null for any other, such as
        // GENERIC_MAX_HEALTH. A Bukkit player has an instance for each player attribute.
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new StandInAttribute(Attribute.GENERIC_MOVEMENT_SPEED, 0.1));
        attributes.put(Attribute.GENERIC_ATTACK_SPEED, new StandInAttribute(Attribute.GENERIC_ATTACK_SPEED, 4.0));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public StandInServer getServer() {
        return server;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /**
     * Moves the player without any event.
     */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Fires PlayerTeleportEvent; unless cancelled, the player ends up at its getTo().
     */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    @Override
    public double getWidth() {
        // Both sizes are fixed here. In the game a player's height shrinks while sneaking,
        // swimming or sleeping.
        return 0.6;
    }

    @Override
    public double getHeight() {
        return 1.8;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    private InventoryView view(Inventory top) {
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public HumanEntity getPlayer() {
                return StandInPlayer.this;
            }
        };
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired here, so no listener can stop the opening, unlike Bukkit,
        // where cancelling that event keeps the inventory closed.
        closeInventory();
        openInventory = inv;
        return view(inv);
    }

    @Override
    public InventoryView getOpenInventory() {
        return view(openInventory == null ? crafting : openInventory);
    }

    /**
     * Fires InventoryCloseEvent when an inventory is open.
     */
    @Override
    public void closeInventory() {
        Inventory closed = openInventory;
        if (closed != null) {
            openInventory = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, closed));
        }
    }

    /**
     * Clicks a slot of the open inventory (of the player's own when none is open) and returns the
     * fired InventoryClickEvent.
     */
    public InventoryClickEvent clickSlot(int slot) {
        InventoryClickEvent event = new InventoryClickEvent(this, openInventory == null ? inventory : openInventory, slot);
        server.getPluginManager().callEvent(event);
        return event;
    }

    /**
     * The client's right-click: the main-hand item, unless the hand is empty, is used from now on
     * and the hand is raised.
     */
    public void startUsingItem() {
        ItemStack item = inventory.getItemInMainHand();
        // Any non-air item counts as in use here, even one that ItemUse gives no use animation,
        // and it stays in use until clearActiveItem. In the game only usable items such as food,
        // bows or shields raise the hand, and eating ends after its duration.
        activeItem = item.getType().isAir() ? null : item;
    }

    public void clearActiveItem() {
        activeItem = null;
    }

    /**
     * Null when no item is in use.
     */
    public ItemStack getActiveItem() {
        return activeItem;
    }

    @Override
    public boolean isHandRaised() {
        return activeItem != null;
    }

    /**
     * Records the current tick as the last arm swing.
     */
    public void swing() {
        lastSwingTick = server.getCurrentTick();
    }

    /**
     * Ticks since the last swing, or since joining when the player has not swung.
     */
    public int getTicksSinceSwing() {
        return (int) (server.getCurrentTick() - lastSwingTick);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
