// Stand-in for the v1_13_R2 server's Item: an item type.
package net.minecraft.server.v1_13_R2;

import org.bukkit.Material;
import standin.ItemUse;

public class Item {
    private final Material type;

    Item(Material type) {
        this.type = type;
    }

    /** Use animation. */
    public EnumAnimation d(ItemStack stack) {
        return EnumAnimation.valueOf(ItemUse.animation(type));
    }

    /** Use duration in ticks. */
    public int c(ItemStack stack) {
        return ItemUse.duration(type);
    }
}
