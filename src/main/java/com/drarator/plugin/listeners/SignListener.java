/*
 * Scans the text of a sign being placed or edited as a single string and cancels the change, with
 * a message to the player, when the detection manager flags it.
 */
package com.drarator.plugin.listeners;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.managers.DetectionManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

public class SignListener implements Listener {

    private final DraraTorPlugin plugin;

    public SignListener(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        String[] lines = event.getLines();

        // Join all non-empty lines into one string for scanning
        StringBuilder combined = new StringBuilder();
        for (String line : lines) {
            if (line != null && !line.isEmpty()) {
                // Joining with spaces lets text spread across lines be scanned together; for
                // example, lines "a", "", "b", "c" give "a b c" once the trailing space is
                // trimmed.
                combined.append(line).append(" ");
            }
        }

        String content = combined.toString().trim();
        // A sign with only empty lines is never scanned.
        if (content.isEmpty()) return;

        boolean detected = plugin.getDetectionManager().scan(player, content, DetectionManager.ScanType.SIGN);

        if (detected) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageUtils().getPrefix() +
                    plugin.getMessageUtils().get("ad-blocked-sign"));
        }
    }
}
