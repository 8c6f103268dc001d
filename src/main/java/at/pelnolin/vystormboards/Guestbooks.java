/*
 * Keeps guestbook entries in memory, one newest-first deque per book, and handles every way they
 * are changed or read. Text goes through clean and the grapheme limit before add stores it. remove
 * and clear edit a book, apply fills {guestbook:...} placeholders in display text from the same
 * deques, and load and save move the whole map to and from YAML. Every change sets the shared
 * dirty flag, which only load and save reset, so callers can poll dirty() to decide when to write.
 */
package at.pelnolin.vystormboards;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Guestbooks {
    public static final Pattern ID = Polls.ID;
    /**
     * MAX_TEXT caps cleaned text in grapheme clusters; MAX_ENTRIES only bounds the index that
     * apply will resolve, since add keeps every entry.
     */
    public static final int MAX_ENTRIES = 50, MAX_TEXT = 60;
    /**
     * Matches {guestbook:<id>:count} or {guestbook:<id>:<n>} with an optional :name or :text
     * suffix, in any letter case; n has one or two digits.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(
            "\\{guestbook:([a-z0-9_-]{1,32}):(count|\\d{1,2})(?::(name|text))?}",
            Pattern.CASE_INSENSITIVE);

    /**
     * id gives each entry an identity of its own, which remove(book, UUID) relies on; the shorter
     * constructor assigns a random one.
     */
    public record Entry(UUID id, UUID player, String name, String text, long time) {

        public Entry(UUID player, String name, String text, long time) {
            this(UUID.randomUUID(), player, name, text, time);
        }
    }

    /**
     * Each deque holds position 1 (the newest entry) at its head; the linked map keeps books in
     * insertion order for ids() and save.
     */
    private final Map<String, Deque<Entry>> books = new LinkedHashMap<>();
    private boolean dirty;

    /**
     * Control characters, angle brackets and '§' become spaces, then whitespace runs collapse and
     * the ends are stripped, so "a<b>\n\nc" becomes "a b c".
     */
    public static String clean(String raw) {
        if (raw == null)
            return "";
        var out = new StringBuilder();
        for (char c : raw.toCharArray())
            out.append(Character.isISOControl(c) || c == '<' || c == '>' || c == '§' ? ' ' : c);
        return out.toString().replaceAll("\\s{2,}", " ").strip();
    }

    private static final Pattern GRAPHEME = Pattern.compile("\\X");

    static boolean tooLong(String text) {
        // limit stops counting after MAX_TEXT + 1 clusters, so 61 clusters is already too long and
        // longer text is never fully scanned.
        return GRAPHEME.matcher(clean(text)).results().limit(MAX_TEXT + 1L).count() > MAX_TEXT;
    }

    public boolean add(String book, UUID player, String name, String text, long now) {
        var clean = clean(text);
        // Rejects text that is blank after cleaning as well as unknown or malformed book ids; the
        // stored text is the cleaned form.
        if (clean.isEmpty() || tooLong(clean) || book == null || !ID.matcher(book).matches())
            return false;
        var entries = books.computeIfAbsent(book, id -> new ArrayDeque<>());
        entries.addFirst(new Entry(player, name, clean, now));
        dirty = true;
        return true;
    }

    public List<Entry> entries(String book) {
        // Returns an immutable snapshot, newest first; an unknown book yields an empty list.
        return List.copyOf(books.getOrDefault(book, new ArrayDeque<>()));
    }

    /**
     * nthLatest is 1-based from the newest entry, so 2 on [c, b, a] removes b; the deque has no
     * indexed removal, so it is rebuilt in order through a list.
     */
    public boolean remove(String book, int nthLatest) {
        var entries = books.get(book);
        if (entries == null || nthLatest < 1 || nthLatest > entries.size())
            return false;
        var list = new ArrayList<>(entries);
        list.remove(nthLatest - 1);
        entries.clear();
        entries.addAll(list);
        dirty = true;
        return true;
    }

    public boolean remove(String book, UUID id) {
        var entries = books.get(book);
        if (entries == null || !entries.removeIf(entry -> entry.id().equals(id)))
            return false;
        dirty = true;
        return true;
    }

    public int clear(String book) {
        // Drops the whole book rather than emptying it and reports how many entries it had.
        var entries = books.remove(book);
        if (entries == null)
            return 0;
        dirty = true;
        return entries.size();
    }

    public Set<String> ids() {
        // This is the map's live key view, not a copy.
        return books.keySet();
    }

    public boolean dirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    public String apply(String text) {
        if (text == null || !text.contains("{guestbook:"))
            return text;
        Matcher m = PLACEHOLDER.matcher(text);
        var out = new StringBuilder();
        while (m.find()) {
            // The book id is lowercased before lookup, and a missing book counts as 0 entries or
            // gives an empty value.
            String book = m.group(1).toLowerCase(Locale.ROOT), what = m.group(2).toLowerCase(Locale.ROOT),
                    part = m.group(3);
            Deque<Entry> entries = books.get(book);
            String value;
            if (what.equals("count"))
                value = Integer.toString(entries == null ? 0 : entries.size());
            else {
                int n = Integer.parseInt(what);
                Entry e = entries == null || n < 1 || n > MAX_ENTRIES ? null
                        : entries.stream().skip(n - 1).findFirst().orElse(null);
                value = e == null ? "" : part == null ? e.name() + ": " + e.text()
                        : part.equalsIgnoreCase("name") ? e.name() : e.text();
            }
            // quoteReplacement keeps '$' and '\' in player text literal instead of reading them as
            // group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public void load(YamlConfiguration yaml) {
        books.clear();
        ConfigurationSection all = yaml.getConfigurationSection("guestbooks");
        if (all == null)
            return;
        for (String book : all.getKeys(false)) {
            if (!ID.matcher(book).matches())
                continue;
            var entries = new ArrayDeque<Entry>();
            var seen = new HashSet<UUID>();
            for (Map<?, ?> raw : all.getMapList(book)) {
                try {
                    // A row without an id gets a name-based UUID built from the book, its position
                    // and the raw row, so reloading the same file gives the same ids.
                    UUID id = raw.containsKey("id") ? UUID.fromString(raw.get("id").toString())
                            : UUID.nameUUIDFromBytes(
                                    (book + "/" + entries.size() + "/" + raw).getBytes(StandardCharsets.UTF_8));
                    // Rehashes a duplicate id until it is unused, so remove(book, UUID) never
                    // matches two entries.
                    while (!seen.add(id))
                        id = UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8));
                    // Rows are appended in file order, which keeps the newest-first order that
                    // save wrote; any malformed field drops just that row.
                    entries.addLast(new Entry(id, UUID.fromString(String.valueOf(raw.get("player"))),
                            String.valueOf(raw.get("name")), clean(String.valueOf(raw.get("text"))),
                            Long.parseLong(String.valueOf(raw.get("time")))));
                } catch (RuntimeException ignored) {
                }
            }
            // Books whose rows were all rejected are not kept.
            if (!entries.isEmpty())
                books.put(book, entries);
        }
        dirty = false;
    }

    public YamlConfiguration save() {
        var yaml = new YamlConfiguration();
        books.forEach((book, entries) -> {
            var list = new ArrayList<Map<String, Object>>();
            for (Entry e : entries) {
                var m = new LinkedHashMap<String, Object>();
                m.put("id", e.id().toString());
                m.put("player", e.player().toString());
                m.put("name", e.name());
                m.put("text", e.text());
                m.put("time", e.time());
                list.add(m);
            }
            yaml.set("guestbooks." + book, list);
        });
        dirty = false;
        return yaml;
    }
}
