/*
 * Keeps per-player moderation state (violation count, mute and expiry, freeze flag, tolerance,
 * last-seen time) in one YAML file per UUID under a configurable directory. A HashMap cache is
 * filled lazily by getOrLoad. Every mutator goes through getOrLoad, changes the record and writes
 * that player's file at once. Exempt UUIDs persist in exempts.yml, while notification opt-outs
 * live only in memory. reload discards cached records without writing them and rereads exemptions.
 */
package com.drarator.plugin.managers;

import com.drarator.plugin.DraraTorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages per-player data using YAML files (no database required).
 * Data is cached in memory and written to disk on change.
 */
public class PlayerDataManager {

    private final DraraTorPlugin plugin;
    private final File dataDir;

    // UUID -> PlayerData
    private final Map<UUID, PlayerData> cache = new HashMap<>();

    // UUIDs exempt from scanning
    private final Set<UUID> exemptPlayers = new HashSet<>();

    // UUIDs with notifications disabled
    private final Set<UUID> notificationsDisabled = new HashSet<>();

    // Exempt file
    private File exemptFile;

    public PlayerDataManager(DraraTorPlugin plugin) {
        this.plugin = plugin;

        // The directory name is read only here, so changing it in config takes effect only when a
        // new manager is built, not on reload.
        String dirName = plugin.getConfig().getString("storage.player-data-dir", "playerdata");
        this.dataDir = new File(plugin.getDataFolder(), dirName);
        if (!dataDir.exists()) dataDir.mkdirs();

        // Exemptions are stored in one shared file rather than in each player's own file.
        this.exemptFile = new File(plugin.getDataFolder(), "exempts.yml");
        reload();
    }

    // ─── Init ─────────────────────────────────────────────────────────

    public void reload() {
        // Records are reread from disk on their next access, so any value not yet saved is lost.
        cache.clear();
        exemptPlayers.clear();
        // Opt-outs are never written to disk, so a reload turns alerts back on for everyone.
        notificationsDisabled.clear();
        loadExempts();
    }

