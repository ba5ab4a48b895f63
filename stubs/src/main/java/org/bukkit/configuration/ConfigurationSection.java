// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Nested sections addressed by dotted paths; keys are always strings. */
public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Defaults are never consulted, whereas the server's get falls back to the root's defaults for
     * an unset path.
     */
    public Object get(String path) {
        // The separator is fixed at a dot; the server uses the one set in the configuration's
        // options.
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    /** A map becomes a section; null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new ConfigurationSection());
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((k, v) -> child.set(String.valueOf(k), v));
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** A new list on each call; an absent key gives an empty one. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every non-null element is kept as text; the server keeps only strings and primitive
        // wrappers.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) list.add(o.toString());
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(c -> keys.add(k + "." + c));
        });
        return keys;
    }

    /** Plain maps and lists, as written to YAML. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}
