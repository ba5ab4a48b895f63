/*
 * Cancels each move of a player whom the player data manager marks as frozen, unless the move only
 * changes where the player looks.
 */
package com.drarator.plugin.listeners;

import com.drarator.plugin.DraraTorPlugin;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class FreezeListener implements Listener {

    private final DraraTorPlugin plugin;

    public FreezeListener(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a change of position is cancelled, so a frozen player can still look around.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getPlayerDataManager().isFrozen(event.getPlayer().getUniqueId())) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        // Only X, Y and Z are compared, not yaw or pitch: a move from (0,0,0) to (0,0,0) with a
        // new facing passes, while a move to (1,0,0) is cancelled.
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }
}
