/*
 * Builds Bukkit ItemStacks of a given Material with a display name, lore, durability or
 * enchantments, and reads back an item's display name. Name and lore strings pass through
 * ChatColor.translateAlternateColorCodes with '&' as the marker, so "&aSword" becomes a
 * colour-coded name. Each factory creates a fresh stack, edits its ItemMeta and writes that meta
 * back with setItemMeta before returning.
 */
package me.quanebex.matrix;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemUtils {
    /**
     * When the Matrix.flowGuard() array is non-null, an item with no meta or no display name
     * yields its Material enum name, e.g. "DIAMOND_SWORD"; otherwise the meta's display name is
     * returned. With a null array both fallback checks are skipped.
     */
    public static String getItemName(ItemStack itemStack) {
        int[] code = Matrix.flowGuard();
        if (code != null && !itemStack.hasItemMeta()) {
            return itemStack.getType().name();
        }
        final ItemMeta meta = itemStack.getItemMeta();
        if (code != null && !meta.hasDisplayName()) {
            return itemStack.getType().name();
        }
        return meta.getDisplayName();
    }

    public static ItemStack createNamedItem(final Material material, final String name) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta itemMeta = item.getItemMeta();
        itemMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        // Writes the edited meta back onto the stack so the item carries the translated name.
        item.setItemMeta(itemMeta);
        return item;
    }

    public static ItemStack createDoubleEnchantedItem(final Material material, final Enchantment one, final int level, final Enchantment two, final int level2) {
        final ItemStack item = new ItemStack(material);
        // addEnchantment applies Bukkit's normal checks, throwing IllegalArgumentException when
        // the enchantment does not suit the material or the level is outside its range.
        item.addEnchantment(one, level);
        item.addEnchantment(two, level2);
        return item;
    }

    public static ItemStack createEnchantedItem(final Material material, final Enchantment enchantment, final int level) {
        final ItemStack item = new ItemStack(material);
        item.addEnchantment(enchantment, level);
        return item;
    }

    public static ItemStack createItemWithLore(final Material material, final String name, final short durability, final List<String> lore) {
        final ItemStack item = new ItemStack(material);
        item.setDurability(durability);
        final ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        // Each lore line is translated separately into a new list; a null lore list fails with a
        // NullPointerException at stream().
        meta.setLore(lore.stream().map(lores -> ChatColor.translateAlternateColorCodes('&', lores)).collect(Collectors.toList()));
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createItemWithEnchantments(final Material material, final Map<Enchantment, Integer> enchantments) {
        final ItemStack item = new ItemStack(material);
        // Every map entry goes through the same checks as addEnchantment; an empty map leaves the
        // item unenchanted.
        item.addEnchantments(enchantments);
        return item;
    }

    public static ItemStack createNamedItemWithLore(final Material material, final String name, final List<String> lore) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        meta.setLore(lore.stream().map(lores -> ChatColor.translateAlternateColorCodes('&', lores)).collect(Collectors.toList()));
        item.setItemMeta(meta);
        return item;
    }
}
