// Stand-in for the v1_15_R1 server's BlockPosition: integer block coordinates.
package net.minecraft.server.v1_15_R1;

public class BlockPosition {
    final int x, y, z;

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
