// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListenerPriority: listener order, LOWEST first.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
