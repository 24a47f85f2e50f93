/*
 * Passes Bukkit events to Matrix's per-player checks. Join and quit add and drop the player's
 * PlayerData in Matrix. Every other handler finds the player the event involves and calls the
 * matching hook on each of that player's checks, in list order. Events whose entity is not a
 * Player are ignored, and a player without PlayerData gets an empty list from Matrix.getChecks, so
 * nothing runs. No handler sets ignoreCancelled, so each one runs even for events another listener
 * has cancelled.
 */
package me.quanebex.matrix;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;

/**
 * Keeps a PlayerData for each online player and hands each event to the checks of the player it
 * involves.
 */
public class CheckEventListener implements Listener {
    /**
     * The plug-in whose players map holds the PlayerData; every check lookup goes through it.
     */
    private final Matrix matrix;

    public CheckEventListener(Matrix matrix) {
        this.matrix = matrix;
    }

    /**
     * The instanceof test skips non-player entities. A hit by a mob, or by a projectile (the
     * damager is then the projectile entity), therefore calls no damager hooks.
     */
    private void forChecks(Entity entity, Consumer<Check> hook) {
        if (entity instanceof Player) {
            matrix.getChecks((Player) entity).forEach(hook);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Creates a fresh PlayerData and replaces any entry under the same UUID, so a rejoining
        // player starts with new checks.
        matrix.addPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // After this, later events about the player reach no checks.
        matrix.removePlayer(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Passes the event along with its from and to locations as they stand when this handler
        // runs.
        forChecks(event.getPlayer(), check -> check.onMove(event, event.getFrom(), event.getTo()));
    }

    @EventHandler
    public void onDropItem(PlayerDropItemEvent event) {
        forChecks(event.getPlayer(), check -> check.onDropItem(event));
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        forChecks(event.getPlayer(), check -> check.onTeleport(event));
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        forChecks(event.getEntity(), check -> check.onEntityDamage(event));
    }

    /**
     * The damaged player hears onDamagedByEntity; the damaging one hits, hurts and attacks.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // The damaged side's hook runs first, then the damager's three hooks in the fixed order
        // hit, hurt, attack. When both sides are players, each side's own checks are called.
        forChecks(event.getEntity(), check -> check.onDamagedByEntity(event));
        forChecks(event.getDamager(), check -> {
            check.onEntityHitEntity(event);
            check.onEntityHurtEntity(event);
            check.onEntityAttackEntity(event);
        });
    }

    @EventHandler
    public void onFish(PlayerFishEvent event) {
        forChecks(event.getPlayer(), check -> {
            check.onFish(event);
            // onFish runs for every fishing state, and onFishCaught runs in addition only when the
            // state is CAUGHT_FISH.
            if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
                check.onFishCaught(event);
            }
        });
    }

    @EventHandler
    public void onSwitchWorld(PlayerChangedWorldEvent event) {
        forChecks(event.getPlayer(), check -> check.onSwitchWorld(event));
    }

    @EventHandler
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        forChecks(event.getPlayer(), check -> check.onPlayerAnimation(event));
    }

    @EventHandler
    public void onRegainHealth(EntityRegainHealthEvent event) {
        forChecks(event.getEntity(), check -> check.onRegainHealth(event));
    }

    @EventHandler
    public void onItemConsume(PlayerItemConsumeEvent event) {
        forChecks(event.getPlayer(), check -> check.onItemConsume(event));
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        forChecks(event.getPlayer(), check -> check.onBlockBreak(event));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getWhoClicked returns a HumanEntity, so it goes through the same Player test as the
        // other handlers.
        forChecks(event.getWhoClicked(), check -> check.onInventoryClick(event));
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        forChecks(event.getPlayer(), check -> check.onBlockPlace(event));
    }

    @EventHandler
    public void onVehicleEnter(VehicleEnterEvent event) {
        // Only players entering a vehicle reach checks; any other entered entity is skipped.
        forChecks(event.getEntered(), check -> check.onVehicleEnter(event));
    }

    @EventHandler
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        forChecks(event.getPlayer(), check -> check.onToggleFlight(event));
    }

    @EventHandler
    public void onItemHeld(PlayerItemHeldEvent event) {
        forChecks(event.getPlayer(), check -> check.onItemHeld(event));
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        forChecks(event.getPlayer(), check -> check.onRespawn(event));
    }

    @EventHandler
    public void onShootBow(EntityShootBowEvent event) {
        forChecks(event.getEntity(), check -> check.onShootBow(event));
    }

    @EventHandler
    public void onToggleSprint(PlayerToggleSprintEvent event) {
        forChecks(event.getPlayer(), check -> check.onToggleSprint(event));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // AsyncPlayerChatEvent can fire off the main thread, so onChat may run at the same time as
        // the checks' onTick.
        forChecks(event.getPlayer(), check -> check.onChat(event));
    }

    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        // Hands on only the new gliding flag rather than the event, so checks cannot cancel the
        // glide toggle from this hook.
        forChecks(event.getEntity(), check -> check.onToggleGlide(event.isGliding()));
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        forChecks(event.getPlayer(), check -> check.onInteract(event));
    }

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        forChecks(event.getPlayer(), check -> check.onBlockDamage(event));
    }

    @EventHandler
    public void onVelocity(PlayerVelocityEvent event) {
        forChecks(event.getPlayer(), check -> check.onVelocity(event));
    }

    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent event) {
        forChecks(event.getPlayer(), check -> check.onBedEnter(event));
    }
}
