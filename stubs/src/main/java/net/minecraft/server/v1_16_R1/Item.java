// Stand-in for the v1_16_R1 server's Item: an item type.
package net.minecraft.server.v1_16_R1;

import org.bukkit.Material;
import standin.ItemUse;

public class Item {
    private final Material type;

    Item(Material type) {
        this.type = type;
    }

    /** Use animation. */
    public EnumAnimation d_(ItemStack stack) {
        return EnumAnimation.valueOf(ItemUse.animation(type));
    }

    /** Use duration in ticks. */
    public int e_(ItemStack stack) {
        return ItemUse.duration(type);
    }
}
