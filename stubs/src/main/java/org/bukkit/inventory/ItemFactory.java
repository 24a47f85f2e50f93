// Stand-in for the Bukkit API's org.bukkit.inventory.ItemFactory: makes item metas.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /**
     * A new empty meta, or null for a material that cannot have one (AIR).
     */
    ItemMeta getItemMeta(Material material);
}
