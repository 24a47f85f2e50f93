// Stand-in for the v1_16_R2 server's EntityHuman: the server side of a player.
package net.minecraft.server.v1_16_R2;

import org.bukkit.attribute.Attribute;
import standin.StandInPlayer;

public class EntityHuman extends EntityLiving {
    final StandInPlayer player;

    EntityHuman(StandInPlayer player) {
        super(player);
        this.player = player;
    }

    /** Attack cooldown progress, 0 just after a swing to 1 when fully recharged. */
    public float dM() {
        double ticksPerCharge = 20 / player.getAttribute(Attribute.GENERIC_ATTACK_SPEED).getValue();
        return (float) Math.max(0, Math.min(1, (player.getTicksSinceSwing() + 0.5) / ticksPerCharge));
    }
}
