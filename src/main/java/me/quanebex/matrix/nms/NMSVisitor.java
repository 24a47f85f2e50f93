/*
 * Declares the block, entity, item and player queries that each server version's adapter answers
 * from that version's internals. Most methods must be implemented. Three defaults throw
 * UnsupportedOperationException naming the operation and the implementing class, and
 * getMovementSpeed defaults to the Bukkit movement-speed attribute.
 */
package me.quanebex.matrix.nms;

import me.quanebex.matrix.AxisBox;
import me.quanebex.matrix.ShapeMode;

import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One server version's internals behind one name per operation. Operations that only some
 * versions have default to the Bukkit API where it offers the value, else they are refused.
 */
public interface NMSVisitor {
    AxisBox[] getBlockBoxes(Block block, ShapeMode shapeMode);

    AxisBox getBlockBox(Block block);

    AxisBox getEntityBox(Entity entity);

    Object getBlockHandle(Block block);

    boolean isOnGround(Entity entity);

    void setOnGround(Entity entity, boolean onGround);

    void clearActiveItem(Player player);

    boolean isChunkLoaded(World world, int chunkX, int chunkZ);

    boolean isHandRaised(Player player);

    float getBlockDamage(Player player, Block block);

    boolean hasUseAnimation(ItemStack itemStack);

    int getItemUseDuration(ItemStack itemStack);

    default float getBlockHardness(Block block) {
        throw unsupported("getBlockHardness");
    }

    default float getBlockFriction(Block block) {
        throw unsupported("getBlockFriction");
    }

    default float getAttackCooldownProgress(LivingEntity livingEntity) {
        throw unsupported("getAttackCooldownProgress");
    }

    default float getMovementSpeed(LivingEntity player) {
        // getAttribute gives null for an entity without this attribute, and this line then throws
        // NullPointerException.
        return (float) player.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue();
    }

    private UnsupportedOperationException unsupported(String operation) {
        // getClass gives the implementing adapter, not this interface, so the message ends with
        // the simple name of the adapter that lacks the operation.
        return new UnsupportedOperationException(operation + " is not available on " + getClass().getSimpleName());
    }
}
