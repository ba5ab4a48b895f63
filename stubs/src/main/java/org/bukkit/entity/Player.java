// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** An online player of the stand-in server; its messages and kick go to the server's output. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {

    private final Server server;
    private final String name;
    private final InetSocketAddress address;
    private final boolean op;
    private final Set<String> grants;
    private Location location = new Location(0, 0, 0);
    private boolean online = true;

    public Player(Server server, String name, String address, boolean op, Set<String> grants) {
        this.server = server;
        this.name = name;
        this.address = InetSocketAddress.createUnresolved(address, 25565);
        this.op = op;
        this.grants = grants;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return Server.offlineUuid(name); }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOp() { return op; }
    public Set<String> getGrants() { return grants; }
    public boolean isOnline() { return online; }
    public Location getLocation() { return location; }
    public void teleport(Location to) { location = to; }

    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + message); }

    public void kickPlayer(String reason) {
        online = false;
        server.quit(name);
        server.print("[kicked " + name + "] " + reason);
    }
}
