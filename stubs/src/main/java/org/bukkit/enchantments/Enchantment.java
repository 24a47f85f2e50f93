// Stand-in for the Bukkit API's org.bukkit.enchantments.Enchantment: a few enchantments and their limits.
package org.bukkit.enchantments;

import java.util.function.Predicate;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Only five enchantments exist here, and DIG_SPEED rejects shears, which Minecraft's efficiency
 * enchantment accepts.
 */
public class Enchantment {
    public static final Enchantment DAMAGE_ALL = new Enchantment("DAMAGE_ALL", 5,
            m -> m.name().endsWith("_SWORD") || m.name().endsWith("_AXE"));
    public static final Enchantment KNOCKBACK = new Enchantment("KNOCKBACK", 2, m -> m.name().endsWith("_SWORD"));
    public static final Enchantment DURABILITY = new Enchantment("DURABILITY", 3, m -> m.getMaxDurability() > 0);
    public static final Enchantment ARROW_DAMAGE = new Enchantment("ARROW_DAMAGE", 5, m -> m == Material.BOW);
    public static final Enchantment DIG_SPEED = new Enchantment("DIG_SPEED", 5,
            m -> m.name().matches(".*_(PICKAXE|AXE|SHOVEL|HOE)"));

    private final String name;
    private final int maxLevel;
    private final Predicate<Material> target;

    protected Enchantment(String name, int maxLevel, Predicate<Material> target) {
        this.name = name;
        this.maxLevel = maxLevel;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public int getStartLevel() {
        return 1;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean canEnchantItem(ItemStack item) {
        return target.test(item.getType());
    }

    @Override
    public String toString() {
        return "Enchantment[" + name + "]";
    }
}
