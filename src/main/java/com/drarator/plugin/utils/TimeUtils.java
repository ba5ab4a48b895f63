package com.drarator.plugin.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations written as a number and a unit: 30s, 15m, 1h, 2d, 1w.
 */
public final class TimeUtils {

    private static final Pattern DURATION = Pattern.compile("(\\d{1,9})([smhdw])", Pattern.CASE_INSENSITIVE);

    private TimeUtils() {}

    /** Milliseconds, or -1 when the text does not parse (callers test > 0). */
    public static long parseDuration(String text) {
        Matcher m = DURATION.matcher(text == null ? "" : text.trim());
        if (!m.matches()) return -1;
        long n = Long.parseLong(m.group(1));
        return switch (Character.toLowerCase(m.group(2).charAt(0))) {
            case 's' -> n * 1000L;
            case 'm' -> n * 60_000L;
            case 'h' -> n * 3_600_000L;
            case 'd' -> n * 86_400_000L;
            default  -> n * 604_800_000L;
        };
    }

    /** E.g. 5400000 gives "1h 30m"; under a second gives "0s". */
    public static String formatDuration(long ms) {
        long s = Math.max(0, ms / 1000);
        StringBuilder sb = new StringBuilder();
        long[] sizes = {86_400, 3_600, 60, 1};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < sizes.length; i++) {
            if (s >= sizes[i]) {
                sb.append(s / sizes[i]).append(units[i]).append(' ');
                s %= sizes[i];
            }
        }
        return sb.length() == 0 ? "0s" : sb.toString().trim();
    }

    /** Time left until an expiry in epoch ms; 0 means it never expires. */
    public static String formatRemaining(long expiry) {
        if (expiry == 0) return "permanent";
        return formatDuration(expiry - System.currentTimeMillis());
    }
}
