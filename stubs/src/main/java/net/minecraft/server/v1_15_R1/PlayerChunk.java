// Stand-in for the v1_15_R1 server's PlayerChunk: a chunk tracked for players; only declared, never made here.
package net.minecraft.server.v1_15_R1;

public class PlayerChunk {
    public int oldTicketLevel;
}
