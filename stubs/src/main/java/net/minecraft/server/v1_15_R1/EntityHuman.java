// Stand-in for the v1_15_R1 server's EntityHuman: the server side of a player.
package net.minecraft.server.v1_15_R1;

import standin.StandInPlayer;

public class EntityHuman extends Entity {
    final StandInPlayer player;

    EntityHuman(StandInPlayer player) {
        super(player);
        this.player = player;
    }
}
