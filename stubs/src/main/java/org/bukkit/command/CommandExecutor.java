// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
