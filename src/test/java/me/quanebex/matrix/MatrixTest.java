/*
 * Runs the Matrix plug-in on a test server and checks its wiring from outside: enabling and
 * disabling by server version, click deviation from arm-swing packets, the move history, menu
 * event routing, which player's check receives each Bukkit event, packet cancellation by a check,
 * and per-tick work. Each test gets a fresh v1_16_R3 server with a floor and a player named Steve
 * on it, and plugins are disabled afterwards. RecordingCheck is added to a player's check list and
 * logs each callback by name.
 */
package me.quanebex.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.Event;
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;
import standin.StandInServer;

class MatrixTest {
    private StandInServer server;
    private World world;
    private StandInPlayer steve;

    @BeforeEach
    void start() {
        // The version string picks which server internals the plug-in adapts to, and v1_16_R3 is
        // one it accepts.
        server = TestServer.start("v1_16_R3");
        world = TestServer.floor(server);
        // Steve stands on the floor's top at x 0.5, the position the event test's move starts
        // from.
        steve = server.join("Steve", TestServer.at(world, 0.5, 64, 0.5));
    }

    @AfterEach
    void stop() {
        // Disabling drops the TimeTracker instance, as the first test shows, so each test starts
        // with a new one.
        server.getPluginManager().disablePlugins();
    }

    @Test
    void enablesOnAKnownVersionAndStopsOnDisable() {
        Plugin plugin = server.getPluginManager().getPlugin("Matrix");
        assertTrue(plugin.isEnabled());
        assertSame(plugin, Matrix.getInstance());
        // Player data exists for a player who joined while the plug-in was enabled.
        assertNotNull(Matrix.getInstance().getPlayerData(steve));

        server.getPluginManager().disablePlugin(plugin);
        assertNull(TimeTracker.getInstance());
        AtomicInteger runs = new AtomicInteger();
        IdentifiedRunnable.submit(runs::incrementAndGet);
        // After disabling, a tick no longer runs submitted tasks.
        server.tick();
        assertEquals(0, runs.get());
        // Clearing the static registry keeps anything that submit left there from running in a
        // later test.
        IdentifiedRunnable.getRegistry().clear();
    }

    @Test
    void disablesItselfOnAnUnknownVersion() {
        // The plug-in refuses v1_8_R3 and disables itself during enable.
        StandInServer other = TestServer.start("v1_8_R3");
        assertFalse(other.getPluginManager().getPlugin("Matrix").isEnabled());
    }

    @Test
    void swingsMoveTheClickDeviation() {
        // 45 swings are one starting swing, two batches of 20, and four left over that do not
        // finish a batch. The tolerance of 1.0 below leaves room for intervals that are small but
        // not zero.
        for (int i = 0; i < 45; i++) {
            swing(steve);
        }
        // The first swing and the first batch of 20 only start the clocks; the second batch of
        // near-zero intervals moves the deviation a third of the way to 50.
        assertEquals(50 / 3.0, Matrix.getInstance().getPlayerData(steve).clickDeviation, 1.0);
    }

    @Test
    void keepsTheLastFifteenMovesUntilQuit() {
        // Moves to x 1 through 17 make 17 entries; with 15 kept, the two oldest, x 1 and 2, are
        // gone.
        for (int step = 1; step <= 17; step++) {
            server.move(steve, TestServer.at(world, step, 64, 0.5));
        }
        PlayerMoveTracker tracker = Matrix.getInstance().getMoveTracker();
        assertEquals(15, tracker.getHistory(steve).size());
        // peek gives the oldest entry kept, here the move to x 3.
        assertEquals(3, tracker.getHistory(steve).peek().getLocation().getX());

        server.quit(steve);
        // After quit, the history reads as empty rather than null, and the player's id leaves the
        // tracked set.
        assertEquals(0, tracker.getHistory(steve).size());
        assertFalse(tracker.getTrackedPlayers().contains(steve.getUniqueId()));
    }

    @Test
    void menuHearsItsClicksAndClosesUntilRemoved() {
        List<String> calls = new ArrayList<>();
        // The menu logs each callback so that the order of clicks and closes can be compared at
        // the end.
        InventoryMenu menu = new InventoryMenu(steve, "&aMenu", 9) {
            @Override
            public void onClose() {
                calls.add("close");
            }

            @Override
            public void onSlotClick(int slot) {
                calls.add("click " + slot);
            }
        };
        steve.openInventory(menu.getInventory());
        // A click in a registered menu comes back cancelled, and its slot is passed to
        // onSlotClick.
        assertTrue(steve.clickSlot(4).isCancelled());
        // reopen produces the first close in the log, since it is the only call between the two
        // clicks.
        menu.reopen();
        steve.clickSlot(2);
        // After closeAndRemove, the click on slot 5 is not cancelled, so the menu is out of
        // MenuManager's map. The last close in the log therefore comes from closeAndRemove, not
        // from closeInventory.
        menu.closeAndRemove();
        steve.openInventory(menu.getInventory());
        assertFalse(steve.clickSlot(5).isCancelled());
        steve.closeInventory();
        assertEquals(List.of("click 4", "close", "click 2", "close"), calls);
    }

