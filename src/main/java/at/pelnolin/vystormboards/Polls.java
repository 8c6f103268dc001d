/*
 * Keeps poll votes in memory, one lowercase choice id per player UUID per poll, together with a
 * closed flag, an optional deadline and a pending failed-reward marker per voter. Every mutator
 * sets a shared dirty flag, and load and save clear it, so callers can tell when the state differs
 * from the file. Whether a poll is closed is worked out on each call from the flag, the injected
 * clock and the deadline, but only while deadline checks are on. apply reads the same tallies to
 * fill vote placeholders in board text.
 */
package at.pelnolin.vystormboards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Board votes: one named choice per player, managed from the command line. */
public final class Polls {
    /**
     * Outcomes of vote: CAST stores a first choice, CHANGED replaces one, SAME leaves an identical
     * choice alone, LOCKED refuses to replace a choice that may not change, and CLOSED refuses any
     * vote.
     */
    public enum Result {CAST, CHANGED, SAME, LOCKED, CLOSED}

    /**
     * Group 1 is vote or votes, group 2 the poll id, group 3 an optional choice id and group 4 an
     * optional ":%" or ":percent" suffix; for example "{votes:mayor:bob:%}" gives votes, mayor,
     * bob and ":%".
     */
    private static final java.util.regex.Pattern PLACEHOLDER = java.util.regex.Pattern.compile("\\{(votes?):([a-z0-9_-]{1,32})(?::([a-z0-9_-]{1,32}))?(:%|:percent)?}", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Used by target and load to accept only short lowercase ids, so stored poll and choice ids
     * always match it after those paths.
     */
    public static final java.util.regex.Pattern ID = java.util.regex.Pattern.compile("[a-z0-9_-]{1,32}");
    private static final class Poll {
        /**
         * Player to choice id; a LinkedHashMap keeps first-vote order, and a changed vote keeps
         * its original position.
         */
        final Map<UUID, String> votes = new LinkedHashMap<>();
        final Map<UUID, String> failed = new LinkedHashMap<>();
        boolean closed;
        long deadline; // epoch millis, 0 = no deadline
    }

    private final Map<String, Poll> polls = new LinkedHashMap<>();
    private boolean dirty;
    /**
     * Source of "now" for deadline checks; the package-private constructor lets a fixed clock be
     * passed in.
     */
    private final java.util.function.LongSupplier now;

    public Polls() { this(System::currentTimeMillis); }
    Polls(java.util.function.LongSupplier clock) { now = clock; }

    /** A `poll` vote target is "<pollId>:<choiceId>"; returns the two parts or null. */
    public static String[] target(String vote) {
        if (vote == null) return null;
        // The -1 limit keeps empty parts, so "poll:" yields an empty choice that fails ID and
        // "a:b:c" yields three parts and null; " Mayor:Bob " becomes ["mayor", "bob"].
        String[] parts = vote.trim().toLowerCase(Locale.ROOT).split(":", -1);
        return parts.length == 2 && ID.matcher(parts[0]).matches()
                && ID.matcher(parts[1]).matches() ? parts : null;
    }

    public Result vote(String poll, String option, UUID player, boolean changeable) {
        // An unknown poll id is created here, so the first vote makes the poll exist.
        Poll state = polls.computeIfAbsent(poll, id -> new Poll());
        if (closed(poll)) return Result.CLOSED;
        String old = state.votes.get(player);
        // option must not be null. This check comes before the lock check, so repeating the
        // current choice on an unchangeable vote reports SAME, not LOCKED.
        if (option.equals(old)) return Result.SAME;
        if (old != null && !changeable) return Result.LOCKED;
        state.votes.put(player, option);
        dirty = true;
        return old == null ? Result.CAST : Result.CHANGED;
    }

    public String choice(String poll, UUID player) {
        Poll state = polls.get(poll);
        return state == null || player == null ? null : state.votes.get(player);
    }

    /** The pending failed-reward key of a voter, or null. */
    String failedReward(String poll, UUID player) {
        return polls.containsKey(poll) ? polls.get(poll).failed.get(player) : null;
    }

    void failedReward(String poll, UUID player, String marker) {
        // The poll must already exist because get is used without a null check; a null marker
        // removes the voter's entry.
        Map<UUID, String> failed = polls.get(poll).failed;
        if (marker == null) failed.remove(player);
        else failed.put(player, marker);
        dirty = true;
    }

    public int count(String poll, String option) {
        Poll state = polls.get(poll);
        if (state == null) return 0;
        int count = 0;
        // Linear scan over all votes with exact string comparison, so the option must already be
        // lowercase to match stored ids.
        for (String choice : state.votes.values()) if (choice.equals(option)) count++;
        return count;
    }

    public int total(String poll) { Poll state = polls.get(poll); return state == null ? 0 : state.votes.size(); }

    public int percent(String poll, String option) {
        int total = total(poll);
        // Rounds half up on the exact share: 1 of 3 gives 33.3 and 33, 2 of 3 gives 66.7 and 67,
        // so the percentages of all choices need not sum to 100.
        return total == 0 ? 0 : (int) Math.round(count(poll, option) * 100.0 / total);
    }

    /** Every tally, most votes first (ties alphabetical). */
    public Map<String, Integer> results(String poll) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Poll state = polls.get(poll);
        // Tallies each choice, then sorts by count descending and id ascending: {b=2, a=2, c=5}
        // comes out as c, a, b. An unknown poll gives an empty map.
        if (state != null) for (String choice : state.votes.values()) counts.merge(choice, 1, Integer::sum);
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        Map<String, Integer> out = new LinkedHashMap<>();
        for (var entry : list) out.put(entry.getKey(), entry.getValue());
        return out;
    }