    private void loadExempts() {
        if (!exemptFile.exists()) return;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(exemptFile);
        List<String> uuids = cfg.getStringList("exempts");
        for (String s : uuids) {
            try {
                // Entries that are not valid UUID strings are dropped silently.
                exemptPlayers.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private void saveExempts() {
        FileConfiguration cfg = new YamlConfiguration();
        List<String> uuids = new ArrayList<>();
        for (UUID u : exemptPlayers) uuids.add(u.toString());
        cfg.set("exempts", uuids);
        try { cfg.save(exemptFile); } catch (IOException e) {
            plugin.getLogger().severe("Could not save exempts: " + e.getMessage());
        }
    }

    // ─── Cache ────────────────────────────────────────────────────────

    public PlayerData getOrLoad(UUID uuid) {
        // Caches even a fresh default record, so repeated lookups for an unknown player do not
        // touch the disk again.
        if (cache.containsKey(uuid)) return cache.get(uuid);
        PlayerData data = loadFromDisk(uuid);
        cache.put(uuid, data);
        return data;
    }

    private PlayerData loadFromDisk(UUID uuid) {
        File file = new File(dataDir, uuid.toString() + ".yml");
        // A player with no file gets a default record, which is only written once a mutator saves
        // it.
        if (!file.exists()) return new PlayerData(uuid);

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        PlayerData data = new PlayerData(uuid);
        data.violations = cfg.getInt("violations", 0);
        data.muted = cfg.getBoolean("muted", false);
        data.muteExpiry = cfg.getLong("mute-expiry", 0L);
        data.frozen = cfg.getBoolean("frozen", false);
        data.tolerance = cfg.getInt("tolerance", 0);
        // A file without last-seen takes the load time as its value.
        data.lastSeen = cfg.getLong("last-seen", System.currentTimeMillis());
        return data;
    }

    public void save(UUID uuid) {
        PlayerData data = cache.get(uuid);
        // Only cached players can be saved; a UUID never loaded is ignored.
        if (data == null) return;

        File file = new File(dataDir, uuid.toString() + ".yml");
        FileConfiguration cfg = new YamlConfiguration();
        cfg.set("violations", data.violations);
        cfg.set("muted", data.muted);
        cfg.set("mute-expiry", data.muteExpiry);
        cfg.set("frozen", data.frozen);
        cfg.set("tolerance", data.tolerance);
        cfg.set("last-seen", data.lastSeen);
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save data for " + uuid + ": " + e.getMessage());
        }
    }

    public void saveAll() {
        // Writes every cached record, whether or not it changed.
        for (UUID uuid : cache.keySet()) save(uuid);
    }

    // ─── Violations ───────────────────────────────────────────────────

    public int getViolations(UUID uuid) {
        return getOrLoad(uuid).violations;
    }

    public int incrementViolations(UUID uuid) {
        PlayerData data = getOrLoad(uuid);
        // Saved straight away so the new count survives a crash or restart.
        data.violations++;
        save(uuid);
        return data.violations;
    }

    public void setViolations(UUID uuid, int count) {
        PlayerData data = getOrLoad(uuid);
        // No range check, so any int, including negatives, is stored as given.
        data.violations = count;
        save(uuid);
    }

    public void clearViolations(UUID uuid) {
        setViolations(uuid, 0);
    }

    // ─── Mute ─────────────────────────────────────────────────────────

    public boolean isMuted(UUID uuid) {
        PlayerData data = getOrLoad(uuid);
        if (!data.muted) return false;
        // Check if expired
        if (data.muteExpiry > 0 && System.currentTimeMillis() >= data.muteExpiry) {
            data.muted = false;
            data.muteExpiry = 0;
            save(uuid);
            return false;
        }
        return true;
    }

    public void mute(UUID uuid, long durationMs) {
        PlayerData data = getOrLoad(uuid);
        data.muted = true;
        // An expiry of 0 means the mute never expires
        data.muteExpiry = durationMs > 0 ? System.currentTimeMillis() + durationMs : 0;
        save(uuid);
    }

    public void unmute(UUID uuid) {
        PlayerData data = getOrLoad(uuid);
        data.muted = false;
        data.muteExpiry = 0;
        save(uuid);
    }

    public long getMuteExpiry(UUID uuid) {
        return getOrLoad(uuid).muteExpiry;
    }

    // ─── Freeze ───────────────────────────────────────────────────────

    public boolean isFrozen(UUID uuid) {
        return getOrLoad(uuid).frozen;
    }

    public void freeze(UUID uuid) {
        PlayerData data = getOrLoad(uuid);
        data.frozen = true;
        save(uuid);
    }

    public void unfreeze(UUID uuid) {
        PlayerData data = getOrLoad(uuid);
        data.frozen = false;
        save(uuid);
    }

    // ─── Tolerance ────────────────────────────────────────────────────

    public int getTolerance(UUID uuid) {
        return getOrLoad(uuid).tolerance;
    }

    public void setTolerance(UUID uuid, int tolerance) {
        PlayerData data = getOrLoad(uuid);
        // Clamped into 0–5, e.g. 9 becomes 5 and -2 becomes 0.
        data.tolerance = Math.max(0, Math.min(5, tolerance));
        save(uuid);
    }

    // ─── Exempt ───────────────────────────────────────────────────────

    public boolean isExempt(UUID uuid) {
        // Looks only at the exempt set, so no player file is loaded.
        return exemptPlayers.contains(uuid);
    }

    public boolean addExempt(UUID uuid) {
        // A duplicate add returns false without rewriting the file.
        if (exemptPlayers.contains(uuid)) return false;
        exemptPlayers.add(uuid);
        saveExempts();
        return true;
    }

    public boolean removeExempt(UUID uuid) {
        // Removing a UUID that is not exempt returns false without rewriting the file.
        if (!exemptPlayers.contains(uuid)) return false;
        exemptPlayers.remove(uuid);
        saveExempts();
        return true;
    }

    // ─── Notifications ────────────────────────────────────────────────

    public boolean hasNotificationsEnabled(UUID uuid) {
        // Alerts are on by default; only an explicit opt-out turns them off.
        return !notificationsDisabled.contains(uuid);
    }

    public void setNotifications(UUID uuid, boolean enabled) {
        // Held only in memory; nothing here is saved.
        if (enabled) notificationsDisabled.remove(uuid);
        else notificationsDisabled.add(uuid);
    }

    // ─── Stats ────────────────────────────────────────────────────────

    public int getCachedPlayerCount() { return cache.size(); }

    // ─── Inner class ──────────────────────────────────────────────────

    public static class PlayerData {
        /**
         * The manager reads and writes these public fields directly, so any change made outside it
         * persists only after a save for this UUID.
         */
        public final UUID uuid;
        public int violations = 0;
        public boolean muted = false;
        public long muteExpiry = 0;
        public boolean frozen = false;
        public int tolerance = 0;
        public long lastSeen = System.currentTimeMillis();

        public PlayerData(UUID uuid) {
            this.uuid = uuid;
        }
    }
}
