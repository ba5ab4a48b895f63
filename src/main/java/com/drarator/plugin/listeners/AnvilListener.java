/*
 * Stops a player from taking an anvil result whose rename text the detection manager flags as an
 * ad, and tells the player why. Clicks in other inventories or slots, clicks by non-players, and
 * empty rename text are let through without a scan.
 */
package com.drarator.plugin.listeners;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.managers.DetectionManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.AnvilInventory;

public class AnvilListener implements Listener {

    // Raw slot of an anvil's result; taking the item from it applies the rename.
    private static final int RESULT_SLOT = 2;

    private final DraraTorPlugin plugin;

    public AnvilListener(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs this before handlers of higher priority, and ignoreCancelled skips clicks that
     * are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAnvilTake(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof AnvilInventory anvil)) return;
        if (event.getRawSlot() != RESULT_SLOT) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;

        String name = anvil.getRenameText();
        if (name == null || name.isEmpty()) return;

        boolean detected = plugin.getDetectionManager().scan(player, name, DetectionManager.ScanType.ANVIL);

        if (detected) {
            // Cancelling the click keeps the renamed item in the anvil, so the flagged name never
            // leaves it.
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageUtils().getPrefix() +
                    plugin.getMessageUtils().get("ad-blocked"));
        }
    }
}
