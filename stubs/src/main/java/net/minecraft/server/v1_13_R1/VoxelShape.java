// Stand-in for the v1_13_R1 server's VoxelShape: a block's shape as boxes relative to its low corner.
package net.minecraft.server.v1_13_R1;

import java.util.List;

public class VoxelShape {
    static final VoxelShape EMPTY = new VoxelShape(List.of());
    static final VoxelShape CUBE = new VoxelShape(List.of(new AxisAlignedBB(0, 0, 0, 1, 1, 1)));

    private final List<AxisAlignedBB> boxes;

    private VoxelShape(List<AxisAlignedBB> boxes) {
        this.boxes = boxes;
    }

    /** The box around all parts. */
    public AxisAlignedBB a() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape");
        }
        AxisAlignedBB r = boxes.get(0);
        for (AxisAlignedBB o : boxes) {
            r = new AxisAlignedBB(Math.min(r.a, o.a), Math.min(r.b, o.b), Math.min(r.c, o.c),
                    Math.max(r.d, o.d), Math.max(r.e, o.e), Math.max(r.f, o.f));
        }
        return r;
    }

    /** Whether the shape is empty. */
    public boolean b() {
        return boxes.isEmpty();
    }

    public List<AxisAlignedBB> d() {
        return boxes;
    }
}
