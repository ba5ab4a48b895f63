// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.command;

public class Command {
}
