// Stand-in for CraftBukkit's v1_16_R1 CraftLivingEntity: a living entity with its server-side handle.
package org.bukkit.craftbukkit.v1_16_R1.entity;

import net.minecraft.server.v1_16_R1.EntityLiving;

public interface CraftLivingEntity extends CraftEntity {
    @Override
    EntityLiving getHandle();
}
