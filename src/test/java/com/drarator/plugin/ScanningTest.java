/*
 * Runs the plug-in end to end through server events. It covers enabling and restarting on the same
 * data folder, the cancel and notice of each listener, automatic punishment by violation count,
 * maintenance mode, the violations log and the pattern rules. Tests fire events through the base
 * class, then check the cancelled flag, the captured output, the player data manager's counts and
 * the files in the data folder. Config changes are made in memory and apply to the next event,
 * except the pattern toggles, which wait for a pattern reload.
 */
package com.drarator.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarator.plugin.managers.PatternManager;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

/** Loading, the listeners, auto-punish and player data, through the loaded plug-in. */
class ScanningTest extends PluginTestBase {

    /**
     * The prefix followed by the ad-blocked text, as the offender receives them from the bundled
     * messages.
     */
    private static final String BLOCKED = "[DraraTor] Advertising other servers is not allowed.";

    /**
     * The lambda supplies the rename text, and slot 2 is the anvil's result slot, the only slot
     * the anvil listener scans.
     */
    private InventoryClickEvent anvil(Player player, String name) {
        AnvilInventory inventory = () -> name;
        return fire(new InventoryClickEvent(player, inventory, 2));
    }

    // ─── Loading and persistence ─────────────────────────────────────────

    @Test
    void enableWritesDefaultsAndKeepsEditedFiles() throws IOException {
        // The first output call returns everything printed during enable, including the count of 5
        // patterns.
        String log = output();
        assertTrue(log.contains("v1.0.0 enabled") && log.contains("Detection patterns loaded: 5"), log);
        assertTrue(data("config.yml").isFile());
        Files.writeString(data("messages.yml").toPath(), "ad-blocked: Nope.\n");
        // One hand-added custom pattern should raise the count to 6 after the restart, and the
        // edited message should survive it.
        Files.writeString(data("custom-patterns.yml").toPath(), "patterns:\n- free\\s+rank\n");

        restart();
        assertTrue(output().contains("Detection patterns loaded: 6"));
        // The edited messages file has no prefix key, so the notice is the bare text.
        assertTrue(chat(join("Bob"), "get a free rank").contains("[to Bob] Nope."));
    }

    @Test
    void playerDataIsReadBackAfterRestart() {
        join("Bob");
        console("ads warn Bob");
        console("ads mute Bob 1h");
        console("ads freeze Bob");
        console("ads tolerance Bob 3");

        // The four changes above are expected back from disk once Bob rejoins.
        restart();
        join("Bob");
        String check = console("ads check Bob");
        // An hour-long mute read a moment later has just under 60 minutes left, hence 59m.
        for (String line : List.of("Violations: 1", "Muted: Yes (59m", "Frozen: Yes", "Tolerance: 3")) {
            assertTrue(check.contains(line), check);
        }
    }

    // ─── Listeners ───────────────────────────────────────────────────────

    @Test
    void chatAdIsBlockedToldCountedAndLogged() throws IOException {
        // Bob holds the notify node himself, yet he must not receive the notice about his own ad.
        Player bob = join("Bob", "drarator.notify");
        join("Staff", "drarator.notify");
        join("Quiet", "drarator.staff");
        join("Cat");
        // Sent directly, without the helper's tick and output capture, only to switch Quiet's
        // notices off.
        server.chat(server.getPlayer("Quiet"), "/ads notifications off");

        String out = chat(bob, "come to myserver.org");
        assertTrue(out.contains("[to Bob] " + BLOCKED), out);
        assertTrue(out.contains("[to Staff] [Ads] Bob tried to advertise: come to myserver.org"), out);
        assertTrue(out.contains("\n[Ads] Bob tried to advertise"), out);
        // No <Bob> line means the message was not broadcast; among the players, only Staff gets
        // the notice.
        for (String silent : List.of("<Bob>", "[to Bob] [Ads]", "[to Quiet] [Ads]", "[to Cat] [Ads]")) {
            assertFalse(out.contains(silent), silent);
        }
        assertEquals(1, violations(bob));
        // The violation is already written to the player's own file, which is named by UUID.
        assertTrue(read("playerdata/" + bob.getUniqueId() + ".yml").contains("violations: 1"));
        assertTrue(read("violations.log").contains("Bob (CHAT): come to myserver.org"));
    }

