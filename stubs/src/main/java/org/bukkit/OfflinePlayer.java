// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
}
