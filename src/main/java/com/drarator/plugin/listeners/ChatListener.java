package com.drarator.plugin.listeners;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.managers.DetectionManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private final DraraTorPlugin plugin;

    public ChatListener(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST lets this cancel before other handlers see the message. Already-cancelled chat is
     * skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // Check muted
        if (plugin.getPlayerDataManager().isMuted(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageUtils().getPrefix() +
                    plugin.getMessageUtils().get("chat-muted"));
            return;
        }

        // Skip very short messages
        int minLen = plugin.getConfig().getInt("detection.min-message-length", 3);
        // Length is counted in characters. With the default of 3, "hi" is never scanned.
        if (message.length() < minLen) return;

        // Check general enabled
        if (!plugin.getConfig().getBoolean("general.enabled", true)) return;

        // Check scan-chat enabled
        if (!plugin.getConfig().getBoolean("detection.scan-chat", true)) return;

        // Check bypass
        if (player.hasPermission("drarator.bypass")) return;

        // Check exempt
        if (plugin.getPlayerDataManager().isExempt(player.getUniqueId())) return;

        // Chat is already async, so detection runs here and handling is dispatched to the main thread
        String match = plugin.getPatternManager().detect(message);
        // A null result means no pattern matched.
        if (match == null) return;

        // Detected — cancel the event
        event.setCancelled(true);
        player.sendMessage(plugin.getMessageUtils().getPrefix() +
                plugin.getMessageUtils().get("ad-blocked"));

        // Handle punishment on main thread
        // runTask defers the handling to the main server thread on a later tick.
        Bukkit.getScheduler().runTask(plugin, () ->
                plugin.getDetectionManager().handleDetected(
                        player, message, match, DetectionManager.ScanType.CHAT));
    }
}
