// Stand-in for CraftBukkit's v1_16_R2 CraftEntity: an entity with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R2.entity;

import net.minecraft.server.v1_16_R2.Entity;

public interface CraftEntity {
    Entity getHandle();
}
