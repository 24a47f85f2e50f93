// Stand-in for the v1_16_R1 server's Block: a block type, one instance per Bukkit material.
package net.minecraft.server.v1_16_R1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Material;
import standin.BlockRules;

public class Block {
    private static final Map<Material, Block> TYPES = new ConcurrentHashMap<>();

    final Material type;
    final IBlockData data = new IBlockData(this);

    private Block(Material type) {
        this.type = type;
    }

    static Block of(Material type) {
        return TYPES.computeIfAbsent(type, Block::new);
    }

    /** How much of its speed an entity keeps each tick when moving on this block. */
    public float getFrictionFactor() {
        return BlockRules.friction(type);
    }
}
