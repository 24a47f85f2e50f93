// Stand-in for the v1_16_R2 server's EntityPlayer: the server side of a connected player.
package net.minecraft.server.v1_16_R2;

import standin.StandInPlayer;

public class EntityPlayer extends EntityHuman {
    public EntityPlayer(StandInPlayer player) {
        super(player);
    }

    /** Ends the item use in progress (eating, drawing a bow, blocking). */
    public void clearActiveItem() {
        player.clearActiveItem();
    }
}
