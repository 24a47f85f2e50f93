package me.quanebex.matrix;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

/**
 * One check of one player. It hears that player's packets and, as a MatrixEventListener, the
 * events that involve the player and each tick.
 */
public abstract class Check implements MatrixEventListener {
    /**
     * Shared guard of the NMS adapters; while it is set, their block boxes stay filled.
     */
    private static String state = "";

    private final PlayerData playerData;
    private CheckType checkType;

    public Check(PlayerData playerData) {
        this.playerData = playerData;
    }

    /**
     * Returns true to cancel the packet.
     */
    public abstract boolean onPacketReceiving(PacketType packetType, PacketContainer packetContainer);

    public PlayerData getPlayerData() {
        return playerData;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckType checkType) {
        this.checkType = checkType;
    }

    public static String getState() {
        return state;
    }

    public static void setState(String state) {
        Check.state = state;
    }
}
