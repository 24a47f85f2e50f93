// Stand-in for the v1_16_R2 server's EntityLiving: the server side of a living entity.
package net.minecraft.server.v1_16_R2;

public class EntityLiving extends Entity {
    EntityLiving(org.bukkit.entity.LivingEntity bukkit) {
        super(bukkit);
    }
}