    /** Whether the poll is known. */
    public boolean exists(String poll) { return polls.containsKey(poll); }

    /** Closed explicitly, or because its deadline has passed. */
    public boolean closed(String poll) {
        Poll state = polls.get(poll);
        // A deadline of 0 means none, and deadlines only count while deadlinesOn is true; an
        // unknown poll is never closed.
        return state != null && (state.closed
                || deadlinesOn && state.deadline > 0 && now.getAsLong() >= state.deadline);
    }

    /**
     * Switching this off keeps deadline-passed polls open without touching their stored flag or
     * deadline.
     */
    private boolean deadlinesOn = true;

    /** Polls that were closed at their deadline but not written down yet. */
    List<String> reopening() {
        // Lists polls whose stored flag is still false but which closed() reports as closed, so
        // their deadline has passed; passing each to setClosed(id, true) would record that.
        return polls.entrySet().stream()
                .filter(entry -> !entry.getValue().closed && closed(entry.getKey()))
                .map(Map.Entry::getKey).toList();
    }

    /** Turns the deadline checks on or off. */
    void deadlines(boolean running) { deadlinesOn = running; }
    boolean deadlinesOn() { return deadlinesOn; }

    /** The epoch millis the poll closes at, or 0. */
    public long deadline(String poll) { Poll state = polls.get(poll); return state == null ? 0 : state.deadline; }

    /** Set, move or remove (0) a poll's deadline. */
    public void deadline(String poll, long epochMillis) {
        Poll state = polls.computeIfAbsent(poll, id -> new Poll());
        // Negative input is clamped to 0, which removes the deadline.
        state.deadline = Math.max(0, epochMillis);
        dirty = true;
    }

    /** Returns true when it created the poll or changed its state. */
    public boolean setClosed(String poll, boolean closed) {
        boolean created = !polls.containsKey(poll);
        if (created) {
            polls.put(poll, new Poll());
            dirty = true;
        }
        Poll state = polls.computeIfAbsent(poll, id -> new Poll());
        // Nothing changes when the flag already matches and, for an open poll, no deadline
        // remains; an open poll with a deadline still gets its deadline cleared and returns true.
        if (state.closed == closed && (closed || state.deadline == 0)) return created;
        state.closed = closed;
        // Without clearing, a past deadline would make closed() report the reopened poll as closed
        // again at once.
        if (!closed) state.deadline = 0; // reopening clears the deadline
        dirty = true;
        return true;
    }

    /**
     * Clears votes and failed-reward markers but keeps the closed flag and deadline; returns how
     * many votes were removed.
     */
    public int reset(String poll) {
        Poll state = polls.get(poll);
        if (state == null) return 0;
        int removed = state.votes.size();
        state.votes.clear();
        state.failed.clear();
        if (removed > 0) dirty = true;
        return removed;
    }

