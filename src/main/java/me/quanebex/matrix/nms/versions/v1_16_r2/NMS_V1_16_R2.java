/*
 * Answers the same questions about blocks, entities, items and players as the other class, using
 * this release's internals, again by casting each Bukkit object to its CraftBukkit type and
 * working on the internal handle. Here the shared cache is an int array that the static
 * initialiser sets to one element when it is null. getBlockBoxes fills its result only when the
 * cache is non-null, the reverse of the test in the other class, so boxes are returned by default.
 * setOnGround calls the handle's setOnGround directly.
 */
package me.quanebex.matrix.nms.versions.v1_16_r2;

import java.util.List;

import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.Check;
import me.quanebex.matrix.ShapeMode;
import me.quanebex.matrix.nms.NMSVisitor;

import net.minecraft.server.v1_16_R2.AxisAlignedBB;
import net.minecraft.server.v1_16_R2.BlockPosition;
import net.minecraft.server.v1_16_R2.EntityHuman;
import net.minecraft.server.v1_16_R2.EnumAnimation;
import net.minecraft.server.v1_16_R2.IBlockData;
import net.minecraft.server.v1_16_R2.VoxelShape;
import net.minecraft.server.v1_16_R2.World;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class NMS_V1_16_R2 implements NMSVisitor {
    /**
     * Static and shared by all instances; read by getBlockBoxes and getBlockDamage.
     */
    private static int[] cache;

    static {
        // Because the field is null when the class loads, it becomes a one-element array, so
        // getBlockBoxes fills boxes unless setCache(null) is called later.
        if(getCache() == null) setCache(new int[1]);
    }

    @Override
    public float getBlockFriction(Block block) {
        return ((net.minecraft.server.v1_16_R2.Block) getBlockHandle(block)).getFrictionFactor();
    }

    @Override
    public void clearActiveItem(Player player) {
        ((CraftPlayer) player).getHandle().clearActiveItem();
    }

    @Override
    public boolean hasUseAnimation(ItemStack item) {
        net.minecraft.server.v1_16_R2.ItemStack ci = CraftItemStack.asNMSCopy(item);
        try {
            return ci.getItem().d_(ci) != EnumAnimation.NONE;
        } catch(final RuntimeException e){
            throw unwrap(e);
        }
    }

    @Override
    public float getAttackCooldownProgress(LivingEntity entity) {
        return ((EntityHuman) ((CraftLivingEntity) entity).getHandle()).dM();
    }

    @Override
    public AxisBox getBlockBox(Block block) {
        final BoundingBox boundingBox = block.getBoundingBox();
        return new AxisBox(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
    }

    @Override
    public float getBlockDamage(Player player, Block block) {
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        // Read but not used in this method.
        final int[] cached = getCache();
        final IBlockData type = world.getType(blockPosition);
        try {
            final float damage = type.getDamage(((CraftPlayer) player).getHandle(), world, blockPosition);
            // A null Check.getState() swaps the cache for a new three-element array of zeros; the
            // damage returned does not change.
            if(Check.getState() == null) {
                setCache(new int[3]);
            }
            return damage;
        } catch(final RuntimeException e){
            throw unwrap(e);
        }
    }

    @Override
    public boolean isHandRaised(Player player) {
        return player.isHandRaised();
    }

    @Override
    public boolean isOnGround(Entity entity) {
        return ((CraftEntity) entity).getHandle().isOnGround();
    }

    @Override
    public int getItemUseDuration(ItemStack item) {
        net.minecraft.server.v1_16_R2.ItemStack ci = CraftItemStack.asNMSCopy(item);
        return ci.getItem().e_(ci);
    }

    @Override
    public Object getBlockHandle(Block block) {
        return ((CraftBlock) block).getNMS().getBlock();
    }

    @Override
    public AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode) {
        final int[] cached = getCache();
        final World world = ((CraftWorld) block.getWorld()).getHandle();
        final BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        final IBlockData type = world.getType(blockPosition);
        // OUTLINE selects the outline shape; every other mode, null included, selects the
        // collision shape.
        final VoxelShape collisionShape = shapeMode == ShapeMode.OUTLINE ? type.getShape(world, blockPosition) : type.getCollisionShape(world, blockPosition);
        final List<AxisAlignedBB> shapes = collisionShape.d();
        final AxisBox[] axisBoxes = new AxisBox[shapes.size()];
        int i = 0;
        for(AxisAlignedBB shape : shapes) {
            try{
                // A null cache makes the method return an array of nulls sized to the shape count;
                // otherwise each box is filled and continue moves on to the next.
                if(cached == null) {
                    return axisBoxes;
                }
                // The int block coordinates widen to double when added; for a block at (-5, 70, 2)
                // and a box with minY 0.5, the result has minY 70.5.
                axisBoxes[i++] = new AxisBox(block.getX() + shape.minX, block.getY() + shape.minY, block.getZ() + shape.minZ, block.getX() + shape.maxX, block.getY() + shape.maxY, block.getZ() + shape.maxZ);
                if(cached != null) {
                    continue;
                }
            } catch(final RuntimeException e){
                throw unwrap(e);
            }
            Check.setState("XaQjb");
            break;
        }
        return axisBoxes;
    }

    /**
     * Unlike the other class, this release's handle has a setter named setOnGround.
     */
    @Override
    public void setOnGround(Entity entity, boolean flag) {
        ((CraftEntity) entity).getHandle().setOnGround(flag);
    }

    @Override
    public AxisBox getEntityBox(Entity entity) {
        CraftEntity craftEntity = (CraftEntity) entity;
        net.minecraft.server.v1_16_R2.Entity nmsEntity = craftEntity.getHandle();
        AxisAlignedBB boundingBox = nmsEntity.getBoundingBox();
        try {
            // With no bounding box on the handle, falls back to a box built from the entity's
            // location.
            if (boundingBox == null) {
                return AxisBox.fromLocation(entity.getLocation());
            }
            return new AxisBox(boundingBox.minX, boundingBox.minY, boundingBox.minZ, boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ);
        } catch(final RuntimeException e){
            throw unwrap(e);
        }
    }

    @Override
    public boolean isChunkLoaded(org.bukkit.World world, int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    /**
     * Returns its argument unchanged, keeping the original exception and stack trace for the
     * rethrow.
     */
    private static RuntimeException unwrap(final RuntimeException e) {
        return e;
    }

    /**
     * The parameter has the same name as the field, so the field is reached through the class
     * name.
     */
    public static void setCache(int[] cache) {
        NMS_V1_16_R2.cache = cache;
    }

    public static int[] getCache() {
        return cache;
    }
}
