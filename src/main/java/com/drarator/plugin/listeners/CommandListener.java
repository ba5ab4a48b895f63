/*
 * Scans the arguments of player commands listed under detection.blocked-commands and cancels the
 * command when the detection manager flags them. The handler runs at LOWEST priority, before the
 * command executes, and ignores events already cancelled.
 */
package com.drarator.plugin.listeners;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.managers.DetectionManager;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final DraraTorPlugin plugin;

    public CommandListener(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage(); // e.g. "/me message here"

        if (message == null || message.length() < 2) return;

        // Extract the base command and arguments
        String[] parts = message.split(" ", 2);
        // Example: "/MSG Steve hello" splits into baseCmd "/msg" and content "Steve hello", so the
        // player name is part of the scanned content.
        String baseCmd = parts[0].toLowerCase();
        List<String> blockedCmds = plugin.getConfig().getStringList("detection.blocked-commands");

        boolean shouldScan = false;
        for (String blocked : blockedCmds) {
            // A config entry matches whether written with or without its slash, since "msg" and
            // "/msg" both normalize to "/msg"; an empty or missing list scans nothing.
            if (baseCmd.equals(blocked.toLowerCase()) ||
                baseCmd.equals("/" + blocked.toLowerCase().replace("/", ""))) {
                shouldScan = true;
                break;
            }
        }

        if (!shouldScan) return;

        // Get command content (everything after /commandname)
        String content = parts.length > 1 ? parts[1] : "";
        if (content.isEmpty()) return;

        boolean detected = plugin.getDetectionManager().scan(player, content,
                DetectionManager.ScanType.COMMAND);

        if (detected) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageUtils().getPrefix() +
                    plugin.getMessageUtils().get("ad-blocked-command"));
        }
    }
}
