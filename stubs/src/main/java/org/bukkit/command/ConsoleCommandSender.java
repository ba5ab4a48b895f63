// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.command;

import org.bukkit.Server;

/** The console holds every permission; its messages print as they are. */
public class ConsoleCommandSender implements CommandSender {

    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print(message); }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
