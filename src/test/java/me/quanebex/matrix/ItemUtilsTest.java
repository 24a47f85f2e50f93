/*
 * Checks ItemUtils on a running test server. Names and lore get their & colour codes turned into
 * the section-sign codes held in GREEN and RED, and durability and enchantments are applied.
 * Enchantments that the item or the level does not allow are refused with
 * IllegalArgumentException, and getItemName falls back to the material name.
 */
package me.quanebex.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ItemUtilsTest {
    private static final String GREEN = "\u00A7a";
    private static final String RED = "\u00A7c";

    @BeforeAll
    static void startServer() {
        // Item metadata comes from the server, so the server is started once before all tests.
        TestServer.start("v1_16_R3");
    }

    @Test
    void namedAndLoredItemsTranslateColourCodes() {
        ItemStack named = ItemUtils.createNamedItem(Material.DIAMOND_SWORD, "&aBlade");
        assertEquals(GREEN + "Blade", named.getItemMeta().getDisplayName());
        assertEquals(GREEN + "Blade", ItemUtils.getItemName(named));

        ItemStack lored = ItemUtils.createNamedItemWithLore(Material.STICK, "&cWand", List.of("&aone", "two"));
        assertEquals(RED + "Wand", lored.getItemMeta().getDisplayName());
        // Each lore line is translated separately; a line with no code is kept as it is.
        assertEquals(List.of(GREEN + "one", "two"), lored.getItemMeta().getLore());

        ItemStack worn = ItemUtils.createItemWithLore(Material.IRON_SWORD, "&aOld", (short) 40, List.of("&cworn"));
        assertEquals(40, worn.getDurability());
        assertEquals(GREEN + "Old", ItemUtils.getItemName(worn));
        assertEquals(List.of(RED + "worn"), worn.getItemMeta().getLore());
        // An empty lore list leaves the item with no lore at all.
        assertFalse(ItemUtils.createItemWithLore(Material.STICK, "x", (short) 0, List.of()).getItemMeta().hasLore());
    }

    @Test
    void enchantedItemsAndTheirRejections() {
        ItemStack sword = ItemUtils.createEnchantedItem(Material.DIAMOND_SWORD, Enchantment.DAMAGE_ALL, 5);
        // Level 5 is the highest that Bukkit accepts for DAMAGE_ALL; the 6 below is refused.
        assertEquals(Map.of(Enchantment.DAMAGE_ALL, 5), sword.getEnchantments());

        ItemStack two = ItemUtils.createDoubleEnchantedItem(Material.DIAMOND_SWORD,
                Enchantment.KNOCKBACK, 2, Enchantment.DURABILITY, 3);
        // Map equality ignores insertion order, so both enchantments are compared as a set of
        // pairs.
        assertEquals(Map.of(Enchantment.KNOCKBACK, 2, Enchantment.DURABILITY, 3), two.getEnchantments());

        Map<Enchantment, Integer> many = new LinkedHashMap<>();
        many.put(Enchantment.DIG_SPEED, 4);
        many.put(Enchantment.DURABILITY, 1);
        assertEquals(many, ItemUtils.createItemWithEnchantments(Material.DIAMOND_PICKAXE, many).getEnchantments());

        assertThrows(IllegalArgumentException.class,
                () -> ItemUtils.createEnchantedItem(Material.DIAMOND_SWORD, Enchantment.DAMAGE_ALL, 6));
        // KNOCKBACK does not apply to a bow, so the call fails even though the first enchantment
        // is valid.
        assertThrows(IllegalArgumentException.class,
                () -> ItemUtils.createDoubleEnchantedItem(Material.BOW, Enchantment.ARROW_DAMAGE, 1, Enchantment.KNOCKBACK, 1));
        // ARROW_DAMAGE does not apply to a pickaxe, so adding it makes the whole map fail.
        many.put(Enchantment.ARROW_DAMAGE, 1);
        assertThrows(IllegalArgumentException.class,
                () -> ItemUtils.createItemWithEnchantments(Material.DIAMOND_PICKAXE, many));
    }

    @Test
    void itemNameFallsBackToTheTypeName() {
        assertEquals("APPLE", ItemUtils.getItemName(new ItemStack(Material.APPLE)));
        ItemStack loreOnly = new ItemStack(Material.APPLE);
        ItemMeta meta = loreOnly.getItemMeta();
        meta.setLore(List.of("red"));
        loreOnly.setItemMeta(meta);
        // A meta with lore but no display name still falls back to the material's name.
        assertEquals("APPLE", ItemUtils.getItemName(loreOnly));
    }
}