    @Test
    void mutedChatIsCancelledUntilTheMuteExpires() throws InterruptedException {
        Player bob = join("Bob");
        console("ads mute Bob 1s");
        assertTrue(chat(bob, "hello all").contains("[to Bob] [DraraTor] You are muted."));
        Thread.sleep(1100);
        // After 1.1 s the 1 s mute has expired, so the same message is broadcast.
        assertTrue(chat(bob, "hello all").contains("<Bob> hello all"));
    }

    @Test
    void signLinesAreJoinedAndScanned() {
        Player bob = join("Bob");
        join("Staff", "drarator.notify");
        // Empty lines are dropped before the rest are joined with spaces, so the four lines become
        // play at myserver.org.
        assertTrue(fire(new SignChangeEvent(bob, new String[] {"play at", "", "myserver.org", ""})).isCancelled());
        String out = output();
        assertTrue(out.contains("[to Bob] [DraraTor] That sign advertises another server"), out);
        assertTrue(out.contains("[to Staff] [Ads] Bob tried to advertise on a sign: play at myserver.org"), out);
        // A blank sign has nothing to scan and is left alone.
        assertFalse(fire(new SignChangeEvent(bob, new String[] {"", "", "", ""})).isCancelled());
    }

    @Test
    void bookStopsAtTheFirstAdPage() {
        Player bob = join("Bob");
        join("Staff", "drarator.notify");
        BookMeta ad = new BookMeta("My book", List.of("hello", "myserver.org", "other.net"));
        // The scan stops at the first page with an ad, so other.net is neither reported nor
        // counted.
        assertTrue(fire(new PlayerEditBookEvent(bob, ad)).isCancelled());
        String out = output();
        // Splitting with limit -1 gives one more piece than there are matches, so this counts the
        // notices sent to the player.
        assertEquals(1, out.split("That book advertises", -1).length - 1, out);
        assertTrue(out.contains("[to Staff] [Ads] Bob tried to advertise in a book: myserver.org"), out);
        assertEquals(1, violations(bob));
        assertFalse(fire(new PlayerEditBookEvent(bob, new BookMeta("Clean", List.of("just words")))).isCancelled());
    }

    @Test
    void listedCommandsAreScanned() {
        Player bob = join("Bob");
        join("Staff", "drarator.notify");
        // The command name matches regardless of case, and the staff notice shows only the text
        // after the command.
        String out = chat(bob, "/MSG Cat come to myserver.org");
        assertTrue(out.contains("[to Bob] [DraraTor] That command advertises another server"), out);
        assertTrue(out.contains("[to Staff] [Ads] Bob tried to advertise in a command: Cat come to myserver.org"), out);
        // /say is not scanned, so it reaches the server and the violation count stays at 1.
        assertTrue(chat(bob, "/say myserver.org").contains("Unknown command"));
        assertEquals(1, violations(bob));
    }

    @Test
    void anvilRenameToAnAdCannotBeTaken() {
        Player bob = join("Bob");
        assertTrue(anvil(bob, "myserver.org").isCancelled());
        assertTrue(output().contains("[to Bob] " + BLOCKED));
        assertFalse(anvil(bob, "Shiny Sword").isCancelled());
    }

    @Test
    void frozenPlayerCanTurnButNotMove() {
        Player bob = join("Bob");
        console("ads freeze Bob");
        Location here = bob.getLocation();
        // Here is (0,0,0), so a move to (1,0,0) changes position and is cancelled, while a move to
        // (0,0,0) changes no position.
        assertTrue(fire(new PlayerMoveEvent(bob, here, new Location(1, 0, 0))).isCancelled());
        assertFalse(fire(new PlayerMoveEvent(bob, here, new Location(0, 0, 0))).isCancelled());
        console("ads unfreeze Bob");
        assertFalse(fire(new PlayerMoveEvent(bob, here, new Location(1, 0, 0))).isCancelled());
    }

