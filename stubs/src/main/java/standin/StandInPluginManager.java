// Stand-in server's plug-in manager: loads plug-ins from plugin.yml, enables them, dispatches events.
package standin;

import com.comphenix.protocol.ProtocolLibrary;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private record Registration(Listener listener, Method method, EventHandler handler, Plugin plugin, Object handlers) {
    }

    public StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /**
     * Classes resolve parent-first, so a plug-in already on the class path keeps its classes.
     * Dependencies are not checked.
     */
    @Override
    public Plugin loadPlugin(File file) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + file);
            }
            PluginDescriptionFile description;
            try (InputStream in = yml.openStream()) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            invoke(plugin, "init", new Class<?>[] {Server.class, PluginDescriptionFile.class, File.class, Logger.class},
                    server, description, new File(file.getAbsoluteFile().getParentFile(), description.getName()),
                    StandInServer.newLogger("[" + description.getName() + "] "));
            plugins.put(description.getName(), plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot load the plug-in in " + file, e);
        }
    }

    private static void invoke(Plugin plugin, String name, Class<?>[] types, Object... args) {
        try {
            Method method = JavaPlugin.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled();
    }

    /**
     * Marks the plug-in enabled, then runs onEnable; a plug-in whose onEnable throws is disabled.
     */
    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // Unlike Bukkit, no PluginEnableEvent is fired after enabling, so listeners waiting
            // for other plug-ins to enable hear nothing.
            invoke(plugin, "setEnabled", new Class<?>[] {boolean.class}, true);
        } catch (RuntimeException | Error e) {
            server.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /**
     * Runs onDisable, then cancels the plug-in's tasks and drops its event and packet listeners.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            // Unlike Bukkit, no PluginDisableEvent is fired here.
            invoke(plugin, "setEnabled", new Class<?>[] {boolean.class}, false);
        } catch (RuntimeException | Error e) {
            server.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        registrations.removeIf(r -> r.plugin() == plugin);
        ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
    }

    @Override
    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            disablePlugin(list.get(i));
        }
    }

    /**
     * Registers each @EventHandler method taking one Event parameter.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This stub registers handlers for a plug-in that is not enabled, where Bukkit throws
        // IllegalPluginAccessException.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getName() + " has an invalid event handler: " + method);
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(listener, method, handler, plugin, handlerList(method.getParameterTypes()[0])));
        }
    }

    /**
     * The handler list an event type shares: its own, or the nearest supertype's that declares one.
     */
    private static Object handlerList(Class<?> type) {
        try {
            return type.getMethod("getHandlerList").invoke(null);
        } catch (ReflectiveOperationException e) {
            // An event type without getHandlerList gets a null list here, so its handlers are
            // registered but never called. Bukkit instead refuses to register them and throws
            // IllegalPluginAccessException.
            return null;
        }
    }

    /**
     * Calls every handler of the event's handler list taking its class or a supertype, LOWEST
     * priority first, so a subclass with a list of its own does not reach its parent's handlers; a handler
     * that throws is logged and the rest still run.
     */
    @Override
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.handlers() == event.getHandlers() && r.method().getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                matching.add(r);
            }
        }
        matching.sort(Comparator.comparing(r -> r.handler().priority()));
        for (Registration r : matching) {
            boolean cancelled = event instanceof Cancellable c && c.isCancelled();
            if (!r.plugin().isEnabled() || r.handler().ignoreCancelled() && cancelled) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE,
                        "Could not pass " + event.getEventName() + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
