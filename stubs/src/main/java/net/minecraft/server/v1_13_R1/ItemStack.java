// Stand-in for the v1_13_R1 server's ItemStack: a stack of one item type.
package net.minecraft.server.v1_13_R1;

import org.bukkit.Material;

public class ItemStack {
    private final Item item;

    public ItemStack(Material type) {
        item = new Item(type);
    }

    public Item getItem() {
        return item;
    }
}
