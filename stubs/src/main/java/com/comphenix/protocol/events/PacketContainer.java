// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketContainer: a packet of a given type.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

public class PacketContainer {
    private final PacketType type;

    public PacketContainer(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }
}