    @Test
    void eventsReachTheInvolvedPlayersChecks() {
        // Alex joins so that events involving two players show which player's check hears them.
        StandInPlayer alex = server.join("Alex", TestServer.at(world, 2.5, 64, 0.5));
        RecordingCheck steveCheck = record(steve);
        RecordingCheck alexCheck = record(alex);

        Location from = steve.getLocation();
        server.move(steve, TestServer.at(world, 1.5, 64, 0.5));
        // callEvent handles each event before it returns, so the log keeps the firing order. The
        // InventoryClickEvent has no clicked inventory, which MenuManager skips while the check
        // still hears it.
        fire(new PlayerTeleportEvent(steve, from, from), new PlayerDropItemEvent(steve),
                new EntityDamageEvent(steve), new PlayerChangedWorldEvent(steve), new PlayerAnimationEvent(steve),
                new EntityRegainHealthEvent(steve), new PlayerItemConsumeEvent(steve),
                new BlockBreakEvent(world.getBlockAt(0, 63, 0), steve), new InventoryClickEvent(steve, null, 1),
                new BlockPlaceEvent(world.getBlockAt(0, 64, 0), steve), new VehicleEnterEvent(alex, steve),
                new PlayerToggleFlightEvent(steve), new PlayerItemHeldEvent(steve), new PlayerRespawnEvent(steve),
                new EntityShootBowEvent(steve), new PlayerToggleSprintEvent(steve), new AsyncPlayerChatEvent(steve),
                new EntityToggleGlideEvent(steve, true), new PlayerInteractEvent(steve),
                new BlockDamageEvent(steve, world.getBlockAt(0, 63, 0)), new PlayerVelocityEvent(steve),
                new PlayerBedEnterEvent(steve), new PlayerFishEvent(steve, PlayerFishEvent.State.FISHING),
                new PlayerFishEvent(steve, PlayerFishEvent.State.CAUGHT_FISH),
                new EntityDamageByEntityEvent(alex, steve));
        // One tick gives each check a single onTick, after all the events.
        server.tick();

        // A fish event in the CAUGHT_FISH state reaches both onFish and onFishCaught, while
        // FISHING reaches only onFish. The damage by Alex reaches Steve, the damaged entity, as
        // onEntityDamage and then onDamagedByEntity.
        assertEquals(List.of("onMove 0.5>1.5", "onTeleport", "onDropItem", "onEntityDamage", "onSwitchWorld",
                "onPlayerAnimation", "onRegainHealth", "onItemConsume", "onBlockBreak", "onInventoryClick",
                "onBlockPlace", "onVehicleEnter", "onToggleFlight", "onItemHeld", "onRespawn", "onShootBow",
                "onToggleSprint", "onChat", "onToggleGlide true", "onInteract", "onBlockDamage", "onVelocity",
                "onBedEnter", "onFish", "onFish", "onFishCaught", "onEntityDamage", "onDamagedByEntity",
                "onTick"), steveCheck.calls);
        // Alex, as damager, hears only the three attacker-side callbacks of that one event, and
        // then his own tick.
        assertEquals(List.of("onEntityHitEntity", "onEntityHurtEntity", "onEntityAttackEntity", "onTick"),
                alexCheck.calls);
    }

    @Test
    void aCheckThatReturnsTrueCancelsThePacket() {
        RecordingCheck check = record(steve);
        // The first swing is not cancelled, so it goes on to become a PlayerAnimationEvent.
        swing(steve);
        check.cancel = true;
        // With cancel true, the packet stops at onPacketReceiving and no animation event follows.
        swing(steve);
        assertEquals(List.of("packet ARM_ANIMATION", "onPlayerAnimation", "packet ARM_ANIMATION"), check.calls);
    }

