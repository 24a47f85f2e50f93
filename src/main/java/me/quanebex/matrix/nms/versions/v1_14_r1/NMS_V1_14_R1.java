/*
 * Bridges the plugin's NMSVisitor calls to v1_14_R1 server internals by casting Bukkit objects to
 * their CraftBukkit classes and working on the underlying handles. Block queries rebuild a
 * BlockPosition from the block's integer coordinates and read the block state from the world
 * handle, and getBlockHardness reuses getBlockHandle. Geometry comes back as AxisBox values in
 * world coordinates, and item queries first convert the Bukkit stack with
 * CraftItemStack.asNMSCopy. No state is kept between calls, so methods can be called in any order.
 */
package me.quanebex.matrix.nms.versions.v1_14_r1;

import java.util.List;

import me.quanebex.matrix.ShapeMode;
import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.nms.NMSVisitor;

import net.minecraft.server.v1_14_R1.AxisAlignedBB;
import net.minecraft.server.v1_14_R1.BlockPosition;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EnumAnimation;
import net.minecraft.server.v1_14_R1.IBlockData;
import net.minecraft.server.v1_14_R1.VoxelShape;
import net.minecraft.server.v1_14_R1.WorldServer;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class NMS_V1_14_R1 implements NMSVisitor {

    @Override
    public boolean isOnGround(Entity bukkitEntity) {
        // Reads the server entity's onGround field directly; setOnGround writes the same field, so
        // a value set there is what this returns next.
        return ((CraftEntity) bukkitEntity).getHandle().onGround;
    }

    @Override
    public float getBlockDamage(Player player, Block block) {
        // The CraftWorld cast, and the CraftPlayer cast below, throw ClassCastException for
        // objects not backed by CraftBukkit.
        final WorldServer world = ((CraftWorld) block.getWorld()).getHandle();

        final BlockPosition blockPosition = new BlockPosition(
                block.getX(),
                block.getY(),
                block.getZ()
        );

        // The state is looked up in the world at the position, not taken from the Block object.
        final IBlockData blockData = world.getType(blockPosition);

        return blockData.getDamage(((CraftPlayer) player).getHandle(), world, blockPosition);
    }

    @Override
    public Object getBlockHandle(Block block) {
        CraftBlock craftBlock = (CraftBlock) block;
        // Returned as Object so the interface carries no version-specific types; getBlockHardness
        // casts it back to the server Block.
        return craftBlock.getNMS().getBlock();
    }

    @Override
    public int getItemUseDuration(ItemStack itemStack) {
        // The value from f_ on the converted stack is returned unchanged.
        final net.minecraft.server.v1_14_R1.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(itemStack);
        return nmsItemStack.getItem().f_(nmsItemStack);
    }

    @Override
    public AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode) {
        final WorldServer world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition blockPosition = new BlockPosition(
                block.getX(),
                block.getY(),
                block.getZ()
        );
        final IBlockData blockData = world.getType(blockPosition);
        // Only OUTLINE picks getShape; every other mode, null included, picks getCollisionShape.
        final VoxelShape shape = shapeMode == ShapeMode.OUTLINE ?
                blockData.getShape(world, blockPosition) :
                blockData.getCollisionShape(world, blockPosition);
        // Each AxisAlignedBB in this list becomes one AxisBox, so an empty shape yields an empty
        // array.
        final List<AxisAlignedBB> list = shape.d();

        AxisBox[] boxes = new AxisBox[list.size()];
        int i = 0;
        for (AxisAlignedBB aabb : list) {
            // Shape boxes are relative to the block, so its coordinates are added: a block at (10,
            // 64, -3) with box 0..1, 0..0.5, 0..1 gives 10..11, 64..64.5, -3..-2.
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
    public void setOnGround(Entity bukkitEntity, boolean value) {
        ((CraftEntity) bukkitEntity).getHandle().onGround = value;
    }

    @Override
    public AxisBox getBlockBox(Block block) {
        // Bukkit's bounding box is already in world coordinates, so unlike getBlockBoxes no offset
        // is added.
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
    public AxisBox getEntityBox(Entity bukkitEntity) {
        final org.bukkit.craftbukkit.v1_14_R1.entity.CraftEntity craftEntity = (CraftEntity) bukkitEntity;
        final net.minecraft.server.v1_14_R1.Entity entity = craftEntity.getHandle();
        final net.minecraft.server.v1_14_R1.AxisAlignedBB aabb = entity.getBoundingBox();
        // Without a server bounding box, the box is built from the entity's location through
        // AxisBox.fromLocation.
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
    public boolean isChunkLoaded(org.bukkit.World world, int x, int z) {
        final CraftWorld cworld = (CraftWorld) world;
        final WorldServer worldServer = cworld.getHandle();
        // x and z go to isLoaded as given, with no conversion from block coordinates.
        return worldServer.getChunkProvider().isLoaded(x, z);
    }

    @Override
    public float getBlockHardness(Block block) {
        // The cast holds because getBlockHandle returns the server Block; the result of m() on it
        // is returned as is.
        return ((net.minecraft.server.v1_14_R1.Block) getBlockHandle(block)).m();
    }

    @Override
    public float getMovementSpeed(LivingEntity bukkitEntity) {
        // getAttribute returns null when the entity lacks this attribute, which makes getValue
        // throw; the double is narrowed to float.
        return (float) bukkitEntity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
    }

    @Override
    public void clearActiveItem(Player bukkitPlayer) {
        final EntityPlayer entityPlayer = ((CraftPlayer) bukkitPlayer).getHandle();
        entityPlayer.clearActiveItem();
    }

    @Override
    public boolean hasUseAnimation(ItemStack itemStack) {
        final net.minecraft.server.v1_14_R1.ItemStack nmsa = CraftItemStack.asNMSCopy(itemStack);
        // True for anything e_ returns other than EnumAnimation.NONE.
        return nmsa.getItem().e_(nmsa) != EnumAnimation.NONE;
    }

    @Override
    public boolean isHandRaised(Player player) {
        // Answered by Bukkit's Player.isHandRaised, so no server handle is needed here.
        return player.isHandRaised();
    }
}
