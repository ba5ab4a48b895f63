// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event caused by a player; the cancel flag serves the subclasses that are Cancellable. */
public abstract class PlayerEvent extends Event {

    private final Player player;
    private boolean cancelled;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
