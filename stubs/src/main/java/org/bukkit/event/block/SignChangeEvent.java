// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class SignChangeEvent extends PlayerEvent implements Cancellable {

    private final String[] lines;

    public SignChangeEvent(Player player, String[] lines) {
        super(player);
        this.lines = lines;
    }

    public String[] getLines() { return lines; }
}
