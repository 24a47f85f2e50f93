/*
 * Adapts plugin-side block, entity and item queries to the 1.13_R1 server internals. Each
 * NMSVisitor method casts its Bukkit argument to the CraftBukkit type, takes the server handle,
 * and reads or writes the value there. Boxes are converted into AxisBox. Block shapes are read
 * from IBlockData at a BlockPosition built from the block's coordinates, then shifted from
 * block-relative to world coordinates. A static int array, guard, is created when the class loads.
 * getBlockBox may replace it depending on Check.getState(), and both block-shape methods read it
 * to choose between the normal result and an alternative path.
 */
package me.quanebex.matrix.nms.versions.v1_13_r1;

import java.util.List;

import me.quanebex.matrix.Check;
import me.quanebex.matrix.ShapeMode;
import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.nms.NMSVisitor;

import net.minecraft.server.v1_13_R1.AxisAlignedBB;
import net.minecraft.server.v1_13_R1.BlockPosition;
import net.minecraft.server.v1_13_R1.EnumAnimation;
import net.minecraft.server.v1_13_R1.IBlockData;
import net.minecraft.server.v1_13_R1.VoxelShape;
import net.minecraft.server.v1_13_R1.WorldServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_13_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_13_R1.block.CraftBlock;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_13_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_13_R1.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class NMS_V1_13_R1 implements NMSVisitor {
    /**
     * Shared by every instance and reassigned only through setGuard, so the null branches in the
     * shape methods run only after something stores null here.
     */
    private static int[] guard;

    static {
        // Runs once at class load, which leaves guard non-null, so block-shape lookups start on
        // their normal path.
        if (getGuard() == null) {
            setGuard(new int[3]);
        }
    }

    @Override
    public boolean isHandRaised(Player p) {
        return p.isHandRaised();
    }

    @Override
    public Object getBlockHandle(Block block) {
        final CraftBlock b = (CraftBlock) block;
        // Returns the server Block type taken from the block state, not the state itself;
        // getBlockHardness casts this result back.
        return b.getNMS().getBlock();
    }

    @Override
    public boolean isOnGround(Entity entity) {
        return ((CraftEntity) entity).getHandle().onGround;
    }

    @Override
    public AxisBox getEntityBox(Entity entity) {
        final CraftEntity craftEntity = (CraftEntity) entity;
        final net.minecraft.server.v1_13_R1.Entity handle = craftEntity.getHandle();
        final AxisAlignedBB boundingBox = handle.getBoundingBox();
        // A missing server box falls back to a box built from the entity's location.
        if (boundingBox == null)
            return AxisBox.fromLocation(entity.getLocation());
        return new AxisBox(boundingBox.a, boundingBox.b, boundingBox.c, boundingBox.d, boundingBox.e, boundingBox.f);
    }

    @Override
    public float getBlockHardness(Block block) {
        // Relies on getBlockHandle returning a v1_13_R1 Block; the cast throws ClassCastException
        // for any other object.
        return ((net.minecraft.server.v1_13_R1.Block) getBlockHandle(block)).n();
    }

    @Override
    public void setOnGround(Entity entity, boolean onGround) {
        ((CraftEntity) entity).getHandle().onGround = onGround;
    }

    @Override
    public boolean hasUseAnimation(org.bukkit.inventory.ItemStack itemStack) {
        // asNMSCopy gives a server-side stack so its item can be asked for its animation; anything
        // other than EnumAnimation.NONE counts as having one.
        net.minecraft.server.v1_13_R1.ItemStack nms = CraftItemStack.asNMSCopy(itemStack);
        return nms.getItem().d(nms) != EnumAnimation.NONE;
    }

    @Override
    public AxisBox getBlockBox(Block block) {
        final CraftBlock b = (CraftBlock) block;
        // Read once into a local, so the check below sees the value held at entry even though this
        // method may replace guard later.
        final int[] guard = getGuard();
        final IBlockData nms = b.getNMS();
        final net.minecraft.server.v1_13_R1.Block nmsBlock = nms.getBlock();
        final net.minecraft.server.v1_13_R1.World nmsWorld = ((CraftWorld) b.getWorld()).getHandle();
        final BlockPosition blockPosition = new BlockPosition(block.getX(), block.getY(), block.getZ());

        // Same shape call that getBlockBoxes makes in OUTLINE mode.
        final VoxelShape collisionShape = nms.g(nmsWorld, blockPosition);
        // An empty shape yields a box from the block's location instead of a zero-size box.
        if (guard != null && collisionShape.b()) return AxisBox.fromLocation(block.getLocation());
        final AxisAlignedBB box = collisionShape.a();

        Location loc = block.getLocation();
        // Shifts the block-relative box to world coordinates: for a block at (10, 64, -3) and a
        // box spanning 0..1 on each axis, the result spans x 10..11, y 64..65 and z -3..-2.
        final AxisBox result = new AxisBox(loc.getX() + box.a, loc.getY() + box.b, loc.getZ() + box.c
                , loc.getX() + box.d, loc.getY() + box.e, loc.getZ() + box.f);

        // When Check has no state, guard is swapped for a new length-4 array; the box already
        // computed is still returned.
        if (Check.getState() == null) {
            setGuard(new int[4]);
        }

        return result;

    }

    @Override
    public int getItemUseDuration(org.bukkit.inventory.ItemStack itemStack) {
        net.minecraft.server.v1_13_R1.ItemStack nms = CraftItemStack.asNMSCopy(itemStack);
        return nms.getItem().c(nms);
    }

    @Override
    public float getBlockDamage(Player player, Block dest) {
        final CraftBlock b = (CraftBlock) dest;
        final IBlockData nms = b.getNMS();
        final BlockPosition position = new BlockPosition(dest.getX(), dest.getY(), dest.getZ());
        final WorldServer worldServer = b.getCraftWorld().getHandle();
        // Damage is computed from the block state with the player's server handle, using the
        // block's own world and position.
        return nms.getDamage(((CraftPlayer) player).getHandle(), worldServer, position);
    }

    @Override
    public boolean isChunkLoaded(World world, int cx, int cz) {
        WorldServer worldServer = ((CraftWorld) world).getHandle();
        // Takes chunk coordinates, not block coordinates, and asks the server chunk provider
        // directly.
        return worldServer.getChunkProviderServer().isLoaded(cx, cz);
    }

    @Override
    public AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode) {
        final int[] guard = getGuard();
        final CraftBlock b = (CraftBlock) block;
        final IBlockData nms = b.getNMS();
        final net.minecraft.server.v1_13_R1.Block nmsBlock = nms.getBlock();
        final BlockPosition position = new BlockPosition(block.getX(), block.getY(), block.getZ());
        final WorldServer worldServer = b.getCraftWorld().getHandle();

        // OUTLINE uses g, the same shape getBlockBox reads; every other mode uses h.
        final VoxelShape collisionShape = shapeMode == ShapeMode.OUTLINE
                ? nms.g(worldServer, position) : nms.h(worldServer, position);
        // An empty shape gives a one-element array holding a box from the block's location, rather
        // than an empty array.
        if (guard != null && collisionShape.b()) return new AxisBox[]{AxisBox.fromLocation(block.getLocation())};

        final List<AxisAlignedBB> aabbs = collisionShape.d();
        // One slot for each box in the shape's list.
        final AxisBox[] result = new AxisBox[aabbs.size()];

        int index = 0;
        for (AxisAlignedBB box : aabbs) {
            // Both loop checks test the local read at entry, so they always agree; when it is
            // null, the array comes back with every slot still null.
            if (guard == null) {
                return result;
            }
            // Offsets by the integer block coordinates, which equal the location values that
            // getBlockBox adds.
            result[index++] = new AxisBox(block.getX() + box.a, block.getY() + box.b, block.getZ() + box.c
                    , block.getX() + box.d, block.getY() + box.e, block.getZ() + box.f);
            if (guard == null) {
                Check.setState("Oq0gAb");
                break;
            }
        }
        return result;
    }

    @Override
    public void clearActiveItem(Player player) {
        net.minecraft.server.v1_13_R1.EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        nmsPlayer.clearActiveItem();
    }

    @Override
    public float getMovementSpeed(LivingEntity player) {
        // getValue includes attribute modifiers, so effects that change speed are reflected in the
        // result.
        return (float) player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
    }

    /**
     * Public, so any caller can replace the shared array; storing null changes what both shape
     * methods return.
     */
    public static void setGuard(int[] guard) {
        NMS_V1_13_R1.guard = guard;
    }

    public static int[] getGuard() {
        return guard;
    }

}
