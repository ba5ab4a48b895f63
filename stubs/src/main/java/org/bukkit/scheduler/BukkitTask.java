// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.scheduler;

/** A scheduled task that has not run yet can still be cancelled. */
public interface BukkitTask {
    void cancel();
}
