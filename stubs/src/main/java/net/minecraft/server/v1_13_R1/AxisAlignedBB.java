// Stand-in for the v1_13_R1 server's AxisAlignedBB: a box given by its low corner (a, b, c) and high corner (d, e, f).
package net.minecraft.server.v1_13_R1;

public class AxisAlignedBB {
    public final double a, b, c, d, e, f;

    public AxisAlignedBB(double a, double b, double c, double d, double e, double f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
