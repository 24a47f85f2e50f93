package me.quanebex.matrix;

import com.comphenix.protocol.PacketType;

public class PacketUtil {
    /**
     * A click is the arm swing the client sends for each left click.
     */
    public static boolean isClickPacket(PacketType packetType) {
        return packetType == PacketType.Play.Client.ARM_ANIMATION;
    }
}
