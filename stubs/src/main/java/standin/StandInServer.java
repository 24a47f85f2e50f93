// Stand-in server: a small in-memory server behind the stand-in Bukkit API, driven by tests.
package standin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;

public class StandInServer implements Server {
    private final Logger logger = newLogger("");
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ItemFactory itemFactory = material -> material.isAir() ? null : new StandInItemMeta();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<StandInPlayer> players = new ArrayList<>();

    public StandInServer() {
    }

    /**
     * Starts the server of a version such as "v1_16_R3" (its CraftServer subclass), or a plain
     * stand-in server when that version has none, and makes it Bukkit's server. The plug-ins of
     * the server it replaces are disabled.
     */
    public static StandInServer start(String version) {
        StandInServer server;
        try {
            server = (StandInServer) Class.forName("org.bukkit.craftbukkit." + version + ".CraftServer")
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            server = new StandInServer();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start the server of " + version, e);
        }
        if (Bukkit.getServer() != null) {
            Bukkit.getServer().getPluginManager().disablePlugins();
        }
        Bukkit.setServer(server);
        return server;
    }

    /**
     * A logger printing to standard output, each line after the prefix.
     */
    static Logger newLogger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + prefix + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    protected StandInWorld newWorld(String name) {
        return new StandInWorld(this, name);
    }

    protected StandInPlayer newPlayer(String name, UUID id, Location location) {
        return new StandInPlayer(this, name, id, location);
    }

    public StandInWorld addWorld(String name) {
        StandInWorld world = newWorld(name);
        worlds.put(name, world);
        return world;
    }

    /**
     * Puts a player online (with the offline-mode id of its name) and fires PlayerJoinEvent.
     */
    public StandInPlayer join(String name, Location location) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = newPlayer(name, id, location);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Fires PlayerQuitEvent, then takes the player offline.
     */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
    }

    /**
     * Fires PlayerMoveEvent from the player's location; unless a listener cancels it, the player
     * ends up at the event's getTo(). Returns whether the move happened.
     */
    public boolean move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to.clone());
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        ((StandInPlayer) player).setLocation(event.getTo());
        return true;
    }

    /**
     * Handles a client packet no listener cancelled: an arm swing fires PlayerAnimationEvent and,
     * unless that is cancelled, counts as the player's swing.
     */
    void handlePacket(StandInPlayer player, PacketContainer packet) {
        if (packet.getType() == PacketType.Play.Client.ARM_ANIMATION) {
            PlayerAnimationEvent event = new PlayerAnimationEvent(player);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                player.swing();
            }
        }
    }

    /**
     * Advances one tick, running the scheduled tasks that fall due.
     */
    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    public long getCurrentTick() {
        return scheduler.getCurrentTick();
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    /**
     * Read from the package name, such as "1.16" for the v1_16_R3 server.
     */
    private String getMinecraftVersion() {
        String pkg = getClass().getPackage().getName();
        String version = pkg.substring(pkg.lastIndexOf('.') + 1);
        return version.contains("_R") ? version.substring(1, version.indexOf("_R")).replace('_', '.') : version;
    }

    @Override
    public String getVersion() {
        return getName() + " (MC: " + getMinecraftVersion() + ")";
    }

    @Override
    public String getBukkitVersion() {
        return getMinecraftVersion() + "-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }
}
