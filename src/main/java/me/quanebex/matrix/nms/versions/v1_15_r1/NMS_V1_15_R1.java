/*
 * Serves the NMSVisitor calls for v1_15_R1 servers by casting Bukkit entities, blocks, worlds and
 * players to CraftBukkit classes and querying the server objects behind them. Block lookups type
 * the world handle as World while the chunk check keeps WorldServer for its chunk provider.
 * Results are converted into AxisBox values placed in world coordinates, and item checks run on
 * stacks converted with CraftItemStack.asNMSCopy. Nothing is stored in the instance, so each call
 * is independent of the others.
 */
package me.quanebex.matrix.nms.versions.v1_15_r1;

import java.util.List;

import me.quanebex.matrix.ShapeMode;
import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.nms.NMSVisitor;

import net.minecraft.server.v1_15_R1.AxisAlignedBB;
import net.minecraft.server.v1_15_R1.BlockPosition;
import net.minecraft.server.v1_15_R1.EnumAnimation;
import net.minecraft.server.v1_15_R1.IBlockData;
import net.minecraft.server.v1_15_R1.PlayerChunk;
import net.minecraft.server.v1_15_R1.VoxelShape;
import net.minecraft.server.v1_15_R1.World;
import net.minecraft.server.v1_15_R1.WorldServer;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class NMS_V1_15_R1 implements NMSVisitor {

    @Override
    public boolean isOnGround(org.bukkit.entity.Entity bukkitEntity) {
        // Reads the onGround field of the server entity; setOnGround below assigns that same
        // field.
        return ((CraftEntity) bukkitEntity).getHandle().onGround;
    }

    @Override
    public void setOnGround(org.bukkit.entity.Entity bukkitEntity, boolean value) {
        ((CraftEntity) bukkitEntity).getHandle().onGround = value;
    }

    // A missing chunk counts as above the given ticket level
    private boolean isChunkAboveTicketLevel(PlayerChunk playerChunk, int viewDistance) {
        return playerChunk == null || playerChunk.oldTicketLevel > viewDistance;
    }

    @Override
    public AxisBox getEntityBox(org.bukkit.entity.Entity bukkitEntity) {
        // Casting fails with ClassCastException for entities not provided by CraftBukkit.
        final CraftEntity craftEntity = (CraftEntity) bukkitEntity;
        final net.minecraft.server.v1_15_R1.Entity entity = craftEntity.getHandle();
        final net.minecraft.server.v1_15_R1.AxisAlignedBB aabb = entity.getBoundingBox();
        // A null bounding box falls back to a box derived from the entity's location.
        if(aabb == null)
            return AxisBox.fromLocation(bukkitEntity.getLocation());
        return new AxisBox(
                aabb.minX,
                aabb.minY,
                aabb.minZ,
                aabb.maxX,
                aabb.maxY,
                aabb.maxZ
        );
    }

    @Override
    public float getBlockDamage(Player player, Block block) {
        // The world handle is typed as World here, which is all that getType and getDamage need.
        final World world = ((CraftWorld) block.getWorld()).getHandle();

        final BlockPosition blockPosition = new BlockPosition(
                block.getX(),
                block.getY(),
                block.getZ()
        );

        // State comes from the world at the rebuilt position, so it reflects the block as it is
        // now.
        final IBlockData blockData = world.getType(blockPosition);

        // The damage value is computed by the block state for this server player, world and
        // position.
        return blockData.getDamage(((CraftPlayer) player).getHandle(), world, blockPosition);
    }

    @Override
    public Object getBlockHandle(Block block) {
        CraftBlock craftBlock = (CraftBlock) block;
        // Gives back the server block type as an Object; getBlockHardness relies on this to cast
        // it to the server Block.
        return craftBlock.getNMS().getBlock();
    }

    @Override
    public int getItemUseDuration(ItemStack itemStack) {
        final net.minecraft.server.v1_15_R1.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(itemStack);
        // Returns whatever f_ yields for the converted stack.
        return nmsItemStack.getItem().f_(nmsItemStack);
    }

    @Override
    public AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode) {
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition blockPosition = new BlockPosition(
                block.getX(),
                block.getY(),
                block.getZ()
        );
        final IBlockData blockData = world.getType(blockPosition);
        // OUTLINE selects getShape; any other value, including null, falls to getCollisionShape.
        final VoxelShape shape = shapeMode == ShapeMode.OUTLINE ?
                blockData.getShape(world, blockPosition) :
                blockData.getCollisionShape(world, blockPosition);
        // One AxisBox is made per entry of this list, so the array length always equals the list
        // size.
        final List<AxisAlignedBB> list = shape.d();

        AxisBox[] boxes = new AxisBox[list.size()];
        int i = 0;
        for (AxisAlignedBB aabb : list) {
            // Offsets each relative box by the block position: for a block at (0, 70, 5), a box
            // spanning y 0..0.5 becomes y 70..70.5.
            boxes[i++] = new AxisBox(
                    block.getX() + aabb.minX,
                    block.getY() + aabb.minY,
                    block.getZ() + aabb.minZ,
                    block.getX() + aabb.maxX,
                    block.getY() + aabb.maxY,
                    block.getZ() + aabb.maxZ
            );
        }
        return boxes;
    }

    @Override
    public AxisBox getBlockBox(Block block) {
        // Bukkit already reports this box in world coordinates, so no block offset is applied.
        final BoundingBox bb = block.getBoundingBox();
        return new AxisBox(
                bb.getMinX(),
                bb.getMinY(),
                bb.getMinZ(),
                bb.getMaxX(),
                bb.getMaxY(),
                bb.getMaxZ()
        );
    }

    @Override
    public boolean isChunkLoaded(org.bukkit.World world, int x, int z) {
        final CraftWorld cworld = (CraftWorld) world;
        final WorldServer worldServer = cworld.getHandle();
        // The given x and z are handed to isLoaded unchanged.
        return worldServer.getChunkProvider().isLoaded(x, z);
    }

    @Override
    public float getBlockHardness(Block block) {
        // Uses l() on the block handle here; the value is returned without change.
        return ((net.minecraft.server.v1_15_R1.Block) getBlockHandle(block)).l();
    }

    @Override
    public float getMovementSpeed(LivingEntity bukkitEntity) {
        // A missing movement speed attribute gives null from getAttribute and then a
        // NullPointerException; the value is narrowed from double to float.
        return (float) bukkitEntity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
    }

    @Override
    public void clearActiveItem(Player bukkitPlayer) {
        ((CraftPlayer) bukkitPlayer).getHandle().clearActiveItem();
    }

    @Override
    public boolean hasUseAnimation(ItemStack itemStack) {
        final net.minecraft.server.v1_15_R1.ItemStack nmsa = CraftItemStack.asNMSCopy(itemStack);
        // Any result of e_ except EnumAnimation.NONE counts as having a use animation.
        return nmsa.getItem().e_(nmsa) != EnumAnimation.NONE;
    }

    @Override
    public boolean isHandRaised(Player player) {
        // Plain Bukkit call; unlike the other methods it needs no CraftBukkit cast.
        return player.isHandRaised();
    }
}
