/*
 * The plug-in's entry point. onEnable publishes the instance and sets up the time tracker, menus
 * and move tracker. It then picks an NMS adapter from the server's package name and disables
 * itself if none fits. Only after that does it create PlayerData for players already online,
 * listen to client packets, register CheckEventListener and start a per-tick task. Packets, events
 * and ticks all reach the same per-player check lists in the players map, and onDisable stops the
 * tick task and packet listeners and clears the time tracker.
 */
package me.quanebex.matrix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import me.quanebex.matrix.nms.NMSVisitor;
import me.quanebex.matrix.nms.versions.v1_13_r1.NMS_V1_13_R1;
import me.quanebex.matrix.nms.versions.v1_13_r2.NMS_V1_13_R2;
import me.quanebex.matrix.nms.versions.v1_14_r1.NMS_V1_14_R1;
import me.quanebex.matrix.nms.versions.v1_15_r1.NMS_V1_15_R1;
import me.quanebex.matrix.nms.versions.v1_16_r1.NMS_V1_16_R1;
import me.quanebex.matrix.nms.versions.v1_16_r2.NMS_V1_16_R2;
import me.quanebex.matrix.nms.versions.v1_16_r3.NMS_V1_16_R3;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plug-in's main class: it sets up the shared parts, each online player's checks, and hands
 * them packets, events and ticks.
 */
public class Matrix extends JavaPlugin {
    /**
     * Checks receive only these client packet types through onPacketReceiving; the listener
     * subscribes to no others.
     */
    private static final PacketType[] CLIENT_PACKETS = {
            PacketType.Play.Client.ARM_ANIMATION, PacketType.Play.Client.USE_ENTITY,
            PacketType.Play.Client.BLOCK_DIG, PacketType.Play.Client.BLOCK_PLACE,
            PacketType.Play.Client.USE_ITEM, PacketType.Play.Client.FLYING,
            PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK,
            PacketType.Play.Client.LOOK
    };

    /**
     * Assigned first in onEnable, before any later step that calls getInstance.
     */
    private static Matrix instance;
    /**
     * Guards read by the plug-in's classes; while set, they take their normal branches.
     */
    private static final int[] flags = new int[0];
    private static final int[] flowGuard = new int[0];

    /**
     * Keyed by UUID. Filled for players online at enable and on each join, and emptied on quit.
     */
    private final Map<UUID, PlayerData> players = new HashMap<>();
    private MenuManager menuManager;
    private PlayerMoveTracker moveTracker;
    private NMSVisitor nms;
    private BukkitTask tickTask;

    public static Matrix getInstance() {
        return instance;
    }

    public static int[] flags() {
        return flags;
    }

    public static int[] flowGuard() {
        return flowGuard;
    }

    @Override
    public void onEnable() {
        instance = this;
        TimeTracker.ensureInstance();
        menuManager = new MenuManager();
        getServer().getPluginManager().registerEvents(menuManager, this);
        moveTracker = new PlayerMoveTracker();

        String serverPackage = getServer().getClass().getPackage().getName();
        // Takes the last segment of the server class's package name; for example, a package ending
        // in .v1_16_R3 gives "v1_16_R3".
        String version = serverPackage.substring(serverPackage.lastIndexOf('.') + 1);
        nms = createNms(version);
        // Returning here skips the packet listener, event listener and tick task, so no check
        // runs; onDisable still works because it tests tickTask for null.
        if (nms == null) {
            getLogger().severe("Server version " + version + " is not supported; disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Players already online at enable, such as after a reload, get PlayerData here, because
        // no join event will come for them.
        getServer().getOnlinePlayers().forEach(this::addPlayer);
        ProtocolLibrary.getProtocolManager().addPacketListener(
                new PacketAdapter(this, ListenerPriority.NORMAL, CLIENT_PACKETS) {
                    @Override
                    public void onPacketReceiving(PacketEvent event) {
                        for (Check check : getChecks(event.getPlayer())) {
                            // Every check sees the packet even after an earlier one asked to
                            // cancel; a single true from any check cancels it.
                            if (check.onPacketReceiving(event.getPacketType(), event.getPacket())) {
                                event.setCancelled(true);
                            }
                        }
                    }
                });
        getServer().getPluginManager().registerEvents(new CheckEventListener(this), this);
        // A delay of 1 and a period of 1 tick mean tick runs once per server tick, on the main
        // thread.
        tickTask = getServer().getScheduler().runTaskTimer(this, this::tick, 1L, 1L);
    }

    @Override
    public void onDisable() {
        if (tickTask != null) {
            tickTask.cancel();
        }
        ProtocolLibrary.getProtocolManager().removePacketListeners(this);
        TimeTracker.clearInstance();
    }

    private static NMSVisitor createNms(String version) {
        switch (version) {
            case "v1_13_R1":
                return new NMS_V1_13_R1();
            case "v1_13_R2":
                return new NMS_V1_13_R2();
            case "v1_14_R1":
                return new NMS_V1_14_R1();
            case "v1_15_R1":
                return new NMS_V1_15_R1();
            case "v1_16_R1":
                return new NMS_V1_16_R1();
            case "v1_16_R2":
                return new NMS_V1_16_R2();
            case "v1_16_R3":
                return new NMS_V1_16_R3();
            // Any name outside these seven gives null, and onEnable treats that as an unsupported
            // version.
            default:
                return null;
        }
    }

    private void tick() {
        // Updated before the queued tasks and the checks run, so all of them read this tick's
        // time.
        TimeTracker.updateTimestamp();
        // Each submitted task runs once: it leaves the registry before it runs.
        for (IdentifiedRunnable runnable : IdentifiedRunnable.getRegistry()) {
            IdentifiedRunnable.getRegistry().remove(runnable);
            runnable.getTask().run();
        }
        // Each check's onTick runs after the queued tasks, player by player in map order.
        players.values().forEach(data -> data.getChecks().forEach(Check::onTick));
    }

    void addPlayer(Player player) {
        // put replaces an existing entry, so adding the same player twice throws away the old
        // checks and their state.
        players.put(player.getUniqueId(), new PlayerData(player));
    }

    void removePlayer(Player player) {
        players.remove(player.getUniqueId());
    }

    public PlayerData getPlayerData(Player player) {
        return players.get(player.getUniqueId());
    }

    List<Check> getChecks(Player player) {
        PlayerData data = getPlayerData(player);
        // A player without PlayerData, for example one who has quit, yields an empty immutable
        // list, so callers can loop without a null test.
        return data == null ? List.of() : data.getChecks();
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public PlayerMoveTracker getMoveTracker() {
        return moveTracker;
    }

    public NMSVisitor getNms() {
        return nms;
    }
}
