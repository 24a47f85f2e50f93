// Stand-in for ProtocolLib's com.comphenix.protocol.PacketType: the client packet types the plug-in uses.
package com.comphenix.protocol;

public class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Play {
        private Play() {
        }

        /**
         * Packets the client sends.
         */
        public static final class Client {
            /**
             * ProtocolLib's Play.Client defines many more client packet types; this stub has only
             * these nine.
             */
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION");
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY");
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG");
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE");
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM");
            public static final PacketType FLYING = new PacketType("FLYING");
            public static final PacketType POSITION = new PacketType("POSITION");
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK");
            public static final PacketType LOOK = new PacketType("LOOK");

            private Client() {
            }
        }
    }
}
