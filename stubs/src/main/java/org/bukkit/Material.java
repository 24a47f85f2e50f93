// Stand-in for the Bukkit API's org.bukkit.Material: block and item types with plain properties.
package org.bukkit;

public enum Material {
    AIR(1, 0F), CAVE_AIR(1, 0F), VOID_AIR(1, 0F),
    STONE(7, 1.5F), DIRT(7, 0.5F), GRASS_BLOCK(7, 0.6F), BEDROCK(7, -1F), OAK_PLANKS(7, 2F),
    WATER(1, 100F), LAVA(1, 100F),
    ICE(7, 0.5F), PACKED_ICE(7, 0.5F), BLUE_ICE(7, 2.8F), SLIME_BLOCK(7, 0F), PISTON(7, 1.5F),
    TORCH(5, 0F), DANDELION(5, 0F),
    BREAD(12), APPLE(12), COOKED_BEEF(12), POTION(4), STICK(4),
    BOW(4, 384), CROSSBOW(4, 465), SHIELD(4, 336), TRIDENT(4, 250),
    DIAMOND_SWORD(4, 1561), IRON_SWORD(4, 250), DIAMOND_PICKAXE(4, 1561);

    private static final int BLOCK = 1;
    private static final int SOLID = 2;
    private static final int ITEM = 4;
    private static final int EDIBLE = 8;

    /** BLOCK | SOLID | ITEM | EDIBLE bits. */
    private final int flags;
    private final float hardness;
    private final short maxDurability;

    Material(int flags, float hardness) {
        this.flags = flags;
        this.hardness = hardness;
        this.maxDurability = 0;
    }

    Material(int flags, int maxDurability) {
        this.flags = flags;
        this.hardness = 0F;
        this.maxDurability = (short) maxDurability;
    }

    Material(int flags) {
        this(flags, 0);
    }

    public boolean isBlock() {
        return (flags & BLOCK) != 0;
    }

    public boolean isSolid() {
        return (flags & SOLID) != 0;
    }

    public boolean isItem() {
        return (flags & ITEM) != 0;
    }

    public boolean isEdible() {
        return (flags & EDIBLE) != 0;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /**
     * How long the block takes to break; -1 for unbreakable. Only blocks have a hardness.
     */
    public float getHardness() {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return hardness;
    }

    /**
     * The uses an item of this type has before it breaks; 0 when it does not wear.
     */
    public short getMaxDurability() {
        return maxDurability;
    }
}
