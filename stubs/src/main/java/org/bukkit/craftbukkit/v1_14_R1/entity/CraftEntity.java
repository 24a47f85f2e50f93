// Stand-in for CraftBukkit's v1_14_R1 CraftEntity: an entity with its server-side handle.
package org.bukkit.craftbukkit.v1_14_R1.entity;

import net.minecraft.server.v1_14_R1.Entity;

public interface CraftEntity {
    Entity getHandle();
}
