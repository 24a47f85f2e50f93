// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager: registers packet listeners.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);

    void removePacketListeners(Plugin plugin);

    /**
     * Handles a packet as if the player's client had sent it: the listeners first, then the
     * server unless a listener cancelled it.
     */
    void receiveClientPacket(Player sender, PacketContainer packet);
}
