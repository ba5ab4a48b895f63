// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {

    private final BookMeta newBookMeta;

    public PlayerEditBookEvent(Player player, BookMeta newBookMeta) {
        super(player);
        this.newBookMeta = newBookMeta;
    }

    public BookMeta getNewBookMeta() { return newBookMeta; }
}
