/*
 * Declares callback hooks for Bukkit player, entity, block, inventory and vehicle events, plus a
 * per-tick hook and a glide toggle. Every hook has an empty default body and returns nothing, so
 * an implementer overrides just the ones it needs and the rest stay no-ops. The interface holds no
 * state of its own.
 */
package me.quanebex.matrix;

import org.bukkit.Location;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

public interface MatrixEventListener {
    /**
     * Takes no event or argument, so any per-tick state has to live in the implementing class.
     */
    public default void onTick() {
    }

    /**
     * The start and end positions arrive as separate arguments beside the event.
     */
    public default void onMove(final PlayerMoveEvent event, final Location from, final Location to) {
    }

    public default void onDropItem(final PlayerDropItemEvent event) {
    }

    public default void onTeleport(final PlayerTeleportEvent event) {
    }

    public default void onEntityDamage(final EntityDamageEvent event) {
    }

    /**
     * Shares its parameter type with onFish, but the two are separate hooks, so overriding one
     * leaves the other a no-op.
     */
    public default void onFishCaught(final PlayerFishEvent event) {
    }

    public default void onSwitchWorld(final PlayerChangedWorldEvent event) {

    }

    public default void onPlayerAnimation(final PlayerAnimationEvent event) {

    }

    public default void onRegainHealth(final EntityRegainHealthEvent event) {
    }

    public default void onItemConsume(final PlayerItemConsumeEvent event) {
    }

    public default void onBlockBreak(final BlockBreakEvent event) {
    }

    /**
     * One of four hooks taking EntityDamageByEntityEvent, with onEntityHitEntity,
     * onEntityHurtEntity and onEntityAttackEntity; each has its own empty default and must be
     * overridden on its own.
     */
    public default void onDamagedByEntity(final EntityDamageByEntityEvent event) {
    }

    public default void onFish(final PlayerFishEvent event) {
    }

    public default void onEntityHitEntity(final EntityDamageByEntityEvent event) {
    }

    public default void onInventoryClick(final InventoryClickEvent event) {
    }

    public default void onBlockPlace(final BlockPlaceEvent event) {
    }

    public default void onVehicleEnter(final VehicleEnterEvent event) {
    }

    public default void onToggleFlight(final PlayerToggleFlightEvent event) {
    }

    public default void onItemHeld(final PlayerItemHeldEvent event) {
    }

    public default void onRespawn(final PlayerRespawnEvent event) {
    }

    public default void onShootBow(final EntityShootBowEvent event) {
    }

    public default void onEntityHurtEntity(final EntityDamageByEntityEvent event) {
    }

    public default void onToggleSprint(final PlayerToggleSprintEvent event) {
    }

    public default void onEntityAttackEntity(final EntityDamageByEntityEvent event) {
    }

    /**
     * AsyncPlayerChatEvent can fire off the main server thread, so an override should not assume
     * it runs on the main thread.
     */
    public default void onChat(final AsyncPlayerChatEvent event) {
    }

    /**
     * Gets just the new glide state as a boolean, with no event object, so an override has nothing
     * here to cancel.
     */
    public default void onToggleGlide(final boolean gliding) {
    }

    public default void onInteract(final PlayerInteractEvent event) {
    }

    public default void onBlockDamage(final BlockDamageEvent event) {
    }

    public default void onVelocity(final PlayerVelocityEvent event) {
    }

    public default void onBedEnter(final PlayerBedEnterEvent event) {
    }
}
