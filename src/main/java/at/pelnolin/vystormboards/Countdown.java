/*
 * Expands countdown tokens in board text into the time left until a fixed local moment. apply
 * scans with PATTERN, parses each date in the caller's zone, and replaces the token with a clock
 * string, the fallback once the moment has passed, or the token itself when the date does not
 * parse. The caller supplies the clock and the wording for whole days, so results are repeatable
 * for a given instant. No state is kept.
 */
package at.pelnolin.vystormboards;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Countdowns — {@code {countdown:<datetime>}} placeholders that tick to a
 * fixed moment. Pure logic.
 */
final class Countdown {

    /**
     * Group 1 holds the date characters and group 2 the optional text after "|" up to the closing
     * brace, as in {countdown:<date>|Open}.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "\\{countdown:([0-9T:.\\-]+)(?:\\|([^}]*))?}");

    private Countdown() {}

    /**
     * Replaces every countdown token with its remaining time; once the target has
     * passed the token becomes its {@code |}-fallback ({@code 00:00:00} when given
     * none). A malformed date leaves the token untouched.
     */
    static String apply(String text, Instant now, ZoneId zone, LongFunction<String> days) {
        // Null text, or text without a token, returns unchanged before any regex work.
        if (text == null || !text.contains("{countdown:")) return text;
        Matcher m = PATTERN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Instant target = parse(m.group(1), zone);
            String replacement;
            // An unparseable date leaves the whole token text in place.
            if (target == null) replacement = m.group();
            else if (!now.isBefore(target)) replacement = m.group(2) != null ? m.group(2) : "00:00:00";
            else replacement = format(Duration.between(now, target), days);
            // quoteReplacement keeps "$" and "\" in a fallback or day label literal.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Parses a full local timestamp, or a bare date meaning local midnight. */
    static Instant parse(String value, ZoneId zone) {
        try {
            // A "T" selects a full ISO date-time; otherwise an ISO date is taken at the zone's
            // start of day.
            return value.contains("T")
                    ? LocalDateTime.parse(value).atZone(zone).toInstant()
                    : LocalDate.parse(value).atStartOfDay(zone).toInstant();
        } catch (DateTimeParseException wrong) {
            return null;
        }
    }

    /**
     * Remaining time, rounded up to whole seconds so the display reaches zero
     * exactly rather than showing a ghost {@code 00:00:00}; whole days, if any, lead.
     */
    static String format(Duration left, LongFunction<String> days) {
        // Adding 999 rounds milliseconds up: 1 ms shows 00:00:01, and 90,061,500 ms becomes 90,062
        // s.
        long seconds = (left.toMillis() + 999) / 1000;
        long d = seconds / 86_400, h = (seconds / 3_600) % 24,
                m = (seconds / 60) % 60, s = seconds % 60;
        // The root locale keeps the digits ASCII whatever the server's default locale.
        String clock = String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
        return d > 0 ? days.apply(d) + " " + clock : clock;
    }
}
