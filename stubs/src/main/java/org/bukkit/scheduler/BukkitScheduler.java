// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server's main thread, on a later tick. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);
}
