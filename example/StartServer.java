// Example: does the server's part for the plug-in, on the stand-in server of stubs/. It starts the
// server as one version, loads the built plug-in jar, lets a player walk and swing, and prints what
// the plug-in then holds. Run it as the README says.
import java.io.File;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import me.quanebex.matrix.Matrix;
import me.quanebex.matrix.TimeTracker;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

public class StartServer {
    public static void main(String[] args) throws Exception {
        // With no argument the run uses v1_16_R3, one of the names Matrix.createNms maps to an
        // adapter.
        String version = args.length > 0 ? args[0] : "v1_16_R3";
        StandInServer server = StandInServer.start(version);
        Plugin plugin = server.getPluginManager().loadPlugin(new File("plugin/target/matrix-1.0.0.jar"));
        server.getPluginManager().enablePlugin(plugin);
        // onEnable disables the plug-in itself when no adapter matches its version, so the run
        // stops here.
        if (!plugin.isEnabled()) {
            System.out.println("On " + version + " the plug-in disabled itself.");
            return;
        }
        World world = server.addWorld("world");
        // Lays a 17 by 17 stone floor at y 63, with x and z from -8 to 8, so the player at y 64
        // stands on solid blocks.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        Player player = server.join("Steve", new Location(world, 0.5, 64, 0.5));
        // Makes six moves of 0.25 blocks along X, from x 0.5 to x 2.0. Each move is followed by
        // one tick so the plug-in's tick task runs between moves, and the 50 ms sleep matches one
        // tick.
        for (int step = 1; step <= 6; step++) {
            server.move(player, new Location(world, 0.5 + step * 0.25, 64, 0.5));
            server.tick();
            Thread.sleep(50);
        }
        // Reads the timestamp before the swings, so the printed pair shows the TimeTracker
        // timestamp before and after the final tick.
        long timestamp = TimeTracker.getInstance().getTimestamp();
        // Sends 45 arm-swing packets through ProtocolLibrary as if the client had sent them, so
        // each reaches Matrix's packet listener and every check of the player.
        for (int swing = 0; swing < 45; swing++) {
            ProtocolLibrary.getProtocolManager().receiveClientPacket(player,
                    new PacketContainer(PacketType.Play.Client.ARM_ANIMATION));
        }
        server.tick();

        Matrix matrix = Matrix.getInstance();
        System.out.println("Server version: " + version);
        System.out.println("Move history: " + matrix.getMoveTracker().getHistory(player).size());
        System.out.println("Click deviation: " + matrix.getPlayerData(player).clickDeviation);
        System.out.println("Timestamp: " + timestamp + " -> " + TimeTracker.getInstance().getTimestamp());
        System.out.println("NMS adapter: " + matrix.getNms().getClass().getName());
        // Quitting fires PlayerQuitEvent, which drops the player's PlayerData; the next line shows
        // whether the move history outlives it.
        server.quit(player);
        System.out.println("Move history after quit: " + matrix.getMoveTracker().getHistory(player).size());
        server.getPluginManager().disablePlugin(plugin);
    }
}
