// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: the contents of plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend = new ArrayList<>();
    private final String apiVersion;

    /**
     * Reads plugin.yml; name and main are required.
     */
    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        // Bukkit's throws InvalidDescriptionException here and also requires a version.
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = String.valueOf(map.get("version"));
        apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        if (map.get("depend") instanceof List) {
            ((List<?>) map.get("depend")).forEach(d -> depend.add(d.toString()));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /**
     * Returns the list itself, so callers can change it; Bukkit's list is immutable.
     */
    public List<String> getDepend() {
        return depend;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
