// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager: loads plug-ins and dispatches events.
package org.bukkit.plugin;

import java.io.File;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /**
     * Loads, but does not enable, the plug-in in a jar or in a directory holding plugin.yml.
     */
    Plugin loadPlugin(File file);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(Plugin plugin);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    void disablePlugins();

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
