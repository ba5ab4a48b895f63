/*
 * Screens player-written text from chat, signs, books, commands and anvils for advertising, and
 * runs the response when something is found. scan applies its gates in order: the global switch,
 * the per-type switch, the bypass permission, then exemption. Only then does it ask the pattern
 * manager for a match. On a hit, handleDetected logs to console and file, alerts staff unless
 * maintenance mode is on, bumps the stored violation count and hands the new count to the
 * punishment manager. Every setting is read from the live config on each call, so a config reload
 * takes effect without rebuilding this object.
 */
package com.drarator.plugin.managers;

import com.drarator.plugin.DraraTorPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class DetectionManager {

    private final DraraTorPlugin plugin;

    public DetectionManager(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Core scan ────────────────────────────────────────────────────

    public enum ScanType { CHAT, SIGN, BOOK, COMMAND, ANVIL }

    /**
     * Scan text for ads / IPs / domains.
     * Returns true if a violation was detected and handled.
     */
    public boolean scan(Player player, String content, ScanType type) {
        // The cheap config and permission gates run before any regex work; any one of them turning
        // false means the text is never inspected.
        if (!plugin.getConfig().getBoolean("general.enabled", true)) return false;
        if (!isScanTypeEnabled(type)) return false;
        if (player.hasPermission("drarator.bypass")) return false;
        if (plugin.getPlayerDataManager().isExempt(player.getUniqueId())) return false;

        // A null result means the text is clean; anything else is a tagged description such as
        // "[DOMAIN] …".
        String match = plugin.getPatternManager().detect(content);
        if (match == null) return false;

        // The true return tells the caller a violation was already logged, reported and counted
        // here.
        handleDetected(player, content, match, type);
        return true;
    }

    /** Called when something is detected. */
    public void handleDetected(Player player, String content, String match, ScanType type) {
        // Console log
        plugin.getLogger().info("[Detection] " + player.getName() + " triggered "
                + type.name() + " | match=" + match);

        // File log
        plugin.getFileLogger().logViolation(player.getName(), type.name(), content);

        // Notify staff (if not in maintenance)
        boolean maintenance = plugin.getConfig().getBoolean("general.maintenance", false);
        // Maintenance mode only silences staff alerts; file logging, violation counting and
        // auto-punishment still run.
        if (!maintenance) {
            notifyStaff(player, content, type);
        }

        // Increment violations + check punishments
        int violations = plugin.getPlayerDataManager().incrementViolations(player.getUniqueId());
        // The punishment manager receives the count after the increment, so a player's first
        // offence arrives as 1.
        plugin.getPunishmentManager().handleAutoPunish(player, violations);
    }

    private boolean isScanTypeEnabled(ScanType type) {
        // The switch expression over the enum has no default, so adding a ScanType without a case
        // here fails to compile.
        return switch (type) {
            case CHAT    -> plugin.getConfig().getBoolean("detection.scan-chat", true);
            case SIGN    -> plugin.getConfig().getBoolean("detection.scan-signs", true);
            case BOOK    -> plugin.getConfig().getBoolean("detection.scan-books", true);
            case COMMAND -> plugin.getConfig().getBoolean("detection.scan-commands", true);
            case ANVIL   -> plugin.getConfig().getBoolean("detection.scan-anvil", true);
        };
    }

    private void notifyStaff(Player offender, String content, ScanType type) {
        if (!plugin.getConfig().getBoolean("general.notify-staff", true)) return;

        // CHAT and ANVIL share the generic message key; the other three types have their own.
        String notifyKey = switch (type) {
            case SIGN    -> "staff-notify-sign";
            case BOOK    -> "staff-notify-book";
            case COMMAND -> "staff-notify-command";
            default      -> "staff-notify";
        };

        // Long content is cut to 60 characters plus "...", e.g. a 75-character message shows as 63
        // characters.
        String preview = content.length() > 60 ? content.substring(0, 60) + "..." : content;
        String msg = plugin.getMessageUtils().get(notifyKey,
                "%player%", offender.getName(),
                "%message%", preview);

        for (Player p : Bukkit.getOnlinePlayers()) {
            // The offender never sees their own alert, even with drarator.notify.
            if (p.equals(offender)) continue;
            // Staff need the notify permission and must not have switched alerts off in the player
            // data manager.
            if (!p.hasPermission("drarator.notify")) continue;
            if (!plugin.getPlayerDataManager().hasNotificationsEnabled(p.getUniqueId())) continue;
            p.sendMessage(msg);
        }
        // Also send to console
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    // ─── Debug mode ───────────────────────────────────────────────────

    public boolean isDebugEnabled() {
        // Read fresh on every call, so toggling the config and reloading switches debug without a
        // restart.
        return plugin.getConfig().getBoolean("general.debug", false);
    }
}
