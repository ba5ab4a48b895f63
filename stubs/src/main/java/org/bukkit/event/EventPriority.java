// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
