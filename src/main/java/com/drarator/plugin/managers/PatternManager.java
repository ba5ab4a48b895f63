/*
 * Holds the detectors that decide whether text looks like a server advertisement. These are three
 * built-in regexes toggled by config, plain phrases and a whitelist from config, and user-added
 * regexes persisted in custom-patterns.yml in the plugin data folder. reload rebuilds everything
 * from config and that file. detect tries whitelist, IP, domain, port, phrases and custom regexes
 * in that order, returning a tagged description of the first hit or null. customPatternStrings and
 * customPatterns are parallel lists kept in step by every add and remove, so index i in one always
 * names the compiled pattern at i in the other.
 */
package com.drarator.plugin.managers;

import com.drarator.plugin.DraraTorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages all detection patterns: IPs, domains, ports, custom phrases, and user-defined regex.
 */
public class PatternManager {

    private final DraraTorPlugin plugin;

    // ─── Built-in patterns ─────────────────────────────────────────────
    private Pattern ipPattern;
    /**
     * Each built-in pattern is null while its config toggle is off; detect and
     * getTotalPatternCount test for null.
     */
    private Pattern domainPattern;
    private Pattern portPattern;

    // ─── Custom phrases (plain text, case-insensitive contains) ────────
    private List<String> customPhrases = new ArrayList<>();

    // ─── Whitelist phrases (fragments that are always allowed) ─────────
    private List<String> whitelist = new ArrayList<>();

    // ─── User-added custom regex patterns ─────────────────────────────
    private final List<String> customPatternStrings = new ArrayList<>();
    /**
     * Paired by index with customPatternStrings; the string list is what gets saved and shown,
     * this one is what gets matched.
     */
    private final List<Pattern> customPatterns = new ArrayList<>();

    private File customPatternsFile;

    // ─── Regex constants ───────────────────────────────────────────────
    private static final String IP_REGEX =
            "\\b(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)(?::\\d{1,5})?\\b";

    /**
     * Matches one or more dot-terminated labels of up to 63 letters, digits or hyphens (not
     * starting or ending with a hyphen), then a 2–10 letter ending, with an optional port and
     * path, e.g. "play.example.com:25565/join".
     */
    private static final String DOMAIN_REGEX =
            "\\b(?:[a-zA-Z0-9](?:[a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,10}(?::\\d{1,5})?(?:/[^\\s]*)?\\b";

    /**
     * Catches a bare port such as ":25565" even with no host in front; it is compiled without case
     * folding since it contains only digits.
     */
    private static final String PORT_REGEX = ":\\d{1,5}\\b";

    public PatternManager(DraraTorPlugin plugin) {
        this.plugin = plugin;
        this.customPatternsFile = new File(plugin.getDataFolder(), "custom-patterns.yml");
        // The file field is assigned first because reload reads it through loadCustomPatterns.
        reload();
    }

    // ─── Init ─────────────────────────────────────────────────────────

    public void reload() {
        customPhrases.clear();
        whitelist.clear();
        // Clearing the custom lists stops repeated reloads from appending the same patterns from
        // the file again.
        customPatternStrings.clear();
        customPatterns.clear();

        var config = plugin.getConfig();

        // Compile built-in patterns based on config toggles
        if (config.getBoolean("detection.patterns.detect-ip-addresses", true)) {
            ipPattern = Pattern.compile(IP_REGEX, Pattern.CASE_INSENSITIVE);
        } else {
            ipPattern = null;
        }

        if (config.getBoolean("detection.patterns.detect-domains", true)) {
            domainPattern = Pattern.compile(DOMAIN_REGEX, Pattern.CASE_INSENSITIVE);
        } else {
            domainPattern = null;
        }

        if (config.getBoolean("detection.patterns.detect-port-numbers", true)) {
            // Each reload recompiles from scratch, so a toggle turned off in config takes effect
            // as a null pattern.
            portPattern = Pattern.compile(PORT_REGEX);
        } else {
            portPattern = null;
        }

        // Custom phrases
        customPhrases = config.getStringList("detection.custom-phrases");

        // Whitelist
        whitelist = config.getStringList("detection.whitelist");

        // Load user-defined regex patterns
        loadCustomPatterns();
    }

    private void loadCustomPatterns() {
        // A missing file simply means no user patterns yet; it is created by the first save.
        if (!customPatternsFile.exists()) return;

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(customPatternsFile);
        List<String> patterns = cfg.getStringList("patterns");
        for (String p : patterns) {
            // Loading goes through the internal add, so invalid entries are skipped with a warning
            // and the file is not rewritten during load.
            addCustomPatternInternal(p);
        }
    }

    private void saveCustomPatterns() {
        FileConfiguration cfg = new YamlConfiguration();
        cfg.set("patterns", new ArrayList<>(customPatternStrings));
        try {
            cfg.save(customPatternsFile);
        } catch (IOException e) {
            // A failed save is only logged; the in-memory lists keep the change until the next
            // reload rereads the old file.
            plugin.getLogger().severe("Could not save custom patterns: " + e.getMessage());
        }
    }

    // ─── Detection ────────────────────────────────────────────────────

