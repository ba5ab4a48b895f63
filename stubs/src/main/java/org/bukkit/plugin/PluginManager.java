// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}
