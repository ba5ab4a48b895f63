// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** plugin.yml, read as plain YAML: its permission keys hold dots that are not paths. */
public class PluginDescriptionFile {

    private final Map<?, ?> yaml;

    public PluginDescriptionFile(InputStream in) {
        Object root = new Yaml().load(in);
        this.yaml = root instanceof Map<?, ?> map ? map : Map.of();
    }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public Map<String, Map<?, ?>> getCommands() { return section("commands"); }
    public Map<String, Map<?, ?>> getPermissions() { return section("permissions"); }

    private Map<String, Map<?, ?>> section(String key) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? m : Map.of()));
        }
        return out;
    }
}
