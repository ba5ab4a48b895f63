/*
 * Supplies tab suggestions for the Ads command. For the first argument it gathers subcommand names
 * from permission-gated groups and keeps those that start with the typed text, ignoring case. For
 * later arguments it switches on the lowercased subcommand and, depending on the argument's
 * position, offers online player names, durations, on/off or add/remove choices, tolerance levels
 * or pattern indexes. Both filter helpers match by case-insensitive prefix, and any case with
 * nothing to offer returns an empty list.
 */
package com.drarator.plugin.commands;

import com.drarator.plugin.DraraTorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AdsTabCompleter implements TabCompleter {

    private final DraraTorPlugin plugin;

    /**
     * The four groups share no names, so the union built in onTabComplete never contains
     * duplicates.
     */
    private static final List<String> EVERYONE_SUBS = Arrays.asList(
            "help", "info", "check", "report"
    );

    private static final List<String> STAFF_SUBS = Arrays.asList(
            "warn", "kick", "mute", "unmute", "freeze", "unfreeze", "clearlog", "notifications"
    );

    private static final List<String> ADMIN_SUBS = Arrays.asList(
            "tempban", "ban", "ipban", "unban", "unbanip",
            "addpattern", "removepattern", "listpatterns",
            "tolerance", "exempt"
    );

    private static final List<String> OWNER_SUBS = Arrays.asList(
            "reload", "debug", "resetconfig", "import", "export", "maintenance"
    );

    /**
     * These are suggestions only and do not limit what a sender may type.
     */
    private static final List<String> DURATIONS = Arrays.asList(
            "5m", "15m", "30m", "1h", "3h", "6h", "12h", "1d", "3d", "7d", "14d", "30d"
    );

    public AdsTabCompleter(DraraTorPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Example: a sender holding all four permissions who types "re" gets report,
        // removepattern, reload and resetconfig, in group order.
        if (args.length == 1) {
            // First argument: subcommand list based on permissions
            List<String> completions = new ArrayList<>();

            // These groups add up. A sender holding several permissions gets the union of their
            // lists. The owner list depends only on drarator.owner.reload.
            if (sender.hasPermission("drarator.help")) completions.addAll(EVERYONE_SUBS);
            if (sender.hasPermission("drarator.staff")) completions.addAll(STAFF_SUBS);
            if (sender.hasPermission("drarator.admin")) completions.addAll(ADMIN_SUBS);
            if (sender.hasPermission("drarator.owner.reload")) completions.addAll(OWNER_SUBS);

            return filterPrefix(completions, args[0]);
        }

        // Lowercasing lets a typed "MUTE" reach the same case as "mute"; past the first argument,
        // only check and report test a permission here.
        String sub = args[0].toLowerCase();

        switch (sub) {
            // Player name completions
            case "check":
                // Other players' names are suggested only with drarator.check.others. Without it,
                // nothing is suggested.
                if (args.length == 2 && sender.hasPermission("drarator.check.others")) {
                    return filterOnlinePlayers(args[1]);
                }
                break;

            case "warn":
            case "kick":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                }
                break;

            case "mute":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                } else if (args.length == 3) {
                    return filterPrefix(DURATIONS, args[2]);
                }
                break;

            case "unmute":
            case "unfreeze":
            case "freeze":
            case "clearlog":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                }
                break;

            case "notifications":
                if (args.length == 2) {
                    return filterPrefix(Arrays.asList("on", "off"), args[1]);
                }
                break;

            case "tempban":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                } else if (args.length == 3) {
                    return filterPrefix(DURATIONS, args[2]);
                }
                break;

            case "ban":
            case "ipban":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                }
                break;

            case "unban":
                // No completions offered
                break;

            case "unbanip":
                // No completions offered
                break;

            case "report":
                if (args.length == 2 && sender.hasPermission("drarator.report")) {
                    return filterOnlinePlayers(args[1]);
                }
                break;

            case "removepattern":
                if (args.length == 2) {
                    // Suggest valid indexes
                    List<String> indexes = new ArrayList<>();
                    // Indexes start at 1 and run up to the custom pattern count; with 12 patterns
                    // and "1" typed the suggestions are 1, 10, 11 and 12, and with none the list
                    // is empty.
                    int count = plugin.getPatternManager().getCustomPatternCount();
                    for (int i = 1; i <= count; i++) {
                        indexes.add(String.valueOf(i));
                    }
                    return filterPrefix(indexes, args[1]);
                }
                break;

            case "tolerance":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                } else if (args.length == 3) {
                    // The levels 0 to 5 are offered as suggestions only.
                    return filterPrefix(Arrays.asList("0", "1", "2", "3", "4", "5"), args[2]);
                }
                break;

            case "exempt":
                if (args.length == 2) {
                    return filterOnlinePlayers(args[1]);
                } else if (args.length == 3) {
                    return filterPrefix(Arrays.asList("add", "remove"), args[2]);
                }
                break;

            case "debug":
            case "maintenance":
                if (args.length == 2) {
                    return filterPrefix(Arrays.asList("on", "off"), args[1]);
                }
                break;
        }

        // Bukkit treats a null return as a request for its default player-name suggestions, so an
        // empty list is returned to offer nothing.
        return List.of();
    }

    /**
     * Lists every online player whose name starts with the prefix, ignoring case; an empty prefix
     * matches all of them.
     */
    private List<String> filterOnlinePlayers(String prefix) {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps the options that start with the prefix, ignoring case, in their original order; an
     * empty prefix keeps them all.
     */
    private List<String> filterPrefix(List<String> options, String prefix) {
        return options.stream()
                .filter(opt -> opt.toLowerCase().startsWith(prefix.toLowerCase()))
                .collect(Collectors.toList());
    }
}