    /**
     * The live key view of the poll map, so it follows later changes.
     */
    public Set<String> ids() { return polls.keySet(); }
    public boolean dirty() { return dirty; }
    void markDirty() { dirty = true; }

    /** {vote:<poll>}, {votes:<poll>} and {votes:<poll>:<choice>[:%]}. */
    public String apply(String text, UUID viewer) {
        // The default label shows the raw choice id.
        return apply(text, viewer, (poll, choice) -> choice);
    }

    /** {vote:<poll>} renders through label so polls can show titles instead of ids. */
    String apply(String text, UUID viewer, java.util.function.BiFunction<String, String, String> label) {
        // Skips the regex for text with no "{vote" in any letter case.
        if (!text.toLowerCase(Locale.ROOT).contains("{vote")) return text;
        java.util.regex.Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            // The pattern matches case-insensitively while stored ids are lowercase, so captured
            // ids are lowercased before lookup.
            String poll = m.group(2).toLowerCase(Locale.ROOT);
            String option = m.group(3) == null ? null : m.group(3).toLowerCase(Locale.ROOT);
            String value;
            if (m.group(1).equalsIgnoreCase("vote")) {
                String choice = choice(poll, viewer);
                // "-" when the viewer has no vote, a null viewer included, since choice returns
                // null for it.
                value = choice == null ? "-" : label.apply(poll, choice);
            } else if (option == null) value = Integer.toString(total(poll));
            else value = m.group(4) != null
                    ? Integer.toString(percent(poll, option)) : Integer.toString(count(poll, option));
            // quoteReplacement stops a "$" or backslash in a label from being read as a group
            // reference; with 1 of 3 votes, "{votes:mayor:bob:percent}" becomes "33".
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public void load(YamlConfiguration yaml) {
        // Replaces all in-memory polls; polls absent from the file are dropped.
        polls.clear();
        ConfigurationSection root = yaml.getConfigurationSection("polls");
        if (root != null) for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null || !ID.matcher(id).matches()) continue;
            Poll poll = new Poll();
            poll.closed = section.getBoolean("closed", false);
            poll.deadline = Math.max(0, section.getLong("deadline", 0));
            ConfigurationSection votes = section.getConfigurationSection("votes");
            if (votes != null) for (String player : votes.getKeys(false)) {
                String option = votes.getString(player, "");
                // A key that is not a UUID throws IllegalArgumentException and is skipped, and a
                // missing or invalid choice fails ID, so bad entries are dropped one by one.
                try {
                    if (ID.matcher(option).matches())
                        poll.votes.put(UUID.fromString(player), option);
                } catch (IllegalArgumentException ignored) {}
            }
            // Markers are only read for players with a loaded vote, so a marker without a vote is
            // dropped.
            for (UUID pending : poll.votes.keySet()) {
                String marker = section.getString("failed-rewards." + pending);
                if (marker != null) poll.failed.put(pending, marker);
            }
            polls.put(id, poll);
        }
        // Memory now matches the file, so nothing is pending.
        dirty = false;
    }

    public YamlConfiguration save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Vystorm Boards \u2013 poll votes (one per player). Manage with /boards poll."));
        yaml.set("version", 1);
        // Created up front so an empty poll set still saves a "polls" section.
        yaml.createSection("polls");
        for (var entry : polls.entrySet()) {
            String base = "polls." + entry.getKey();
            yaml.set(base + ".closed", entry.getValue().closed);
            // Written only when set; load reads an absent deadline as 0.
            if (entry.getValue().deadline > 0)
                yaml.set(base + ".deadline", entry.getValue().deadline);
            Map<String, Object> votes = new LinkedHashMap<>();
            for (var vote : entry.getValue().votes.entrySet())
                votes.put(vote.getKey().toString(), vote.getValue());
            // The votes section is written even when empty, keeping every poll's layout the same.
            yaml.createSection(base + ".votes", votes);
            entry.getValue().failed.forEach((player, key) -> yaml.set(
                    base + ".failed-rewards." + player, key));
        }
        // Only the document is built here, yet dirty is cleared; the caller must write the
        // returned configuration to keep the file in step.
        dirty = false;
        return yaml;
    }
}