    // ─── Auto-punish, maintenance, log ───────────────────────────────────

    @Test
    void thresholdsPunishAndDefaultActionFollows() {
        // Clearing the bundled thresholds first leaves only these three; threshold 3 names an
        // action the plug-in does not know.
        plugin.getConfig().set("punishments.thresholds", null);
        plugin.getConfig().set("punishments.thresholds.1.action", "FREEZE");
        plugin.getConfig().set("punishments.thresholds.1.duration", "1s");
        plugin.getConfig().set("punishments.thresholds.2.action", "FREEZE");
        plugin.getConfig().set("punishments.thresholds.2.duration", "1s");
        plugin.getConfig().set("punishments.thresholds.3.action", "SMITE");
        Player bob = join("Bob");
        join("Staff", "drarator.notify");

        // Lifted early and frozen again by hand: the old timer no longer applies.
        chat(bob, "myserver.org");
        console("ads unfreeze Bob");
        console("ads freeze Bob");
        // Twenty ticks cover the 1 s timer from violation 1, so Bob still being frozen shows the
        // manual freeze outlived it.
        for (int i = 0; i < 20; i++) server.tick();
        assertTrue(plugin.getPlayerDataManager().isFrozen(bob.getUniqueId()));
        console("ads unfreeze Bob");

        // The second violation reaches threshold 2, another 1 s freeze, and this time the freeze
        // expires.
        String out = chat(bob, "myserver.org");
        assertTrue(out.contains("[to Staff] [Ads] Bob was punished automatically: FREEZE"), out);
        assertTrue(plugin.getPlayerDataManager().isFrozen(bob.getUniqueId()));
        for (int i = 0; i < 20; i++) server.tick();
        assertFalse(plugin.getPlayerDataManager().isFrozen(bob.getUniqueId()));

        // The third violation hits the unknown SMITE action, which is reported rather than run.
        assertTrue(chat(bob, "myserver.org").contains("Unknown auto-punish action: SMITE"));
        // Above the highest threshold: the default IPBAN.
        assertTrue(chat(bob, "myserver.org").contains("[kicked Bob]"));
        // The fourth violation kicks Bob, and his address, still readable after the kick, is now
        // on the IP ban list.
        assertTrue(server.getBanList(org.bukkit.BanList.Type.IP).isBanned(bob.getAddress().getHostString()));
    }

    @Test
    void toleranceHoldsOffPunishment() {
        Player bob = join("Bob");
        // With tolerance 2, the first two ads bring no automatic punishment.
        console("ads tolerance Bob 2");
        for (int i = 0; i < 2; i++) assertFalse(chat(bob, "myserver.org").contains("punished automatically"));
        // The bundled threshold 3 warns.
        assertTrue(chat(bob, "myserver.org").contains("You were warned"));
    }

    @Test
    void maintenanceBlocksAndCountsButTellsNoStaff() {
        Player bob = join("Bob");
        join("Staff", "drarator.notify");
        console("ads maintenance on");
        String out = chat(bob, "myserver.org");
        assertTrue(out.contains("[to Bob] " + BLOCKED), out);
        // Maintenance still blocks the ad and counts it, but sends no staff notice.
        assertFalse(out.contains("tried to advertise"), out);
        assertEquals(1, violations(bob));
    }

