// Stand-in server's block rules: the outline, breaking and friction facts each version's server classes answer from.
package standin;

import org.bukkit.Material;

public final class BlockRules {
    private BlockRules() {
    }

    /** Any type but air and liquids has an outline (a torch has one, though it has no collision). */
    public static boolean hasOutline(Material type) {
        return !type.isAir() && type != Material.WATER && type != Material.LAVA;
    }

    /** Breaking progress per tick for a bare hand: 0 when unbreakable, infinite at hardness 0. */
    public static float damage(Material type) {
        float hardness = type.getHardness();
        if (hardness < 0) {
            return 0;
        }
        // Of the stand-in's breakable types only stone needs a tool (a pickaxe) to drop anything.
        return 1f / hardness / (type == Material.STONE ? 100 : 30);
    }

    public static float friction(Material type) {
        return switch (type) {
            case ICE, PACKED_ICE -> 0.98f;
            case BLUE_ICE -> 0.989f;
            case SLIME_BLOCK -> 0.8f;
            default -> 0.6f;
        };
    }
}
