/*
 * Gives callers one set of questions about blocks, entities, items and players (friction, ground
 * state, item use animation and duration, attack cooldown, block break progress, collision and
 * entity boxes) answered from this server release's internals. Each method casts the Bukkit object
 * to its CraftBukkit type, takes the internal handle and reads or sets one value. Internal boxes
 * are turned into AxisBox values in world coordinates. A static Check array, changed only through
 * setCache, is read at the start of getBlockDamage and getBlockBoxes, and in getBlockBoxes it
 * decides whether the boxes get filled. Caught RuntimeExceptions pass through unwrap and are
 * rethrown.
 */
package me.quanebex.matrix.nms.versions.v1_16_r1;

import java.util.List;

import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.Check;
import me.quanebex.matrix.ShapeMode;
import me.quanebex.matrix.nms.NMSVisitor;

import net.minecraft.server.v1_16_R1.AxisAlignedBB;
import net.minecraft.server.v1_16_R1.BlockPosition;
import net.minecraft.server.v1_16_R1.EntityHuman;
import net.minecraft.server.v1_16_R1.EnumAnimation;
import net.minecraft.server.v1_16_R1.IBlockData;
import net.minecraft.server.v1_16_R1.VoxelShape;
import net.minecraft.server.v1_16_R1.World;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class NMS_V1_16_R1 implements NMSVisitor {
    /**
     * Shared by every instance of the class; no initializer, so it starts as null.
     */
    private static Check[] cache;

    static {
        // When the class is initialised the field is still null, so this test is false and cache
        // stays null until setCache is called.
        if (getCache() != null) {
            setCache(new Check[4]);
        }
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public float getBlockFriction(Block block) {
        // The cast holds because getBlockHandle returns the internal Block taken from the block's
        // current state.
        return ((net.minecraft.server.v1_16_R1.Block) getBlockHandle(block)).getFrictionFactor();
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public boolean isOnGround(Entity entity) {
        return ((CraftEntity) entity).getHandle().isOnGround();
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public void clearActiveItem(Player player) {
        ((CraftPlayer) player).getHandle().clearActiveItem();
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public boolean hasUseAnimation(ItemStack itemStack) {
        net.minecraft.server.v1_16_R1.ItemStack asNMSCopy = CraftItemStack.asNMSCopy(itemStack);
        try {
            // True when the value returned by d_ for the copied stack is anything other than
            // EnumAnimation.NONE.
            return asNMSCopy.getItem().d_(asNMSCopy) != EnumAnimation.NONE;
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public float getAttackCooldownProgress(LivingEntity livingEntity) {
        // The cast to EntityHuman throws ClassCastException when the living entity's handle is not
        // a human.
        return ((EntityHuman) ((CraftLivingEntity) livingEntity).getHandle()).dM();
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public float getBlockDamage(Player player, Block block) {
        // Read here but not used later in this method.
        Check[] cached = getCache();
        World handle = ((CraftWorld) block.getWorld()).getHandle();
        BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData type = handle.getType(blockPosition);
        try {
            // Asks the block's current state for the damage value for this player at this position
            // in the internal world.
            float damage = type.getDamage(((CraftPlayer) player).getHandle(), handle, blockPosition);
            // When Check.getState() returns null, the shared cache is replaced by a fresh
            // five-element array of nulls; the returned damage is the same either way.
            if (Check.getState() == null) {
                setCache(new Check[5]);
            }
            return damage;
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public Object getBlockHandle(Block block) {
        // Returned as Object so the interface needs no release-specific types; getBlockFriction
        // casts it back.
        return ((CraftBlock) block).getNMS().getBlock();
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public boolean isHandRaised(Player player) {
        // Plain Bukkit call; no internal handle is needed.
        return player.isHandRaised();
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public boolean isChunkLoaded(org.bukkit.World world, int chunkX, int chunkZ) {
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode) {
        Check[] cached = getCache();
        World handle = ((CraftWorld) block.getWorld()).getHandle();
        BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        IBlockData type = handle.getType(blockPosition);
        // Only OUTLINE picks the outline shape; any other mode, null included, picks the collision
        // shape.
        VoxelShape collisionShape = (shapeMode != ShapeMode.OUTLINE ? type.getCollisionShape(handle, blockPosition) : type.getShape(handle, blockPosition));
        // These boxes are relative to the block's corner, so each one is shifted by the block's
        // coordinates below.
        List<AxisAlignedBB> boxes = collisionShape.d();
        AxisBox[] axisBoxArr = new AxisBox[boxes.size()];
        int i = 0;
        for (AxisAlignedBB axisAlignedBB : boxes) {
            try {
                // With a non-null cache the loop returns on its first pass, giving an array of
                // nulls whose length is the box count; with a null cache every box is filled and
                // continue moves on to the next one.
                if (cached != null) {
                    return axisBoxArr;
                }
                // Example: block at (10, 64, -3) with a full cube box from 0 to 1 on each axis
                // gives a box from (10, 64, -3) to (11, 65, -2).
                axisBoxArr[i++] = new AxisBox(((double) block.getX()) + axisAlignedBB.minX, ((double) block.getY()) + axisAlignedBB.minY, ((double) block.getZ()) + axisAlignedBB.minZ, ((double) block.getX()) + axisAlignedBB.maxX, ((double) block.getY()) + axisAlignedBB.maxY, ((double) block.getZ()) + axisAlignedBB.maxZ);
                if (cached == null) {
                    continue;
                }
            } catch (RuntimeException e) {
                throw unwrap(e);
            }
            Check.setState("zQjdM");
            break;
        }
        return axisBoxArr;
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public AxisBox getBlockBox(Block block) {
        // Uses Bukkit's single bounding box for the whole block, unlike getBlockBoxes, which
        // returns one box per part of the shape.
        BoundingBox boundingBox = block.getBoundingBox();
        return new AxisBox(boundingBox.getMinX(), boundingBox.getMinY(), boundingBox.getMinZ(), boundingBox.getMaxX(), boundingBox.getMaxY(), boundingBox.getMaxZ());
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public void setOnGround(Entity entity, boolean onGround) {
        ((CraftEntity) entity).getHandle().c(onGround);
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public int getItemUseDuration(ItemStack itemStack) {
        net.minecraft.server.v1_16_R1.ItemStack asNMSCopy = CraftItemStack.asNMSCopy(itemStack);
        // Not wrapped in try, so any exception from e_ reaches the caller directly.
        return asNMSCopy.getItem().e_(asNMSCopy);
    }

    @Override // me.quanebex.matrix.nms.NMSVisitor
    public AxisBox getEntityBox(Entity entity) {
        CraftEntity craftEntity = (CraftEntity) entity;
        net.minecraft.server.v1_16_R1.Entity handle = craftEntity.getHandle();
        AxisAlignedBB boundingBox = handle.getBoundingBox();
        try {
            // When the handle has no bounding box, a box is built from the entity's location
            // instead; otherwise the handle's box is copied field by field.
            return boundingBox == null ? AxisBox.fromLocation(entity.getLocation()) : new AxisBox(boundingBox.minX, boundingBox.minY, boundingBox.minZ, boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ);
        } catch (RuntimeException e) {
            throw unwrap(e);
        }
    }

    /**
     * Replaces the array seen by all instances, with no locking.
     */
    public static void setCache(Check[] checkArr) {
        cache = checkArr;
    }

    public static Check[] getCache() {
        return cache;
    }

    /**
     * Hands back the same exception, so the throw sites rethrow it with its original stack trace.
     */
    private static RuntimeException unwrap(RuntimeException runtimeException) {
        return runtimeException;
    }
}
