// Stand-in for the v1_13_R1 server's Block: a block type, one instance per Bukkit material.
package net.minecraft.server.v1_13_R1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Material;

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

    /** Hardness; -1 when unbreakable. */
    public float n() {
        return type.getHardness();
    }
}
