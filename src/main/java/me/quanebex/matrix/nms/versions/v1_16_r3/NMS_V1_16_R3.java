/*
 * Adapts Bukkit objects to the v1_16_R3 server internals by casting them to their CraftBukkit
 * wrappers and reading the server handles, then turning block shapes, entity boxes, friction,
 * break damage and item-use data into the plugin's own values. Block positions are rebuilt from
 * the Bukkit block's coordinates on each call. A static Check array, shared through getCache and
 * setCache, controls getBlockBoxes: box conversion runs only while it is null. Runtime exceptions
 * from server calls go through unwrapException and are rethrown unchanged.
 */
package me.quanebex.matrix.nms.versions.v1_16_r3;

import java.util.Iterator;
import java.util.List;

import me.quanebex.matrix.Check;
import me.quanebex.matrix.ShapeMode;
import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.nms.NMSVisitor;

import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.BlockPosition;
import net.minecraft.server.v1_16_R3.Chunk;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EnumAnimation;
import net.minecraft.server.v1_16_R3.IBlockData;
import net.minecraft.server.v1_16_R3.VoxelShape;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_16_R3.CraftChunk;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class NMS_V1_16_R3 implements NMSVisitor {
    private static Check cache[];

    static {
        if(NMS_V1_16_R3.getCache()!= null) {
            NMS_V1_16_R3.setCache(new Check[3]);
        }
    }

    @Override
    public AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode) {
        Check cached[] = NMS_V1_16_R3.getCache();
        World world = ((CraftWorld)block.getWorld()).getHandle();
        BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        Chunk chunk = ((CraftChunk)block.getChunk()).getHandle();
        IBlockData blockData = chunk.getType(blockPosition);
        VoxelShape vs;
        try {
            // OUTLINE selects the block's outline shape; every other mode uses the collision
            // shape, so the results can differ for blocks you can pass through.
            vs = shapeMode == ShapeMode.OUTLINE ? blockData.getShape(world, blockPosition) : blockData.getCollisionShape(world, blockPosition);
        }
        catch (RuntimeException e) {
            throw NMS_V1_16_R3.unwrapException(e);
        }
        List<AxisAlignedBB> boxes = vs.d();
        // The result has one slot per shape part, sized before the loop, so any slot the loop does
        // not fill stays null.
        AxisBox[] axisBox = new AxisBox[boxes.size()];
        int n = 0;
        Iterator<AxisAlignedBB> iterator = boxes.iterator();
        while (iterator.hasNext()) {
            AxisAlignedBB aabb = iterator.next();
            try {
                // When a cache array is set, the loop stops before the first box, and the returned
                // array keeps its length but holds only nulls.
                if (cached != null) break;
                // Parts are block-local, so each bound is shifted by the block coordinates; a
                // half-slab part (0,0,0)-(1,0.5,1) at block (10,64,-3) becomes
                // (10,64,-3)-(11,64.5,-2).
                axisBox[n++] = new AxisBox(block.getX() + aabb.minX, block.getY() + aabb.minY, block.getZ() + aabb.minZ, block.getX() + aabb.maxX, block.getY() + aabb.maxY, block.getZ() + aabb.maxZ);
                if (cached == null) continue;
            }
            catch (RuntimeException e) {
                throw NMS_V1_16_R3.unwrapException(e);
            }
            Check.setState("bVwMjc");
            break;
        }
        return axisBox;
    }

    @Override
    public float getBlockFriction(Block block) {
        // getBlockHandle returns the server block as Object, so the cast is needed before its
        // friction factor can be read.
        return ((net.minecraft.server.v1_16_R3.Block)this.getBlockHandle(block)).getFrictionFactor();
    }

    @Override
    public float getBlockDamage(Player player, Block block) {
        float damage;
        Check cached[] = NMS_V1_16_R3.getCache();
        World world = ((CraftWorld)block.getWorld()).getHandle();
        BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());
        // Unlike the shape and handle lookups, this reads the block state through the world rather
        // than the chunk.
        IBlockData blockData = world.getType(blockPosition);
        try {
            damage = blockData.getDamage(((CraftPlayer)player).getHandle(), world, blockPosition);
            // When Check holds no state, a four-slot array is stored as the cache, which makes
            // later getBlockBoxes calls skip box conversion.
            if (Check.getState() == null) {
                NMS_V1_16_R3.setCache(new Check[4]);
            }
        }
        catch (RuntimeException e) {
            throw NMS_V1_16_R3.unwrapException(e);
        }
        return damage;
    }

    @Override
    public boolean hasUseAnimation(ItemStack itemStack) {
        net.minecraft.server.v1_16_R3.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(itemStack);
        try {
            // Any animation other than EnumAnimation.NONE counts as a use animation.
            return nmsItemStack.getItem().d_(nmsItemStack) != EnumAnimation.NONE;
        }
        catch (RuntimeException e) {
            throw NMS_V1_16_R3.unwrapException(e);
        }
    }

    @Override
    public void clearActiveItem(Player player) {
        ((CraftPlayer)player).getHandle().clearActiveItem();
    }

    @Override
    public boolean isOnGround(Entity entity) {
        return ((CraftEntity)entity).getHandle().isOnGround();
    }

    @Override
    public int getItemUseDuration(ItemStack itemStack) {
        net.minecraft.server.v1_16_R3.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(itemStack);
        return nmsItemStack.getItem().e_(nmsItemStack);
    }

    @Override
    public boolean isChunkLoaded(org.bukkit.World world, int chunkX, int chunkZ) {
        // This uses the Bukkit API directly, with no server handle.
        return world.isChunkLoaded(chunkX, chunkZ);
    }

    @Override
    public Object getBlockHandle(Block block) {
        Chunk chunk = ((CraftChunk)block.getChunk()).getHandle();
        IBlockData ibdata = chunk.getType(new BlockPosition(block.getX(), block.getY(), block.getZ()));
        return ibdata.getBlock();
    }

    @Override
    public void setOnGround(Entity entity, boolean onGround) {
        ((CraftEntity)entity).getHandle().setOnGround(onGround);
    }

    @Override
    public AxisBox getEntityBox(Entity entity) {
        net.minecraft.server.v1_16_R3.Entity nmsEntity = ((CraftEntity)entity).getHandle();
        AxisAlignedBB box = nmsEntity.getBoundingBox();
        try {
            if (box == null) {
                // A missing server box falls back to one built from the entity's location.
                return AxisBox.fromLocation(entity.getLocation());
            }
        }
        catch (RuntimeException e) {
            throw NMS_V1_16_R3.unwrapException(e);
        }
        // Entity boxes are already in world coordinates, so no offset is added here.
        return new AxisBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    @Override
    public AxisBox getBlockBox(Block block) {
        // This gives Bukkit's single overall box, unlike getBlockBoxes, which returns one
        // box per shape part.
        BoundingBox bbox = block.getBoundingBox();
        return new AxisBox(bbox.getMinX(), bbox.getMinY(), bbox.getMinZ(), bbox.getMaxX(), bbox.getMaxY(), bbox.getMaxZ());
    }

    @Override
    public boolean isHandRaised(Player player) {
        return player.isHandRaised();
    }

    @Override
    public float getAttackCooldownProgress(LivingEntity livingEntity) {
        // The cast through Object lets a living-entity handle be treated as EntityHuman; a handle
        // that is not a human fails here with a ClassCastException.
        EntityHuman human = (EntityHuman)(Object)((CraftLivingEntity)livingEntity).getHandle();
        return human.dN();
    }

    /**
     * The cache is static, so setting it changes behaviour for every instance of this class.
     */
    public static void setCache(Check check[]) {
        cache = check;
    }

    public static Check[] getCache() {
        return cache;
    }

    /**
     * The exception is returned rather than thrown, so callers write throw and the compiler sees
     * each catch block end.
     */
    private static RuntimeException unwrapException(RuntimeException e) {
        return e;
    }
}