    @Test
    void violationsAndPunishmentsAreLoggedWithTheirTime() throws IOException {
        chat(join("Bob"), "myserver.org");
        console("ads kick Bob spam");
        String log = read("violations.log");
        // The whole log must be exactly these two lines in this order; the kick's reason follows a
        // bar, and the console is logged as CONSOLE.
        assertTrue(log.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[VIOLATION] Bob \\(CHAT\\): myserver.org\n"
                + "\\[[-\\d :]+] \\[PUNISHMENT] CONSOLE -> Bob: KICK \\| spam\n"), log);
    }

    // ─── Rules ───────────────────────────────────────────────────────────

    @Test
    void detectFindsEachKindUnlessWhitelistedOrOff() {
        PatternManager patterns = plugin.getPatternManager();
        patterns.addCustomPattern("fr[e3]e\\s*rank");
        // Each hit is reported as its kind in brackets followed by a text; for a custom pattern
        // that text is the pattern itself.
        assertEquals("[IP] at 203.0.113.5 now", patterns.detect("at 203.0.113.5 now"));
        assertEquals("[DOMAIN] play.myserver.org", patterns.detect("join play.myserver.org"));
        assertEquals("[PORT] :25565", patterns.detect("port :25565"));
        // Phrases match regardless of case and are reported in lower case.
        assertEquals("[PHRASE] join my server", patterns.detect("JOIN MY SERVER"));
        assertEquals("[CUSTOM] fr[e3]e\\s*rank", patterns.detect("a fr3e rank"));
        // Text holding only whitelisted candidates gives null, and so does text with no candidate
        // at all.
        assertNull(patterns.detect("see example.com or 203.0.113.5"));
        assertNull(patterns.detect("just chatting"));

        for (String toggle : List.of("ip-addresses", "domains", "port-numbers")) {
            plugin.getConfig().set("detection.patterns.detect-" + toggle, false);
        }
        // The toggles take effect only after the pattern manager reloads.
        patterns.reload();
        for (String text : List.of("203.0.113.5", "myserver.org", ":25565")) assertNull(patterns.detect(text), text);
    }

    @Test
    void chatGatesLetAdsThrough() {
        Player bob = join("Bob");
        // Joined with the last argument true, Op gets the ad broadcast unscanned.
        assertTrue(chat(server.join("Op", "127.0.0.9", true), "myserver.org").contains("<Op>"));
        console("ads exempt Cat add");
        console("ads exempt Bob add");
        // Bob's exemption lets his ad through; he is made unexempt again before the next checks.
        assertTrue(chat(bob, "myserver.org").contains("<Bob>"));
        console("ads exempt Bob remove");

        // Each switch is turned off alone and then restored, so a failure names its key.
        for (String key : List.of("detection.scan-chat", "general.enabled")) {
            plugin.getConfig().set(key, false);
            assertTrue(chat(bob, "myserver.org").contains("<Bob>"), key);
            plugin.getConfig().set(key, true);
        }
        plugin.getConfig().set("detection.min-message-length", 20);
        // The 12-character ad is shorter than the minimum of 20, so it is not scanned.
        assertTrue(chat(bob, "myserver.org").contains("<Bob>"));
        // None of the ads let through was counted as a violation.
        assertEquals(0, violations(bob));
    }

    @Test
    void scanGatesLetOtherContentThrough() {
        Player bob = join("Bob");
        // With all four switched off, none of the content kinds other than chat is scanned.
        for (String type : List.of("signs", "books", "commands", "anvil")) {
            plugin.getConfig().set("detection.scan-" + type, false);
        }
        assertFalse(fire(new SignChangeEvent(bob, new String[] {"myserver.org"})).isCancelled());
        assertFalse(fire(new PlayerEditBookEvent(bob, new BookMeta("myserver.org", List.of()))).isCancelled());
        assertFalse(chat(bob, "/msg Cat myserver.org").contains("advertises"));
        assertFalse(anvil(bob, "myserver.org").isCancelled());

        // With sign scans back on, the sign is used to check the master switch, then exemption,
        // then the player joined with true.
        plugin.getConfig().set("detection.scan-signs", true);
        plugin.getConfig().set("general.enabled", false);
        assertFalse(fire(new SignChangeEvent(bob, new String[] {"myserver.org"})).isCancelled());
        plugin.getConfig().set("general.enabled", true);
        console("ads exempt Bob add");
        assertFalse(fire(new SignChangeEvent(bob, new String[] {"myserver.org"})).isCancelled());
        Player op = server.join("Op", "127.0.0.9", true);
        assertFalse(fire(new SignChangeEvent(op, new String[] {"myserver.org"})).isCancelled());
        // None of the sign gates counted a violation either.
        assertEquals(0, violations(bob));
    }
}
