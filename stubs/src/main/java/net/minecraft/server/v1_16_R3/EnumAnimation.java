// Stand-in for the v1_16_R3 server's EnumAnimation: how a player is seen using an item.
package net.minecraft.server.v1_16_R3;

public enum EnumAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW
}
