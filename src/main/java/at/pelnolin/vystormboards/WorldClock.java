/*
 * Turns world ticks into an HH:MM clock and puts it in place of {world_time} in text.
 */
package at.pelnolin.vystormboards;

import java.util.Locale;

/** In-world time of day for {world_time}; pure clock math, testable without a world. */
final class WorldClock {
    private WorldClock() {}

    /** Day of 24000 ticks; tick 0 = 06:00, 6000 = noon, 18000 = midnight. */
    static String format(long ticks) {
        // floorMod keeps negative ticks in range; 6000 gives 360 + 360 = 720 minutes, "12:00", and
        // 18000 gives 1440 % 1440 = 0, "00:00".
        long minutes = (Math.floorMod(ticks, 24000L) * 60 / 1000 + 360) % 1440;
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** {world_time} becomes the clock or, when disabled, the empty string.
        The ticks are only pulled when the token is there. */
    static String apply(String text, boolean enabled, java.util.function.LongSupplier ticks) {
        if (!text.contains("{world_time}")) return text;
        return text.replace("{world_time}", enabled ? format(ticks.getAsLong()) : "");
    }
}
