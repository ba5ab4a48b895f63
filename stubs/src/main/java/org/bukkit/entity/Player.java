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

    public Player(Server server, String name, String address, boolean op, Set<String> grants) {
        this.server = server;
        this.name = name;
        // Unresolved and always on port 25565, unlike a server, which reports the client's own
        // connection address.
        this.address = InetSocketAddress.createUnresolved(address, 25565);
        this.op = op;
        this.grants = grants;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return Server.offlineUuid(name); }
    public InetSocketAddress getAddress() { return address; }
    public boolean isOp() { return op; }
    public Set<String> getGrants() { return grants; }
    public boolean isOnline() { return server.getPlayer(name) == this; }
    public Location getLocation() { return location; }
    /**
     * Only stores the location, while Bukkit's teleport fires an event and returns a boolean.
     */
    public void teleport(Location to) { location = to; }

    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    @Override public void sendMessage(String message) { if (isOnline()) server.print("[to " + name + "] " + message); }

    public void kickPlayer(String reason) {
        server.print("[kicked " + name + "] " + reason);
        server.quit(name);
    }
}
