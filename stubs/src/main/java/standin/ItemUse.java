// Stand-in server's item use rules: the animation and duration of using (right-click holding) an item.
package standin;

import org.bukkit.Material;

public final class ItemUse {
    private ItemUse() {
    }

    /** The name of the use animation: NONE, EAT, DRINK, BLOCK, BOW, SPEAR or CROSSBOW. */
    public static String animation(Material type) {
        return switch (type) {
            case POTION -> "DRINK";
            case SHIELD -> "BLOCK";
            case BOW -> "BOW";
            case TRIDENT -> "SPEAR";
            case CROSSBOW -> "CROSSBOW";
            default -> type.isEdible() ? "EAT" : "NONE";
        };
    }

    /** Ticks the use lasts; 0 for items that are not used. */
    public static int duration(Material type) {
        return switch (type) {
            case POTION -> 32;
            case BOW, SHIELD, TRIDENT -> 72000;
            case CROSSBOW -> 25;
            default -> type.isEdible() ? 32 : 0;
        };
    }
}
