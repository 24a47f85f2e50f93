// Stand-in for the v1_16_R3 server's VoxelShape: a block's shape as boxes relative to its low corner.
package net.minecraft.server.v1_16_R3;

import java.util.List;

public class VoxelShape {
    static final VoxelShape EMPTY = new VoxelShape(List.of());
    static final VoxelShape CUBE = new VoxelShape(List.of(new AxisAlignedBB(0, 0, 0, 1, 1, 1)));

    private final List<AxisAlignedBB> boxes;

    private VoxelShape(List<AxisAlignedBB> boxes) {
        this.boxes = boxes;
    }

    public List<AxisAlignedBB> d() {
        return boxes;
    }
}
