package me.quanebex.matrix;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import standin.StandInServer;

/**
 * Starts the stand-in server as one version and enables the plug-in from its plugin.yml, as a
 * server does.
 */
final class TestServer {
    static StandInServer start(String version) {
        StandInServer server = StandInServer.start(version);
        Plugin plugin = server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
        return server;
    }

    /**
     * A world with a stone floor from -4 to 4 in X and Z, its top at y 64.
     */
    static World floor(StandInServer server) {
        World world = server.addWorld("world");
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        return world;
    }

    static Location at(World world, double x, double y, double z) {
        return new Location(world, x, y, z);
    }
}