    /**
     * Check if text contains an advertisement.
     * Returns null if clean, otherwise returns a description of what was matched.
     */
    public String detect(String text) {
        // Null or empty text is treated as clean.
        if (text == null || text.isEmpty()) return null;

        // Lowercased once so the whitelist and phrase checks are case-insensitive substring tests.
        String lower = text.toLowerCase();

        // Check whitelist first
        for (String allowed : whitelist) {
            // A whitelisted fragment anywhere in the text clears the whole message before any
            // pattern runs, e.g. whitelist "myserver.net" also lets "myserver.net and other.com"
            // through.
            if (lower.contains(allowed.toLowerCase())) return null;
        }

        // IP check
        if (ipPattern != null && ipPattern.matcher(text).find()) {
            // Unlike the other branches, the IP result carries the full text rather than just the
            // matched part.
            return "[IP] " + text;
        }

        // Domain check
        if (domainPattern != null) {
            Matcher m = domainPattern.matcher(text);
            if (m.find()) {
                String match = m.group();
                // Skip domains that contain a whitelisted fragment
                boolean whitelisted = false;
                for (String w : whitelist) {
                    if (match.toLowerCase().contains(w.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                if (!whitelisted) {
                    return "[DOMAIN] " + match;
                }
            }
        }

        // Port check
        if (portPattern != null) {
            Matcher m = portPattern.matcher(text);
            // Reached only when no IP or domain matched, e.g. "join on :25565" returns "[PORT]
            // :25565".
            if (m.find()) return "[PORT] " + m.group();
        }

        // Custom phrase check (case-insensitive)
        for (String phrase : customPhrases) {
            // Phrases are tried in config order and the first one contained in the text wins.
            if (lower.contains(phrase.toLowerCase())) {
                return "[PHRASE] " + phrase;
            }
        }

        // User-defined regex check
        for (int i = 0; i < customPatterns.size(); i++) {
            // Relies on the two lists being paired by index, so the reported string is the regex
            // that matched.
            if (customPatterns.get(i).matcher(text).find()) {
                return "[CUSTOM] " + customPatternStrings.get(i);
            }
        }

        return null;
    }

    // ─── Custom pattern management ────────────────────────────────────

    /**
     * Add a user-defined regex pattern.
     * Returns the index if successful, -1 if invalid regex.
     */
    public int addCustomPattern(String regex) {
        try {
            // Compiled once only to validate; an invalid regex returns -1 without touching the
            // lists or the file.
            Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            return -1;
        }
        addCustomPatternInternal(regex);
        saveCustomPatterns();
        // The returned index is zero-based while removeCustomPattern takes one-based numbers, e.g.
        // the first pattern returns 0 and is removed with 1.
        return customPatternStrings.size() - 1;
    }

    private void addCustomPatternInternal(String regex) {
        try {
            // Compiling before adding to either list means a syntax error leaves both lists
            // unchanged and still paired.
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            customPatternStrings.add(regex);
            customPatterns.add(p);
        } catch (PatternSyntaxException ignored) {
            plugin.getLogger().warning("Skipping invalid custom pattern: " + regex);
        }
    }

    /**
     * Remove a custom pattern by index (1-based as shown to user).
     */
    public boolean removeCustomPattern(int index) {
        int idx = index - 1;
        // Anything outside 1..size, including 0 and negatives, is rejected with false and nothing
        // is saved.
        if (idx < 0 || idx >= customPatternStrings.size()) return false;
        customPatternStrings.remove(idx);
        // Both lists drop the same index so the pairing holds for every pattern after it.
        customPatterns.remove(idx);
        saveCustomPatterns();
        return true;
    }

    public List<String> getCustomPatternStrings() {
        // Returns a copy, so callers cannot change the live list.
        return new ArrayList<>(customPatternStrings);
    }

    /**
     * Each enabled built-in counts once, plus every phrase and custom regex; the whitelist is not
     * counted. With all three built-ins on, 2 phrases and 1 regex the result is 6.
     */
    public int getTotalPatternCount() {
        int count = 0;
        if (ipPattern != null) count++;
        if (domainPattern != null) count++;
        if (portPattern != null) count++;
        count += customPhrases.size();
        count += customPatternStrings.size();
        return count;
    }

    public int getCustomPatternCount() {
        return customPatternStrings.size();
    }

    // ─── Import / Export ──────────────────────────────────────────────

    public boolean exportToFile(File exportFile) {
        FileConfiguration cfg = new YamlConfiguration();
        // Uses the same "patterns" key as custom-patterns.yml, so an exported file can be read
        // back by importFromFile.
        cfg.set("patterns", new ArrayList<>(customPatternStrings));
        try {
            cfg.save(exportFile);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Export failed: " + e.getMessage());
            return false;
        }
    }

    public int importFromFile(File importFile) {
        // -1 distinguishes a missing file from a file with no valid patterns, which returns 0.
        if (!importFile.exists()) return -1;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(importFile);
        List<String> patterns = cfg.getStringList("patterns");
        int count = 0;
        for (String p : patterns) {
            // Each entry goes through the public add, so it is validated and custom-patterns.yml
            // is rewritten once per accepted pattern; an entry already present is added again.
            if (addCustomPattern(p) >= 0) count++;
        }
        return count;
    }
}
