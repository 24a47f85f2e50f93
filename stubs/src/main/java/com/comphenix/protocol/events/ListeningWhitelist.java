// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListeningWhitelist: the packet types a listener wants.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import java.util.Collection;
import java.util.Set;

public class ListeningWhitelist {
    private final ListenerPriority priority;
    /**
     * Only the priority and types are kept here; ProtocolLib's whitelist also holds a game phase
     * and options.
     */
    private final Set<PacketType> types;

    public ListeningWhitelist(ListenerPriority priority, Collection<PacketType> types) {
        this.priority = priority;
        this.types = Set.copyOf(types);
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Set<PacketType> getTypes() {
        return types;
    }
}
