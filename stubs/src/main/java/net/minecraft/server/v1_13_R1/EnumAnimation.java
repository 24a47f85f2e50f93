// Stand-in for the v1_13_R1 server's EnumAnimation: how a player is seen using an item.
package net.minecraft.server.v1_13_R1;

public enum EnumAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW
}
