// Stand-in for CraftBukkit's v1_16_R2 CraftItemStack: copies Bukkit item stacks to server ones.
package org.bukkit.craftbukkit.v1_16_R2.inventory;

import net.minecraft.server.v1_16_R2.ItemStack;
import org.bukkit.Material;

public final class CraftItemStack {
    private CraftItemStack() {
    }

    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack item) {
        return new ItemStack(item == null ? Material.AIR : item.getType());
    }
}
