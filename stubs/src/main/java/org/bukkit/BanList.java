// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Bans by name (case-insensitive) or by address; an entry with a past expiry no longer counts. */
public class BanList {

    public enum Type { NAME, IP }

    private record Entry(String reason, Date expires, String source) {}

    private final Map<String, Entry> entries = new HashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        entries.put(target.toLowerCase(), new Entry(reason, expires, source));
    }

    public boolean isBanned(String target) {
        return getReason(target) != null;
    }

    /** The reason of a ban in force, or null. */
    public String getReason(String target) {
        Entry e = entries.get(target.toLowerCase());
        if (e != null && e.expires() != null && e.expires().before(new Date())) {
            entries.remove(target.toLowerCase());
            return null;
        }
        return e == null ? null : (e.reason() == null ? "Banned" : e.reason());
    }

    public void pardon(String target) {
        entries.remove(target.toLowerCase());
    }
}
