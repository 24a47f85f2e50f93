// Stand-in for the Bukkit API's org.bukkit.inventory.ItemStack: a stack of items with meta and enchantments.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;
    /**
     * Enchantments are kept apart from the meta here; in Bukkit they belong to the meta, so
     * setItemMeta replaces them there and getItemMeta carries them.
     */
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * The damage taken so far.
     */
    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    /**
     * True once a meta with a name or lore is set.
     */
    public boolean hasItemMeta() {
        return meta != null && (meta.hasDisplayName() || meta.hasLore());
    }

    /**
     * A copy: changes take effect only through setItemMeta.
     */
    public ItemMeta getItemMeta() {
        return meta == null ? Bukkit.getItemFactory().getItemMeta(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        // Always true here; Bukkit's gives false and keeps the old meta when the meta does not
        // suit the type.
        return true;
    }

    /**
     * Throws IllegalArgumentException when the level is outside the enchantment's range or the
     * enchantment cannot go on this item.
     */
    public void addEnchantment(Enchantment ench, int level) {
        if (level < ench.getStartLevel() || level > ench.getMaxLevel()) {
            throw new IllegalArgumentException("Level " + level + " is outside " + ench.getStartLevel() + ".."
                    + ench.getMaxLevel() + " for " + ench.getName());
        }
        if (!ench.canEnchantItem(this)) {
            throw new IllegalArgumentException(ench.getName() + " cannot be applied to " + type);
        }
        enchantments.put(ench, level);
    }

    public void addEnchantments(Map<Enchantment, Integer> enchantments) {
        enchantments.forEach(this::addEnchantment);
    }

    public Map<Enchantment, Integer> getEnchantments() {
        // A live read-only view here; Bukkit's returns a fixed copy.
        return Collections.unmodifiableMap(enchantments);
    }

    /**
     * 0 when the item does not have the enchantment.
     */
    public int getEnchantmentLevel(Enchantment ench) {
        return enchantments.getOrDefault(ench, 0);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.durability = durability;
        copy.setItemMeta(meta);
        copy.enchantments = new LinkedHashMap<>(enchantments);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemStack)) {
            return false;
        }
        ItemStack o = (ItemStack) obj;
        return type == o.type && amount == o.amount && durability == o.durability && hasItemMeta() == o.hasItemMeta()
                && (!hasItemMeta() || meta.equals(o.meta)) && enchantments.equals(o.enchantments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, hasItemMeta() ? meta : null, enchantments);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "")
                + (enchantments.isEmpty() ? "" : ", " + enchantments) + "}";
    }
}
