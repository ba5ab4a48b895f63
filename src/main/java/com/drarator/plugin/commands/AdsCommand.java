/*
 * Routes each /Ads invocation by its first argument to one private handler, and every handler
 * replies through message keys from MessageUtils. A handler typically checks its own permission
 * node, validates the argument count, resolves the target among online players and then hands off
 * to the punishment, player-data or pattern manager. Some handlers instead edit and save the
 * plugin config directly. The only state held is the plugin reference, and managers and config are
 * fetched from it on each call. Handlers need no call order between them, and onCommand returns
 * true on every path.
 */
package com.drarator.plugin.commands;

import com.drarator.plugin.DraraTorPlugin;
import com.drarator.plugin.managers.PlayerDataManager;
import com.drarator.plugin.utils.MessageUtils;
import com.drarator.plugin.utils.TimeUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles the /Ads command and all sub-commands for DraraTor.
 * Permissions are enforced on every sub-command individually.
 */
public class AdsCommand implements CommandExecutor {

    /**
     * Only the plugin is stored, and the managers are never cached, so each handler uses whatever
     * the plugin's getters return at the time of the command.
     */
    private final DraraTorPlugin plugin;

    public AdsCommand(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true even for unknown or malformed sub-commands, so Bukkit never prints the
     * plugin.yml usage text, and every error reply comes from these handlers.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        // A bare /Ads shows help to senders with drarator.help and a no-permission message to
        // everyone else.
        if (args.length == 0) {
            if (sender.hasPermission("drarator.help")) {
                sendHelp(sender);
            } else {
                mu.send(sender, "no-permission");
            }
            return true;
        }

        // Lower-casing the first argument makes sub-command matching case-insensitive, so "/Ads
        // KICK Steve" reaches cmdKick. Any word not listed falls to the default branch and gets
        // invalid-args.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help"          -> cmdHelp(sender);
            case "info"          -> cmdInfo(sender);
            case "check"         -> cmdCheck(sender, args);
            case "report"        -> cmdReport(sender, args);
            case "warn"          -> cmdWarn(sender, args);
            case "kick"          -> cmdKick(sender, args);
            case "mute"          -> cmdMute(sender, args);
            case "unmute"        -> cmdUnmute(sender, args);
            case "freeze"        -> cmdFreeze(sender, args);
            case "unfreeze"      -> cmdUnfreeze(sender, args);
            case "clearlog"      -> cmdClearLog(sender, args);
            case "notifications" -> cmdNotifications(sender, args);
            case "tempban"       -> cmdTempban(sender, args);
            case "ban"           -> cmdBan(sender, args);
            case "ipban"         -> cmdIpban(sender, args);
            case "unban"         -> cmdUnban(sender, args);
            case "unbanip"       -> cmdUnbanIp(sender, args);
            case "addpattern"    -> cmdAddPattern(sender, args);
            case "removepattern" -> cmdRemovePattern(sender, args);
            case "listpatterns"  -> cmdListPatterns(sender);
            case "tolerance"     -> cmdTolerance(sender, args);
            case "exempt"        -> cmdExempt(sender, args);
            case "reload"        -> cmdReload(sender);
            case "debug"         -> cmdDebug(sender, args);
            case "resetconfig"   -> cmdResetConfig(sender);
            case "import"        -> cmdImport(sender, args);
            case "export"        -> cmdExport(sender);
            case "maintenance"   -> cmdMaintenance(sender, args);
            default              -> mu.send(sender, "invalid-args");
        }
        return true;
    }

    // =========================================================
    // Sub-command handlers
    // =========================================================

    private void cmdHelp(CommandSender sender) {
        if (!sender.hasPermission("drarator.help")) {
            plugin.getMessageUtils().send(sender, "no-permission");
            return;
        }

        MessageUtils mu = plugin.getMessageUtils();
        String version = plugin.getDescription().getVersion();
        // The header embeds the version from the plugin description, so it always matches the
        // loaded jar.
        sender.sendMessage(mu.color("&8&m--------&r &cDraraTor &7v" + version + " &8&m--------"));

        mu.sendList(sender, "help-player");
        if (sender.hasPermission("drarator.staff")) {
            mu.sendList(sender, "help-staff");
        }
        if (sender.hasPermission("drarator.admin")) {
            mu.sendList(sender, "help-admin");
            mu.sendList(sender, "help-admin-unban");
        }
        if (sender.hasPermission("drarator.owner.reload")) {
            mu.sendList(sender, "help-owner");
        }
    }

    private void cmdInfo(CommandSender sender) {
        if (!sender.hasPermission("drarator.info")) {
            plugin.getMessageUtils().send(sender, "no-permission");
            return;
        }

        MessageUtils mu = plugin.getMessageUtils();
        // The defaults apply when a key is absent, so a config missing general.enabled still
        // reports Enabled, while missing debug or maintenance keys report OFF.
        boolean enabled     = plugin.getConfig().getBoolean("general.enabled", true);
        boolean debug       = plugin.getConfig().getBoolean("general.debug", false);
        boolean maintenance = plugin.getConfig().getBoolean("general.maintenance", false);

        // Placeholders are passed as alternating key and value strings, and the pattern and player
        // counts are converted to text because every value must be a String.
        mu.sendList(sender, "info",
                "%version%",     plugin.getDescription().getVersion(),
                "%status%",      enabled ? mu.color("&aEnabled") : mu.color("&cDisabled"),
                "%debug%",       debug ? mu.color("&aON") : mu.color("&7OFF"),
                "%maintenance%", maintenance ? mu.color("&aON") : mu.color("&7OFF"),
                "%patterns%",    String.valueOf(plugin.getPatternManager().getTotalPatternCount()),
                "%players%",     String.valueOf(plugin.getPlayerDataManager().getCachedPlayerCount())
        );
    }

    /**
     * Has two modes chosen by argument count. "/Ads check" shows the sender's own data, and "/Ads
     * check <name>" shows another online player. In self mode the player-only test runs before the
     * permission test, so the console always gets player-only.
     */
    private void cmdCheck(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (args.length < 2) {
            if (!(sender instanceof Player player)) {
                mu.send(sender, "player-only");
                return;
            }
            if (!sender.hasPermission("drarator.check")) {
                mu.send(sender, "no-permission");
                return;
            }
            UUID uuid = player.getUniqueId();
            PlayerDataManager pdm = plugin.getPlayerDataManager();
            // The ternary calls getMuteExpiry and formatRemaining only when the player is muted,
            // so an unmuted player never has an expiry formatted.
            mu.sendList(sender, "check-self",
                    "%violations%", String.valueOf(pdm.getViolations(uuid)),
                    "%muted%", pdm.isMuted(uuid)
                            ? mu.color("&cYes (" + TimeUtils.formatRemaining(pdm.getMuteExpiry(uuid)) + ")")
                            : mu.color("&aNo"),
                    "%frozen%", pdm.isFrozen(uuid) ? mu.color("&cYes") : mu.color("&aNo"),
                    "%tolerance%", String.valueOf(pdm.getTolerance(uuid))
            );
        } else {
            if (!sender.hasPermission("drarator.check.others")) {
                mu.send(sender, "no-permission");
                return;
            }
            // Bukkit.getPlayer searches only online players, so a null result covers both unknown
            // and offline names. The same lookup and the player-not-found reply recur in most
            // handlers below.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                mu.send(sender, "player-not-found", "%player%", args[1]);
                return;
            }
            UUID uuid = target.getUniqueId();
            PlayerDataManager pdm = plugin.getPlayerDataManager();
            // Unlike the self view, the staff view also exposes the target's name and exemption
            // state through %target% and %exempt%.
            mu.sendList(sender, "check-other",
                    "%target%", target.getName(),
                    "%violations%", String.valueOf(pdm.getViolations(uuid)),
                    "%muted%", pdm.isMuted(uuid)
                            ? mu.color("&cYes (" + TimeUtils.formatRemaining(pdm.getMuteExpiry(uuid)) + ")")
                            : mu.color("&aNo"),
                    "%frozen%",    pdm.isFrozen(uuid) ? mu.color("&cYes") : mu.color("&aNo"),
                    "%tolerance%", String.valueOf(pdm.getTolerance(uuid)),
                    "%exempt%",    pdm.isExempt(uuid) ? mu.color("&aYes") : mu.color("&7No")
            );
        }
    }

    private void cmdReport(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        // The feature switch is tested before the permission, so with reports disabled every
        // sender gets report-disabled, even one without drarator.report.
        if (!plugin.getConfig().getBoolean("reports.enabled", true)) {
            mu.send(sender, "report-disabled");
            return;
        }
        if (!sender.hasPermission("drarator.report")) {
            mu.send(sender, "no-permission");
            return;
        }
        if (!(sender instanceof Player reporter)) {
            mu.send(sender, "player-only");
            return;
        }
        if (args.length < 2) {
            mu.sendRaw(sender, "&cUsage: /Ads report <player>");
            return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            mu.send(sender, "player-not-found", "%player%", args[1]);
            return;
        }
        // Blocks reporting oneself by comparing the two Player objects. The target was resolved
        // from the typed name, so a self report is caught even with different capitalisation.
        if (target.equals(reporter)) {
            mu.send(sender, "report-self");
            return;
        }

        // Notify staff
        String staffMsg = mu.get("report-staff-notify",
                "%reporter%", reporter.getName(), "%player%", target.getName());
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("drarator.notify")
                    && plugin.getPlayerDataManager().hasNotificationsEnabled(p.getUniqueId())) {
                p.sendMessage(staffMsg);
            }
        }
        Bukkit.getConsoleSender().sendMessage(staffMsg);

        // The reporter's confirmation is sent after the broadcast and names the resolved target
        // rather than the raw argument.
        mu.send(sender, "report-success", "%player%", target.getName());
    }

    /**
     * The reason is optional. With only a name it stays null, and otherwise every word from index
     * 2 on is joined, so "/Ads warn Steve spam links" gives "spam links".
     */
    private void cmdWarn(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.warn")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads warn <player> [reason]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        String reason = args.length > 2 ? joinArgs(args, 2) : null;
        plugin.getPunishmentManager().warn(sender, target, reason);
    }

    private void cmdKick(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.kick")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads kick <player> [reason]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        String reason = args.length > 2 ? joinArgs(args, 2) : null;
        plugin.getPunishmentManager().kick(sender, target, reason);
    }

    private void cmdMute(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.mute")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads mute <player> [duration] [reason]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        // The third argument does double duty. With "/Ads mute Steve 30m spamming" it parses to a
        // positive duration, and the reason becomes "spamming". With "/Ads mute Steve spamming" it
        // does not parse to a positive value, so the whole tail from index 2 becomes the reason
        // and the duration stays 0.
        long durationMs = 0;
        String reason = null;

        if (args.length >= 3) {
            long parsed = TimeUtils.parseDuration(args[2]);
            if (parsed > 0) {
                durationMs = parsed;
                reason = args.length > 3 ? joinArgs(args, 3) : null;
            } else {
                reason = joinArgs(args, 2);
            }
        }

        // Zero here means no usable duration was given. The config default, or "1h" when the key
        // is absent, is parsed instead, and its result is passed on as is.
        if (durationMs <= 0) {
            String defaultDur = plugin.getConfig().getString("punishments.default-mute-duration", "1h");
            durationMs = TimeUtils.parseDuration(defaultDur);
        }

        plugin.getPunishmentManager().mute(sender, target, durationMs, reason);
    }

    private void cmdUnmute(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.unmute")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads unmute <player>"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        plugin.getPunishmentManager().unmute(sender, target);
    }

    private void cmdFreeze(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.freeze")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads freeze <player>"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        plugin.getPunishmentManager().freeze(sender, target);
    }

    private void cmdUnfreeze(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.unfreeze")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads unfreeze <player>"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        plugin.getPunishmentManager().unfreeze(sender, target);
    }

    /**
     * Resets the target's violation count, confirms to the sender and then writes a CLEARLOG entry
     * with empty details to the file logger.
     */
    private void cmdClearLog(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.clearlog")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads clearlog <player>"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        plugin.getPlayerDataManager().clearViolations(target.getUniqueId());
        mu.send(sender, "clearlog-success", "%player%", target.getName());
        plugin.getFileLogger().logPunishment(sender.getName(), target.getName(), "CLEARLOG", "");
    }

    private void cmdNotifications(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.staff.notify")) { mu.send(sender, "no-permission"); return; }
        if (!(sender instanceof Player player)) { mu.send(sender, "player-only"); return; }

        // The current state is read first so that a bare "/Ads notifications" can toggle it.
        boolean current = plugin.getPlayerDataManager().hasNotificationsEnabled(player.getUniqueId());
        boolean newState;
        if (args.length >= 2) {
            // Only "on", in any case, enables notifications. "off", or any other word such as a
            // typo, disables them.
            newState = args[1].equalsIgnoreCase("on");
        } else {
            newState = !current;
        }
        plugin.getPlayerDataManager().setNotifications(player.getUniqueId(), newState);
        mu.send(sender, newState ? "notifications-on" : "notifications-off");
    }

    /**
     * Unlike mute, tempban requires the duration argument and rejects a non-positive parse instead
     * of falling back to a default, so "/Ads tempban Steve soon" gets the invalid-duration reply.
     */
    private void cmdTempban(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.tempban")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 3) { mu.sendRaw(sender, "&cUsage: /Ads tempban <player> <duration> [reason]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        long durationMs = TimeUtils.parseDuration(args[2]);
        if (durationMs <= 0) { mu.sendRaw(sender, "&cInvalid duration. Examples: 1h, 30m, 2d, 1w"); return; }

        String reason = args.length > 3 ? joinArgs(args, 3) : null;
        plugin.getPunishmentManager().tempban(sender, target, durationMs, reason);
    }

    private void cmdBan(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.ban")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads ban <player> [reason]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        String reason = args.length > 2 ? joinArgs(args, 2) : null;
        plugin.getPunishmentManager().ban(sender, target, reason);
    }

    private void cmdIpban(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.ipban")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads ipban <player> [reason]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        String reason = args.length > 2 ? joinArgs(args, 2) : null;
        plugin.getPunishmentManager().ipban(sender, target, reason);
    }

    /**
     * The name goes to the punishment manager as typed, with no online lookup, so a player who is
     * not online can be unbanned.
     */
    private void cmdUnban(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.unban")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads unban <player>"); return; }

        plugin.getPunishmentManager().unban(sender, args[1]);
    }

    /**
     * The IP string is forwarded unchecked, and any validation is left to the punishment manager.
     */
    private void cmdUnbanIp(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.unbanip")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads unbanip <ip>"); return; }

        plugin.getPunishmentManager().unbanIp(sender, args[1]);
    }

    /**
     * Joins everything after the sub-command, so a regex containing spaces survives as a single
     * pattern.
     */
    private void cmdAddPattern(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.pattern")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads addpattern <regex>"); return; }

        String regex = joinArgs(args, 1);
        int idx = plugin.getPatternManager().addCustomPattern(regex);

        // A negative index from addCustomPattern means the pattern was rejected, and the reply
        // always gives the fixed text "Invalid regex syntax".
        if (idx < 0) {
            mu.send(sender, "pattern-invalid-regex", "%error%", "Invalid regex syntax");
            return;
        }

        // The reply shows idx + 1, so a pattern stored at index 0 is announced as #1, which
        // matches the numbering used by listpatterns.
        mu.send(sender, "pattern-added", "%index%", String.valueOf(idx + 1), "%pattern%", regex);
    }

    private void cmdRemovePattern(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.pattern")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads removepattern <index>"); return; }

        // Non-numeric input and an index the manager refuses produce the same
        // pattern-invalid-index reply. The parsed number is passed unchanged and echoed back
        // unchanged.
        int index;
        try {
            index = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            mu.send(sender, "pattern-invalid-index");
            return;
        }

        if (!plugin.getPatternManager().removeCustomPattern(index)) {
            mu.send(sender, "pattern-invalid-index");
            return;
        }

        mu.send(sender, "pattern-removed", "%index%", String.valueOf(index));
    }

    /**
     * This handler uses its own node, drarator.admin.pattern.list, separate from the add and
     * remove node.
     */
    private void cmdListPatterns(CommandSender sender) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.pattern.list")) { mu.send(sender, "no-permission"); return; }

        List<String> patterns = plugin.getPatternManager().getCustomPatternStrings();
        // The header with the count is sent before the empty check, so an empty list shows "(0)"
        // followed by patterns-empty.
        sender.sendMessage(mu.color("&8&m----&r &cCustom Patterns &7(" + patterns.size() + ") &8&m----"));

        if (patterns.isEmpty()) {
            mu.send(sender, "patterns-empty");
            return;
        }

        // Entries are numbered from 1, as "[1]", "[2]" and so on, while the loop index stays
        // zero-based.
        for (int i = 0; i < patterns.size(); i++) {
            sender.sendMessage(mu.color("&e[" + (i + 1) + "] &7" + patterns.get(i)));
        }
    }

    private void cmdTolerance(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.tolerance")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 3) { mu.sendRaw(sender, "&cUsage: /Ads tolerance <player> <0-5>"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        // The range check throws NumberFormatException deliberately so that both failures share
        // one catch. "7" and "abc" both give tolerance-invalid, while "3" is stored.
        int tol;
        try {
            tol = Integer.parseInt(args[2]);
            if (tol < 0 || tol > 5) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            mu.send(sender, "tolerance-invalid");
            return;
        }

        plugin.getPlayerDataManager().setTolerance(target.getUniqueId(), tol);
        mu.send(sender, "tolerance-set", "%player%", target.getName(), "%tolerance%", String.valueOf(tol));
    }

    private void cmdExempt(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.admin.exempt")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads exempt <player> [add/remove]"); return; }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mu.send(sender, "player-not-found", "%player%", args[1]); return; }

        // The current exemption is read first so that omitting the third argument toggles it.
        boolean currentlyExempt = plugin.getPlayerDataManager().isExempt(target.getUniqueId());
        boolean addExempt;

        if (args.length >= 3) {
            // Only "add", in any case, adds an exemption. "remove", or any other word, takes the
            // remove branch.
            addExempt = args[2].equalsIgnoreCase("add");
        } else {
            addExempt = !currentlyExempt;
        }

        if (addExempt) {
            // addExempt and removeExempt return false when nothing changed, which selects the
            // exempt-already or exempt-not reply instead of the success reply.
            if (!plugin.getPlayerDataManager().addExempt(target.getUniqueId())) {
                mu.send(sender, "exempt-already", "%player%", target.getName());
            } else {
                mu.send(sender, "exempt-added", "%player%", target.getName());
            }
        } else {
            if (!plugin.getPlayerDataManager().removeExempt(target.getUniqueId())) {
                mu.send(sender, "exempt-not", "%player%", target.getName());
            } else {
                mu.send(sender, "exempt-removed", "%player%", target.getName());
            }
        }
    }

    /**
     * The reload runs before the confirmation, so plugin-reload is sent only after plugin.reload()
     * returns normally.
     */
    private void cmdReload(CommandSender sender) {
        if (!sender.hasPermission("drarator.owner.reload")) { plugin.getMessageUtils().send(sender, "no-permission"); return; }
        plugin.reload();
        plugin.getMessageUtils().send(sender, "plugin-reload");
    }

    private void cmdDebug(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.owner.debug")) { mu.send(sender, "no-permission"); return; }

        // Debug is stored only in the config, so the toggle reads the current value and writes the
        // new one back.
        boolean current = plugin.getConfig().getBoolean("general.debug", false);
        boolean newState;
        if (args.length >= 2) {
            // Only "on", in any case, turns debug on, and any other argument turns it off.
            newState = args[1].equalsIgnoreCase("on");
        } else {
            newState = !current;
        }
        // The value is set in memory and then saved to disk, so it persists across restarts.
        plugin.getConfig().set("general.debug", newState);
        plugin.saveConfig();
        mu.send(sender, newState ? "debug-enabled" : "debug-disabled");
    }

    private void cmdResetConfig(CommandSender sender) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.owner.reset")) { mu.send(sender, "no-permission"); return; }

        // The file is deleted before saveDefaultConfig because Bukkit writes the bundled default
        // only when config.yml is absent. Without the delete, the existing file would survive.
        File cfg = new File(plugin.getDataFolder(), "config.yml");
        if (cfg.exists()) cfg.delete();

        plugin.saveDefaultConfig();
        // Only the in-memory config is refreshed here, through reloadConfig, so code reading
        // getConfig() afterwards sees the restored defaults.
        plugin.reloadConfig();
        mu.send(sender, "config-reset");
    }

    private void cmdImport(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.owner.import")) { mu.send(sender, "no-permission"); return; }
        if (args.length < 2) { mu.sendRaw(sender, "&cUsage: /Ads import <filename>"); return; }

        // The filename is resolved inside the plugin's data folder, so "patterns.yml" refers to a
        // file next to config.yml.
        File importFile = new File(plugin.getDataFolder(), args[1]);
        int count = plugin.getPatternManager().importFromFile(importFile);

        // A negative count signals failure, while zero or more is the number of patterns imported
        // and is echoed along with the filename.
        if (count < 0) {
            mu.send(sender, "patterns-import-failed", "%file%", args[1]);
        } else {
            mu.send(sender, "patterns-import-success",
                    "%count%", String.valueOf(count), "%file%", args[1]);
        }
    }

    private void cmdExport(CommandSender sender) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.owner.export")) { mu.send(sender, "no-permission"); return; }

        // Export always targets the same fixed filename in the data folder, and that name is what
        // the success message reports.
        String fileName = "exported-patterns.yml";
        File exportFile = new File(plugin.getDataFolder(), fileName);
        boolean success = plugin.getPatternManager().exportToFile(exportFile);

        if (success) {
            mu.send(sender, "patterns-export-success", "%file%", fileName);
        } else {
            mu.sendRaw(sender, "&cExport failed. Check console for details.");
        }
    }

    /**
     * Follows the same toggle pattern as debug. "on" enables maintenance, any other argument
     * disables it, no argument flips the stored value, and the result is saved to config.yml.
     */
    private void cmdMaintenance(CommandSender sender, String[] args) {
        MessageUtils mu = plugin.getMessageUtils();

        if (!sender.hasPermission("drarator.owner.maintenance")) { mu.send(sender, "no-permission"); return; }

        boolean current = plugin.getConfig().getBoolean("general.maintenance", false);
        boolean newState;
        if (args.length >= 2) {
            newState = args[1].equalsIgnoreCase("on");
        } else {
            newState = !current;
        }
        plugin.getConfig().set("general.maintenance", newState);
        plugin.saveConfig();
        mu.send(sender, newState ? "maintenance-enabled" : "maintenance-disabled");
    }

    // =========================================================
    // Helpers
    // =========================================================

    private String joinArgs(String[] args, int startIndex) {
        // Joins args from startIndex onward with single spaces, so args
        // ["warn","Steve","spam","links"] with startIndex 2 give "spam links". A startIndex at or
        // past the end returns an empty string, and every caller checks the length first so that
        // this does not happen.
        StringBuilder sb = new StringBuilder();
        for (int i = startIndex; i < args.length; i++) {
            if (i > startIndex) sb.append(" ");
            sb.append(args[i]);
        }
        return sb.toString();
    }

    // Shows help when /Ads is run without arguments
    private void sendHelp(CommandSender sender) {
        // Delegates to cmdHelp, which checks drarator.help again, so the result is the same
        // whichever path reaches it.
        cmdHelp(sender);
    }
}
