// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolLibrary: access to the protocol manager.
package com.comphenix.protocol;

import standin.StandInProtocolManager;

public final class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new StandInProtocolManager();

    private ProtocolLibrary() {
    }

    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }
}
