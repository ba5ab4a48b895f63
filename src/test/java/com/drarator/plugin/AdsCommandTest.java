package com.drarator.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The ads command run as the console or a player would run it. */
class AdsCommandTest extends PluginTestBase {

    /**
     * The leading slash makes chat treat the line as a command, so it runs with the player's own
     * permissions, and the output after one tick is returned.
     */
    private String as(Player player, String line) {
        return chat(player, "/" + line);
    }

    /**
     * Checks each part on its own and puts the whole output in the failure message, so a failing
     * run shows what was actually printed.
     */
    private void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "no '" + part + "' in:\n" + out);
    }

    // ─── Everyone ────────────────────────────────────────────────────────

    @Test
    void helpIsStackedByPermission() {
        // Bob has no grants, so his help holds only the player lines; drarator.staff adds warn but
        // not tempban, and the console sees every level.
        String player = as(join("Bob"), "ads");
        assertHas(player, "/ads report <player>");
        assertFalse(player.contains("/ads warn"));
        assertHas(as(join("Staff", "drarator.staff"), "ads help"), "/ads report <player>", "/ads warn");
        assertFalse(as(join("Staff2", "drarator.staff"), "ads help").contains("/ads tempban"));
        assertHas(console("ads help"), "/ads warn", "/ads tempban", "/ads unban", "/ads reload");
        // A grant with a leading minus takes the help node away, which turns even the bare command
        // into a refusal.
        assertHas(as(join("Nohelp", "-drarator.help"), "ads"), "You do not have permission");
        assertHas(console("ads bogus"), "Unknown sub-command");
    }

    @Test
    void infoShowsVersionAndPatternCount() {
        String reply = console("ads info");
        // Three built-in checks and the two bundled phrases.
        assertHas(reply, "DraraTor v1.0.0", "Status: Enabled", "Debug: OFF", "Maintenance: OFF", "Patterns: 5");
    }

    @Test
    void checkShowsOwnOrAnotherPlayersRecord() {
        Player bob = join("Bob");
        join("Cat");
        console("ads mute Cat 2h");
        console("ads exempt Cat add");
        assertHas(as(bob, "ads check"), "Violations: 0", "Muted: No", "Tolerance: 0");
        // Some milliseconds pass between the mute and the check, so a 2h mute has just under 7,200
        // s left, which reads as 1h 59m rather than 2h.
        assertHas(console("ads check Cat"), "Player: Cat", "Muted: Yes (1h 59m", "Frozen: No", "exempt: Yes");
        // The console has no record of its own, so check without a name is refused.
        assertHas(console("ads check"), "Only a player can do that.");
        assertHas(console("ads check Gone"), "Player Gone is not online.");
    }

    @Test
    void reportTellsStaffAndThanksTheReporter() {
        Player bob = join("Bob");
        join("Cat");
        join("Staff", "drarator.notify");
        // The notice reaches the staff player and also starts a line of its own in the console
        // log; the reporter is thanked with the prefix.
        assertHas(as(bob, "ads report Cat"), "[to Staff] [Report] Bob reported Cat", "\n[Report] Bob reported Cat",
                "[to Bob] [DraraTor] Thank you, Cat was reported");
        assertHas(as(bob, "ads report Bob"), "You cannot report yourself.");
        // Set in memory without a reload; the next report already sees it.
        plugin.getConfig().set("reports.enabled", false);
        assertHas(as(bob, "ads report Cat"), "Reports are turned off.");
    }

    // ─── Staff ───────────────────────────────────────────────────────────

    @Test
    void warnCountsAViolation() {
        Player bob = join("Bob");
        // The warning messages the target and counts one violation, and the reply repeats the new
        // count.
        assertHas(console("ads warn Bob spam links"), "[to Bob] [DraraTor] You were warned: spam links", "Warned Bob (violations: 1)");
        assertEquals(1, violations(bob));
    }

    @Test
    void kickRemovesThePlayer() {
        join("Bob");
        assertHas(console("ads kick Bob go away"), "[kicked Bob] Kicked: go away", "Kicked Bob.");
        // After the kick, the player can no longer be found online by name.
        assertNull(server.getPlayer("Bob"));
    }

    @Test
    void muteAndUnmute() {
        Player bob = join("Bob");
        assertHas(console("ads mute Bob 10m spam"), "You were muted for 10m: spam", "Muted Bob for 10m.");
        // Without a duration, the second mute is refused because Bob is still muted from the
        // first.
        assertHas(console("ads mute Bob"), "Bob is already muted.");
        assertHas(console("ads unmute Bob"), "[to Bob] [DraraTor] You are no longer muted.", "Unmuted Bob.");
        assertHas(console("ads unmute Bob"), "Bob is not muted.");
        // Without a duration the default of 1h applies, and a non-duration word starts the reason.
        assertHas(console("ads mute Bob being rude"), "muted for 1h: being rude");
        assertTrue(plugin.getPlayerDataManager().isMuted(bob.getUniqueId()));
    }

    @Test
    void freezeAndUnfreeze() {
        Player bob = join("Bob");
        assertHas(console("ads freeze Bob"), "You have been frozen by staff.", "Froze Bob.");
        assertHas(console("ads freeze Bob"), "Bob is already frozen.");
        assertHas(console("ads unfreeze Bob"), "Unfroze Bob.");
        assertHas(console("ads unfreeze Bob"), "Bob is not frozen.");
        assertFalse(plugin.getPlayerDataManager().isFrozen(bob.getUniqueId()));
    }

    @Test
    void clearlogResetsViolations() {
        Player bob = join("Bob");
        console("ads warn Bob");
        assertHas(console("ads clearlog Bob"), "Cleared the violations of Bob.");
        assertEquals(0, violations(bob));
    }

    @Test
    void notificationsTurnStaffNoticesOff() {
        Player staff = join("Staff", "drarator.staff");
        assertHas(as(staff, "ads notifications off"), "Staff notifications off.");
        // With Staff's notices off, Bob's ad produces no line addressed to Staff.
        assertFalse(chat(join("Bob"), "myserver.org").contains("[to Staff]"));
        // Without on or off the setting flips, here back to on.
        assertHas(as(staff, "ads notifications"), "Staff notifications on.");
        assertHas(console("ads notifications on"), "Only a player can do that.");
    }

    // ─── Admin ───────────────────────────────────────────────────────────

    @Test
    void bansKickAndRefuseTheJoin() throws InterruptedException {
        join("Bob");
        join("Cat");
        join("Dan");
        // A word that is not a number with a unit is rejected, and nobody is banned.
        assertHas(console("ads tempban Bob soon"), "Invalid duration.");
        assertHas(console("ads tempban Bob 1s spam"), "[kicked Bob] Banned for 1s: spam");
        assertHas(console("ads ban Cat"), "[kicked Cat] Banned: Permanently banned");
        assertHas(console("ads ipban Dan ads"), "[kicked Dan] IP-banned: ads");
        // Join order gave Bob .2, Cat .3 and Dan .4. Cat's name ban holds from a new address, and
        // Dan's IP ban refuses Eve at .4.
        assertNull(server.join("Cat", "127.0.0.50", false));
        assertNull(server.join("Eve", "127.0.0.4", false));
        assertNull(server.join("Bob", "127.0.0.51", false));
        // Waiting past 1 s lets Bob's tempban lapse, so the same join then succeeds.
        Thread.sleep(1100);
        assertNotNull(server.join("Bob", "127.0.0.51", false));
    }

    @Test
    void unbanAndUnbanip() {
        Player bob = join("Bob");
        join("Cat");
        console("ads warn Bob");
        // The ban kicks Bob and the IP ban kicks Cat, so both are offline for the unban steps.
        console("ads ban Bob");
        console("ads ipban Cat");
        assertHas(console("ads unban Bob"), "Unbanned Bob.");
        assertHas(console("ads unban Bob"), "Bob is not banned.");
        // Unbanning also resets Bob's violation count from 1 to 0.
        assertEquals(0, violations(bob));
        assertNotNull(join("Bob"));
        // Cat joined second, so the address banned with Cat is 127.0.0.3.
        assertHas(console("ads unbanip 127.0.0.3"), "Unbanned 127.0.0.3.");
        assertHas(console("ads unbanip 127.0.0.3"), "127.0.0.3 is not banned.");
        // Cat is also unbanned by name before the join from the freed address is expected to
        // succeed.
        console("ads unban Cat");
        assertNotNull(server.join("Cat", "127.0.0.3", false));
    }

    @Test
    void customPatternsAreKeptAndUsed() throws IOException {
        // Numbers start at 1 and follow the order of adding; the doubled backslash in the Java
        // source is a single backslash in the command line.
        assertHas(console("ads addpattern best\\s+smp"), "Added pattern #1: best\\s+smp");
        assertHas(console("ads addpattern free rank"), "Added pattern #2: free rank");
        assertHas(console("ads listpatterns"), "Custom Patterns (2)", "[1] best\\s+smp", "[2] free rank");
        assertTrue(read("custom-patterns.yml").contains("free rank"));
        // The three spaces match the whitespace run of the first pattern.
        assertHas(chat(join("Bob"), "the best   smp"), "Advertising other servers is not allowed.");
        // After a removal the list closes up, so free rank becomes #1 and #2 no longer exists.
        assertHas(console("ads removepattern 1"), "Removed pattern #1.");
        assertFalse(read("custom-patterns.yml").contains("smp"));
        // An unclosed bracket is not a valid regular expression, so the pattern is refused.
        assertHas(console("ads addpattern [oops"), "That pattern was not added");
        assertHas(console("ads removepattern 2"), "No pattern has that number.");
        // A word that is not a number gets the same reply as an unused number.
        assertHas(console("ads removepattern one"), "No pattern has that number.");
    }

    @Test
    void toleranceAcceptsZeroToFive() {
        Player bob = join("Bob");
        assertHas(console("ads tolerance Bob 4"), "Tolerance of Bob set to 4.");
        // Both the out-of-range value and the non-numeric one are refused, and the earlier 4 stays
        // in place.
        assertHas(console("ads tolerance Bob 7"), "Tolerance must be a number from 0 to 5.");
        assertHas(console("ads tolerance Bob lots"), "Tolerance must be a number from 0 to 5.");
        assertEquals(4, plugin.getPlayerDataManager().getTolerance(bob.getUniqueId()));
    }

    @Test
    void exemptIsKeptInExemptsYml() throws IOException {
        Player bob = join("Bob");
        assertHas(console("ads exempt Bob add"), "Bob is now exempt from scanning.");
        assertHas(console("ads exempt Bob add"), "Bob is already exempt.");
        assertTrue(read("exempts.yml").contains(bob.getUniqueId().toString()));
        // Without add or remove the exemption flips, here off.
        assertHas(console("ads exempt Bob"), "Bob is no longer exempt.");
        assertHas(console("ads exempt Bob remove"), "Bob is not exempt.");
    }

    // ─── Owner ───────────────────────────────────────────────────────────

    @Test
    void reloadReadsEditedFilesAgain() throws IOException {
        Player bob = join("Bob");
        // These files hold only the keys the test needs; messages.yml has no prefix key, so the
        // blocked notice arrives without a prefix.
        Files.writeString(data("messages.yml").toPath(), "plugin-reload: Fresh.\nad-blocked: Nope.\n");
        Files.writeString(data("config.yml").toPath(), "detection:\n  custom-phrases:\n  - come raid us\n");
        assertHas(console("ads reload"), "Fresh.");
        assertHas(chat(bob, "come raid us tonight"), "[to Bob] Nope.");
        // The three built-in checks plus the one phrase now in config.yml give 4, down from 5.
        assertEquals(4, plugin.getPatternManager().getTotalPatternCount());
    }

    @Test
    void debugIsSavedAndShown() throws IOException {
        assertHas(console("ads debug on"), "Debug mode on.");
        assertHas(console("ads info"), "Debug: ON");
        assertTrue(read("config.yml").contains("debug: true"));
        // Without on or off, debug flips back off.
        assertHas(console("ads debug"), "Debug mode off.");
    }

    @Test
    void resetconfigRestoresTheBundledConfig() throws IOException {
        // Read before the overwrite, while the data folder still holds the file written at enable.
        String bundled = read("config.yml");
        Files.writeString(data("config.yml").toPath(), "general:\n  enabled: false\n");
        // Loads the edited file into memory, so the reset has to undo a change the plug-in has
        // actually read.
        plugin.reloadConfig();
        assertHas(console("ads resetconfig"), "config.yml was reset to the default.");
        assertEquals(bundled, read("config.yml"));
        assertHas(console("ads info"), "Status: Enabled");
    }

    @Test
    void exportThenImport() {
        console("ads addpattern best\\s+smp");
        assertHas(console("ads export"), "Patterns exported to exported-patterns.yml.");
        // Removing the pattern first shows that the import, not the old list, brings it back.
        console("ads removepattern 1");
        assertHas(console("ads import exported-patterns.yml"), "Imported 1 patterns from exported-patterns.yml.");
        assertHas(console("ads listpatterns"), "[1] best\\s+smp");
        assertHas(console("ads import missing.yml"), "Could not import missing.yml");
    }

    @Test
    void maintenanceIsSavedAndShown() throws IOException {
        assertHas(console("ads maintenance on"), "Maintenance mode on");
        assertHas(console("ads info"), "Maintenance: ON");
        assertTrue(read("config.yml").contains("maintenance: true"));
        assertHas(console("ads maintenance off"), "Maintenance mode off.");
    }

    // ─── Tab completion ──────────────────────────────────────────────────

    @Test
    void tabCompletesByPermissionAndArgument() {
        Player bob = join("Bob");
        Player admin = join("Adm", "drarator.admin");
        console("ads addpattern a+");
        // A player without nodes is offered only the four player sub-commands, and check offers no
        // player names.
        assertEquals(List.of("help", "info", "check", "report"), server.tabComplete(bob, "ads "));
        assertEquals(List.of(), server.tabComplete(bob, "ads check "));
        assertTrue(server.tabComplete(admin, "ads ").containsAll(List.of("warn", "tempban")));
        // drarator.admin does not reach the owner commands such as reload.
        assertFalse(server.tabComplete(admin, "ads ").contains("reload"));
        assertEquals(List.of("mute"), server.tabComplete(admin, "ads mu"));
        // Player names match by prefix regardless of case, so a matches Adm but not Bob.
        assertEquals(List.of("Adm"), server.tabComplete(admin, "ads kick a"));
        assertTrue(server.tabComplete(admin, "ads tempban Bob ").contains("1d"));
        assertEquals(List.of("on", "off"), server.tabComplete(admin, "ads notifications "));
        assertEquals(List.of("add", "remove"), server.tabComplete(admin, "ads exempt Bob "));
        assertEquals(List.of("0", "1", "2", "3", "4", "5"), server.tabComplete(admin, "ads tolerance Bob "));
        // Only one pattern exists, so 1 is the only number offered.
        assertEquals(List.of("1"), server.tabComplete(admin, "ads removepattern "));
    }

    // ─── Error paths ─────────────────────────────────────────────────────

    private static final List<String> GUARDED = List.of("warn Cat", "kick Cat", "mute Cat", "unmute Cat",
            "freeze Cat", "unfreeze Cat", "clearlog Cat", "notifications", "tempban Cat 1h", "ban Cat",
            "ipban Cat", "unban Cat", "unbanip 127.0.0.1", "addpattern x", "removepattern 1", "listpatterns",
            "tolerance Cat 1", "exempt Cat", "reload", "debug", "resetconfig", "import x.yml", "export",
            "maintenance", "check Cat");

    @Test
    void playersWithoutTheNodeAreRefused() {
        Player bob = join("Bob");
        join("Cat");
        // Cat is online, so each refusal comes from the missing node rather than a missing target;
        // Cat's zero violations show the warn never ran.
        for (String line : GUARDED) assertHas(as(bob, "ads " + line), "You do not have permission");
        assertEquals(0, violations(server.getPlayer("Cat")));
    }

    @Test
    void missingArgumentsGiveTheUsage() {
        for (String sub : List.of("warn", "kick", "mute", "unmute", "freeze", "unfreeze", "clearlog", "tempban",
                "ban", "ipban", "unban", "unbanip", "addpattern", "removepattern", "tolerance", "exempt", "import")) {
            // The usage line names the command as /Ads, with a capital A.
            assertHas(console("ads " + sub), "Usage: /Ads " + sub);
        }
        // A tempban with a target but no duration also gives the usage.
        assertHas(console("ads tempban Cat"), "Usage: /Ads tempban");
    }

    @Test
    void offlineTargetsAreNotFound() {
        for (String line : List.of("warn", "kick", "mute", "unmute", "freeze", "unfreeze", "clearlog", "tempban 1h",
                "ban", "ipban", "tolerance 1", "exempt")) {
            // The added space makes split always yield two parts: "warn " gives warn and an empty
            // rest, and "tempban 1h " gives tempban and "1h ".
            String[] words = (line + " ").split(" ", 2);
            assertHas(console("ads " + words[0] + " Gone " + words[1]), "Player Gone is not online.");
        }
    }
}
