/*
 * Applies staff and automatic punishments by changing mute, freeze and violation state through the
 * player data manager, or Bukkit's name and IP ban lists, then telling the target, the staff
 * sender and every notified staff member, and writing a line to the plugin's file logger.
 * handleAutoPunish reads a per-violation-count threshold entry from config, or a default action
 * once the count passes the highest numeric threshold, and hands it to applyAutoPunishment.
 * applyAutoPunishment re-runs the same staff methods with the console as sender, so automatic and
 * manual punishments produce identical messages and logs. The autoUnfreezeTasks map is shared by
 * the automatic freeze path, which fills it, and unfreeze, which cancels and removes entries.
 */
package com.drarator.plugin.managers;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.utils.MessageUtils;
import com.drarator.plugin.utils.TimeUtils;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles all staff-initiated and automatic punishments:
 * warn, mute, kick, ban, tempban, ipban, and auto-punish thresholds.
 *
 * Frozen-player auto-unfreeze uses a Bukkit scheduler task (one task per freeze).
 */
public class PunishmentManager {

    /**
     * Source of the config, message templates, player data manager, file logger and server logger,
     * and the owner of any scheduled auto-unfreeze task.
     */
    private final DraraTorPlugin plugin;

    /** Pending automatic unfreezes, so that lifting a freeze by hand also cancels its timer. */
    private final Map<UUID, BukkitTask> autoUnfreezeTasks = new HashMap<>();

    /**
     * handleAutoPunish matches upper-cased config action strings against these constants; UNMUTE
     * and UNFREEZE have no branch in applyAutoPunishment and end in its default warning.
     */
    public enum PunishAction {
        WARN, KICK, MUTE, UNMUTE, FREEZE, UNFREEZE, TEMPBAN, BAN, IPBAN
    }