    @Test
    void eachTickMovesTheTimestampAndRunsSubmittedTasksOnce() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        IdentifiedRunnable.submit(runs::incrementAndGet);
        server.tick();
        long first = TimeTracker.getInstance().getTimestamp();
        // The 5 ms pause lets the second tick's timestamp be strictly larger.
        Thread.sleep(5);
        server.tick();
        assertTrue(TimeTracker.getInstance().getTimestamp() > first);
        // A submitted task runs on one tick only and then leaves the registry.
        assertEquals(1, runs.get());
        assertTrue(IdentifiedRunnable.getRegistry().isEmpty());
    }

    private static void swing(StandInPlayer player) {
        // The arm-swing packet is fed in as if the client had sent it; it is the packet that
        // PacketUtil.isClickPacket counts as a click.
        ProtocolLibrary.getProtocolManager().receiveClientPacket(player,
                new PacketContainer(PacketType.Play.Client.ARM_ANIMATION));
    }

    private void fire(Event... events) {
        for (Event event : events) {
            server.getPluginManager().callEvent(event);
        }
    }

    private static RecordingCheck record(StandInPlayer player) {
        PlayerData data = Matrix.getInstance().getPlayerData(player);
        RecordingCheck check = new RecordingCheck(data);
        // The recording check goes after the checks that PlayerData already holds, such as
        // ClickSpeedCheck.
        data.getChecks().add(check);
        return check;
    }

    /**
     * Logs each callback by name, some with their arguments, into calls. onPacketReceiving returns
     * cancel, so setting it cancels every packet received after that.
     */
    static class RecordingCheck extends Check {
        final List<String> calls = new ArrayList<>();
        boolean cancel;

        RecordingCheck(PlayerData playerData) {
            super(playerData);
        }

        @Override
        public boolean onPacketReceiving(PacketType packetType, PacketContainer packetContainer) {
            calls.add("packet " + packetType);
            // Returning true has the plug-in cancel the packet.
            return cancel;
        }

        // @formatter:off
        @Override public void onTick() { calls.add("onTick"); }
        /**
         * The from and to x are logged so that the event test can see the positions handed in.
         */
        @Override public void onMove(PlayerMoveEvent e, Location from, Location to) { calls.add("onMove " + from.getX() + ">" + to.getX()); }
        @Override public void onDropItem(PlayerDropItemEvent e) { calls.add("onDropItem"); }
        @Override public void onTeleport(PlayerTeleportEvent e) { calls.add("onTeleport"); }
        @Override public void onEntityDamage(EntityDamageEvent e) { calls.add("onEntityDamage"); }
        @Override public void onFishCaught(PlayerFishEvent e) { calls.add("onFishCaught"); }
        @Override public void onSwitchWorld(PlayerChangedWorldEvent e) { calls.add("onSwitchWorld"); }
        @Override public void onPlayerAnimation(PlayerAnimationEvent e) { calls.add("onPlayerAnimation"); }
        @Override public void onRegainHealth(EntityRegainHealthEvent e) { calls.add("onRegainHealth"); }
        @Override public void onItemConsume(PlayerItemConsumeEvent e) { calls.add("onItemConsume"); }
        @Override public void onBlockBreak(BlockBreakEvent e) { calls.add("onBlockBreak"); }
        @Override public void onDamagedByEntity(EntityDamageByEntityEvent e) { calls.add("onDamagedByEntity"); }
        @Override public void onFish(PlayerFishEvent e) { calls.add("onFish"); }
        @Override public void onEntityHitEntity(EntityDamageByEntityEvent e) { calls.add("onEntityHitEntity"); }
        @Override public void onInventoryClick(InventoryClickEvent e) { calls.add("onInventoryClick"); }
        @Override public void onBlockPlace(BlockPlaceEvent e) { calls.add("onBlockPlace"); }
        @Override public void onVehicleEnter(VehicleEnterEvent e) { calls.add("onVehicleEnter"); }
        @Override public void onToggleFlight(PlayerToggleFlightEvent e) { calls.add("onToggleFlight"); }
        @Override public void onItemHeld(PlayerItemHeldEvent e) { calls.add("onItemHeld"); }
        @Override public void onRespawn(PlayerRespawnEvent e) { calls.add("onRespawn"); }
        @Override public void onShootBow(EntityShootBowEvent e) { calls.add("onShootBow"); }
        @Override public void onEntityHurtEntity(EntityDamageByEntityEvent e) { calls.add("onEntityHurtEntity"); }
        @Override public void onToggleSprint(PlayerToggleSprintEvent e) { calls.add("onToggleSprint"); }
        @Override public void onEntityAttackEntity(EntityDamageByEntityEvent e) { calls.add("onEntityAttackEntity"); }
        @Override public void onChat(AsyncPlayerChatEvent e) { calls.add("onChat"); }
        /**
         * Only the new gliding state reaches this callback, not the event.
         */
        @Override public void onToggleGlide(boolean gliding) { calls.add("onToggleGlide " + gliding); }
        @Override public void onInteract(PlayerInteractEvent e) { calls.add("onInteract"); }
        @Override public void onBlockDamage(BlockDamageEvent e) { calls.add("onBlockDamage"); }
        @Override public void onVelocity(PlayerVelocityEvent e) { calls.add("onVelocity"); }
        @Override public void onBedEnter(PlayerBedEnterEvent e) { calls.add("onBedEnter"); }
        // @formatter:on
    }
}
