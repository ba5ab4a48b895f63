// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** The static calls, answered by the one running stand-in server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server server) { Bukkit.server = server; }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static BukkitScheduler getScheduler() { return server; }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
}