    public PunishmentManager(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Staff Commands ───────────────────────────────────────────────────────

    public void warn(CommandSender staff, Player target, String reason) {
        // A warning only raises the violation count and sends messages; it applies no mute, freeze
        // or ban itself.
        MessageUtils mu = plugin.getMessageUtils();
        // The count is incremented before the messages are built, so the staff reply shows the new
        // total, e.g. a player's third warning reports 3.
        int violations  = plugin.getPlayerDataManager().incrementViolations(target.getUniqueId());
        String r        = resolve(reason, "Warned by staff.");

        target.sendMessage(mu.getPrefix() + mu.get("warn-message", "%reason%", r));
        staff.sendMessage(mu.getPrefix() + mu.get("warn-success",
                "%player%", target.getName(), "%violations%", String.valueOf(violations)));
        broadcastStaff(mu.get("warn-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "WARN", r);
    }

    /**
     * Kicks unconditionally with no state check and returns nothing, unlike mute and freeze, which
     * report whether they acted.
     */
    public void kick(CommandSender staff, Player target, String reason) {
        MessageUtils mu = plugin.getMessageUtils();
        String r        = resolve(reason, "Kicked for server advertising.");

        // The kick screen text is coloured directly and carries no chat prefix, unlike the other
        // messages sent to the target.
        target.kickPlayer(mu.color(mu.get("kick-message", "%reason%", r)));
        staff.sendMessage(mu.getPrefix() + mu.get("kick-success", "%player%", target.getName()));
        broadcastStaff(mu.get("kick-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "KICK", r);
    }

    public boolean mute(CommandSender staff, Player target, long durationMs, String reason) {
        MessageUtils mu = plugin.getMessageUtils();
        // Returns false with no state change when already muted, so a second mute never extends or
        // replaces the first one.
        if (plugin.getPlayerDataManager().isMuted(target.getUniqueId())) {
            staff.sendMessage(mu.getPrefix() + mu.get("already-muted", "%player%", target.getName()));
            return false;
        }
        plugin.getPlayerDataManager().mute(target.getUniqueId(), durationMs);
        // Any duration of zero or less is labelled "permanent" in messages and the log, while the
        // raw value is still passed on to the data manager.
        String dur = durationMs > 0 ? TimeUtils.formatDuration(durationMs) : "permanent";
        String r   = resolve(reason, "Muted for server advertising.");

        target.sendMessage(mu.getPrefix() + mu.get("mute-message", "%duration%", dur, "%reason%", r));
        staff.sendMessage(mu.getPrefix() + mu.get("mute-success", "%player%", target.getName(), "%duration%", dur));
        broadcastStaff(mu.get("mute-broadcast",
                "%player%", target.getName(), "%staff%", staff.getName(), "%duration%", dur));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "MUTE (" + dur + ")", r);
        return true;
    }

    public boolean unmute(CommandSender staff, Player target) {
        MessageUtils mu = plugin.getMessageUtils();
        // Mirrors mute: false and a "not-muted" reply when there is nothing to lift; the log entry
        // records an empty reason.
        if (!plugin.getPlayerDataManager().isMuted(target.getUniqueId())) {
            staff.sendMessage(mu.getPrefix() + mu.get("not-muted", "%player%", target.getName()));
            return false;
        }
        plugin.getPlayerDataManager().unmute(target.getUniqueId());
        target.sendMessage(mu.getPrefix() + mu.get("unmute-message"));
        staff.sendMessage(mu.getPrefix() + mu.get("unmute-success", "%player%", target.getName()));
        broadcastStaff(mu.get("unmute-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "UNMUTE", "");
        return true;
    }

    public boolean freeze(CommandSender staff, Player target) {
        MessageUtils mu = plugin.getMessageUtils();
        // A manual freeze schedules no timer; only the automatic FREEZE path in
        // applyAutoPunishment adds an auto-unfreeze task.
        if (plugin.getPlayerDataManager().isFrozen(target.getUniqueId())) {
            staff.sendMessage(mu.getPrefix() + mu.get("already-frozen", "%player%", target.getName()));
            return false;
        }
        plugin.getPlayerDataManager().freeze(target.getUniqueId());
        target.sendMessage(mu.getPrefix() + mu.get("freeze-message"));
        staff.sendMessage(mu.getPrefix() + mu.get("freeze-success", "%player%", target.getName()));
        broadcastStaff(mu.get("freeze-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "FREEZE", "");
        return true;
    }

    public boolean unfreeze(CommandSender staff, Player target) {
        MessageUtils mu = plugin.getMessageUtils();
        if (!plugin.getPlayerDataManager().isFrozen(target.getUniqueId())) {
            staff.sendMessage(mu.getPrefix() + mu.get("not-frozen", "%player%", target.getName()));
            return false;
        }
        plugin.getPlayerDataManager().unfreeze(target.getUniqueId());
        // Cancelling the pending timer here stops it from later unfreezing the player after a new,
        // unrelated freeze.
        BukkitTask autoUnfreeze = autoUnfreezeTasks.remove(target.getUniqueId());
        if (autoUnfreeze != null) autoUnfreeze.cancel();
        target.sendMessage(mu.getPrefix() + mu.get("unfreeze-message"));
        staff.sendMessage(mu.getPrefix() + mu.get("unfreeze-success", "%player%", target.getName()));
        broadcastStaff(mu.get("unfreeze-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "UNFREEZE", "");
        return true;
    }

    public void tempban(CommandSender staff, Player target, long durationMs, String reason) {
        MessageUtils mu = plugin.getMessageUtils();
        // Unlike mute, zero is not treated as permanent; the value is formatted and added to the
        // current time as given.
        String dur  = TimeUtils.formatDuration(durationMs);
        String r    = resolve(reason, "Temporarily banned for server advertising.");
        // Expiry is absolute wall-clock time, e.g. a 1-day tempban issued at epoch millisecond
        // 1,000,000 expires at 87,400,000.
        Date   exp  = Date.from(Instant.ofEpochMilli(System.currentTimeMillis() + durationMs));

        // The ban entry is recorded before the kick, so it already exists by the time the player
        // is disconnected.
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), r, exp, staff.getName());
        target.kickPlayer(mu.color(mu.get("tempban-message", "%duration%", dur, "%reason%", r)));
        staff.sendMessage(mu.getPrefix() + mu.get("tempban-success", "%player%", target.getName(), "%duration%", dur));
        broadcastStaff(mu.get("tempban-broadcast",
                "%player%", target.getName(), "%staff%", staff.getName(), "%duration%", dur));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "TEMPBAN (" + dur + ")", r);
    }

    public void ban(CommandSender staff, Player target, String reason) {
        MessageUtils mu = plugin.getMessageUtils();
        String r = resolve(reason, "Permanently banned for server advertising.");

        // A null expiry in Bukkit's ban list makes the ban permanent.
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), r, (Date) null, staff.getName());
        target.kickPlayer(mu.color(mu.get("ban-message", "%reason%", r)));
        staff.sendMessage(mu.getPrefix() + mu.get("ban-success", "%player%", target.getName()));
        broadcastStaff(mu.get("ban-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), target.getName(), "BAN", r);
    }

    public void ipban(CommandSender staff, Player target, String reason) {
        MessageUtils mu = plugin.getMessageUtils();
        String r  = resolve(reason, "IP-banned for server advertising.");
        InetSocketAddress address = target.getAddress();
        // getAddress can be null, and getHostString returns the textual address without a reverse
        // name lookup.
        String ip = address != null ? address.getHostString() : null;

        if (ip != null)
            Bukkit.getBanList(BanList.Type.IP).addBan(ip, r, (Date) null, staff.getName());
        // The name ban is added even when no IP was available, so the player is still banned by
        // name; the log then shows "unknown" as the IP.
        Bukkit.getBanList(BanList.Type.NAME).addBan(target.getName(), r, (Date) null, staff.getName());

        target.kickPlayer(mu.color(mu.get("ipban-message", "%reason%", r)));
        staff.sendMessage(mu.getPrefix() + mu.get("ipban-success", "%player%", target.getName()));
        broadcastStaff(mu.get("ipban-broadcast", "%player%", target.getName(), "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(
                staff.getName(), target.getName(), "IPBAN (" + (ip != null ? ip : "unknown") + ")", r);
    }

    // ─── Unban / Unban-IP ─────────────────────────────────────────────────────

    public boolean unban(CommandSender staff, String playerName) {
        // Works from a plain name so offline players can be pardoned; only the name ban list is
        // checked and cleared, never an IP ban.
        MessageUtils mu = plugin.getMessageUtils();
        BanList nameBans = Bukkit.getBanList(BanList.Type.NAME);
        if (!nameBans.isBanned(playerName)) {
            staff.sendMessage(mu.getPrefix() + mu.get("not-banned", "%player%", playerName));
            return false;
        }
        nameBans.pardon(playerName);
        staff.sendMessage(mu.getPrefix() + mu.get("unban-success", "%player%", playerName));
        broadcastStaff(mu.get("unban-broadcast", "%player%", playerName, "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), playerName, "UNBAN", "");

        // Also clear their violation history so they start fresh
        OfflinePlayer op = Bukkit.getOfflinePlayer(playerName);
        if (op.getUniqueId() != null)
            plugin.getPlayerDataManager().clearViolations(op.getUniqueId());
        return true;
    }

    /**
     * Only removes the IP entry; any name ban added by ipban at the same time stays until unban is
     * used.
     */
    public boolean unbanIp(CommandSender staff, String ip) {
        MessageUtils mu = plugin.getMessageUtils();
        BanList ipBans = Bukkit.getBanList(BanList.Type.IP);
        if (!ipBans.isBanned(ip)) {
            staff.sendMessage(mu.getPrefix() + mu.get("not-banned-ip", "%ip%", ip));
            return false;
        }
        ipBans.pardon(ip);
        staff.sendMessage(mu.getPrefix() + mu.get("unbanip-success", "%ip%", ip));
        broadcastStaff(mu.get("unbanip-broadcast", "%ip%", ip, "%staff%", staff.getName()));
        plugin.getFileLogger().logPunishment(staff.getName(), ip, "UNBANIP", "");
        return true;
    }

    // ─── Auto-Punish ──────────────────────────────────────────────────────────

    /**
     * Checks violation threshold and automatically applies a punishment.
     */
    public void handleAutoPunish(Player player, int violations) {
        // A missing key counts as enabled, so auto-punishment runs unless config turns it off
        // explicitly.
        if (!plugin.getConfig().getBoolean("punishments.auto-punish", true)) return;

        int tolerance = plugin.getPlayerDataManager().getTolerance(player.getUniqueId());
        // With a tolerance of 2, counts 1 and 2 are ignored and the first punishment can fire at
        // 3.
        if (violations <= tolerance) return;

        String actionStr = null;
        String reason    = null;
        String duration  = null;

        // Threshold keys are exact counts: with keys 3, 5 and 10, a count of 5 uses the "5" entry
        // and its optional duration.
        if (plugin.getConfig().contains("punishments.thresholds." + violations)) {
            actionStr = plugin.getConfig().getString("punishments.thresholds." + violations + ".action");
            reason    = plugin.getConfig().getString("punishments.thresholds." + violations + ".reason");
            duration  = plugin.getConfig().getString("punishments.thresholds." + violations + ".duration");
        } else if (violations > getMaxThreshold()) {
            actionStr = plugin.getConfig().getString("punishments.default-action", "IPBAN");
            reason    = plugin.getConfig().getString("punishments.default-reason", "Persistent server advertising.");
        }

        // Counts between thresholds, or a threshold entry without an action, leave actionStr null
        // and end here silently.
        if (actionStr == null) return;

        PunishAction action;
        try {
            // Upper-casing lets config write actions in any case, e.g. "tempban"; an unmatched
            // name is logged and skipped.
            action = PunishAction.valueOf(actionStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown auto-punish action: " + actionStr);
            return;
        }

        // The default-action branch never sets a duration, so it reaches applyAutoPunishment as
        // null.
        applyAutoPunishment(player, action, resolve(reason, "Server advertising."), duration);

        // Notify staff via a single pre-built message, players iterated once
        String msg = plugin.getMessageUtils().get(
                "auto-punish-notify", "%player%", player.getName(), "%action%", actionStr);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("drarator.notify")
                    && plugin.getPlayerDataManager().hasNotificationsEnabled(p.getUniqueId())) {
                p.sendMessage(msg);
            }
        }
        plugin.getLogger().info("[AutoPunish] " + player.getName() + " -> " + actionStr);
    }

    // ─── Internal ─────────────────────────────────────────────────────────────

    private void applyAutoPunishment(Player player, PunishAction action, String reason, String duration) {
        ConsoleCommandSender consoleSender = Bukkit.getConsoleSender();
        // A null duration becomes 0, which selects the MUTE and TEMPBAN fallbacks and skips the
        // freeze timer.
        long durationMs = duration != null ? TimeUtils.parseDuration(duration) : 0;

        switch (action) {
            case WARN -> warn(consoleSender, player, reason);
            case KICK -> kick(consoleSender, player, reason);
            case MUTE -> {
                // Checking first avoids mute's "already-muted" reply being sent to the console for
                // a routine automatic check.
                if (!plugin.getPlayerDataManager().isMuted(player.getUniqueId()))
                    mute(consoleSender, player,
                            durationMs > 0 ? durationMs : TimeUtils.parseDuration("1h"), reason);
            }
            case FREEZE -> {
                // Only freeze if not already frozen — same guard as MUTE.
                if (!plugin.getPlayerDataManager().isFrozen(player.getUniqueId())) {
                    freeze(consoleSender, player);

                    // Schedule an automatic unfreeze when a duration is configured.
                    if (durationMs > 0) {
                        // At 50 ms per tick, a 30000 ms duration becomes 600 ticks; the remainder
                        // below 50 ms is dropped.
                        long ticks = durationMs / 50L; // convert ms → server ticks (20 tps)
                        // Storing the task lets a manual unfreeze cancel it; put replaces any
                        // earlier entry for the same UUID without cancelling that task.
                        autoUnfreezeTasks.put(player.getUniqueId(), Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            // Only unfreeze if still frozen; notify the player if online
                            if (plugin.getPlayerDataManager().isFrozen(player.getUniqueId())) {
                                // The check just above skips players already unfrozen by other
                                // means, so nothing is sent or logged twice.
                                plugin.getPlayerDataManager().unfreeze(player.getUniqueId());
                                // The task runs long after scheduling, so the captured Player may
                                // have left; state is still cleared, but the message is only sent
                                // while online.
                                if (player.isOnline()) {
                                    player.sendMessage(plugin.getMessageUtils().getPrefix()
                                            + plugin.getMessageUtils().color("&aYou have been automatically unfrozen."));
                                }
                                plugin.getLogger().info("[AutoUnfreeze] " + player.getName()
                                        + " auto-unfrozen after " + TimeUtils.formatDuration(durationMs));
                            }
                        }, ticks));
                    }
                }
            }
            case TEMPBAN -> tempban(consoleSender, player,
                    durationMs > 0 ? durationMs : TimeUtils.parseDuration("1d"), reason);
            case BAN -> ban(consoleSender, player, reason);
            case IPBAN -> ipban(consoleSender, player, reason);
            // Reached by UNMUTE and UNFREEZE, which have no branch above.
            default -> plugin.getLogger().warning("Unhandled auto-punish action: " + action);
        }
    }

    /** Reads the highest numeric threshold from config. */
    private int getMaxThreshold() {
        // Starts at 0, so with no numeric keys every count above 0 counts as beyond the highest
        // threshold.
        int max = 0;
        ConfigurationSection thresholds = plugin.getConfig().getConfigurationSection("punishments.thresholds");
        if (thresholds == null) return max;
        // Only the direct child keys are read; non-numeric keys are skipped by the catch below.
        for (String key : thresholds.getKeys(false)) {
            try {
                int k = Integer.parseInt(key);
                if (k > max) max = k;
            } catch (NumberFormatException ignored) {}
        }
        return max;
    }

    /**
     * Broadcasts a message to all connected players who have drarator.notify and
     * notifications enabled, then to the console. Iterates Bukkit.getOnlinePlayers() once.
     */
    private void broadcastStaff(String msg) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("drarator.notify")
                    && plugin.getPlayerDataManager().hasNotificationsEnabled(p.getUniqueId())) {
                p.sendMessage(msg);
            }
        }
        // The console receives every broadcast regardless of who is online, unlike the auto-punish
        // notice in handleAutoPunish, which goes only to players.
        Bukkit.getConsoleSender().sendMessage(msg);
    }

    private String resolve(String reason, String defaultReason) {
        // Blank counts as missing, so "   " and null both yield the default, e.g. kick falls back
        // to its advertising message.
        return (reason != null && !reason.isBlank()) ? reason : defaultReason;
    }
}
