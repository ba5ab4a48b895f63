/*
 * Scans a book being edited or signed, the title first and then each page in order. It cancels the
 * edit as soon as any piece is reported as an advertisement and tells the player why. Handling
 * runs at LOWEST priority and skips events already cancelled.
 */
package com.drarator.plugin.listeners;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.managers.DetectionManager;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.meta.BookMeta;

public class BookListener implements Listener {

    private final DraraTorPlugin plugin;

    public BookListener(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBookEdit(PlayerEditBookEvent event) {
        Player player = event.getPlayer();
        BookMeta meta = event.getNewBookMeta();

        // Check title
        String title = meta.getTitle();
        if (title != null && !title.isEmpty()) {
            if (scanAndCancel(player, title, event)) return;
        }

        // Check all pages
        List<String> pages = meta.getPages();
        // The loop returns at the first flagged page, so an edit yields at most one detection and
        // later pages are not scanned.
        for (String page : pages) {
            if (page != null && !page.isEmpty()) {
                if (scanAndCancel(player, page, event)) return;
            }
        }
    }

    private boolean scanAndCancel(Player player, String content, PlayerEditBookEvent event) {
        // Each piece is scanned on its own, so text split across a page boundary is not seen as
        // one string.
        boolean detected = plugin.getDetectionManager().scan(player, content, DetectionManager.ScanType.BOOK);
        if (detected) {
            event.setCancelled(true);
            player.sendMessage(plugin.getMessageUtils().getPrefix() +
                    plugin.getMessageUtils().get("ad-blocked-book"));
            return true;
        }
        return false;
    }
}
