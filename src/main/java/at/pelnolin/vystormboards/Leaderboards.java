package at.pelnolin.vystormboards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Leaderboards {

    public record Entry(UUID id, String name, double value, long seen) {
    }

    public record Ranked(int rank, String name, double value) {
    }

    private final Map<String, Map<UUID, Entry>> sources = new LinkedHashMap<>();
    private final Map<String, List<Ranked>> sorted = new HashMap<>();
    private final Set<String> seeded = new HashSet<>();
    private boolean dirty;

    static final Pattern RANKING_ID = Pattern.compile("(?i)[a-z][a-z0-9]{0,31}:[a-z0-9-]{1,32}");

    public static String kind(String source) {
        if (source == null)
            return "";
        int colon = source.indexOf(':');
        if (colon <= 0 || colon == source.length() - 1)
            return "";
        String scheme = source.substring(0, colon).toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "stat", "placeholder", "objective", "minigames" -> scheme;
            default -> RANKING_ID.matcher(source).matches() ? "ranking" : "";
        };
    }

    public static String argument(String source) {
        return source.substring(source.indexOf(':') + 1);
    }

    public boolean put(String source, UUID id, String name, double value, long now, int max) {
        return put(source, id, name, value, now, max, 0, false);
    }

    boolean put(String source, UUID id, String name, double value, long now, int max, int leading, boolean lowest) {
        var entries = sources.computeIfAbsent(source, s -> new HashMap<>());
        var old = entries.get(id);
        if (old != null && old.seen() > now) // out-of-order: ignore, don't even count as a change
            return false;
        entries.put(id, new Entry(id, name, value, now));
        boolean changed = old == null || old.value() != value || !old.name().equals(name);
        if (old == null || old.seen() != now)
            dirty = true; // a fresh sample really belongs in the file
        if (max > 0 && entries.size() > (long) max + leading) {
            var keep = new HashSet<UUID>();
            var score = Comparator.comparingDouble(Entry::value);
            entries.values().stream()
                    .sorted((lowest ? score : score.reversed()).thenComparing(Entry::name))
                    .limit(leading).forEach(e -> keep.add(e.id()));
            entries.values().stream()
                    .sorted(Comparator.comparingLong(Entry::seen).reversed().thenComparing(Entry::name))
                    .limit(max).forEach(e -> keep.add(e.id()));
            changed |= entries.keySet().retainAll(keep);
        }
        if (!changed)
            return false; // refreshed but unchanged: no need to redraw
        sorted.keySet().removeIf(key -> key.startsWith(source + "\0"));
        dirty = true;
        return true;
    }

    public List<Ranked> ranking(String source, boolean lowest) {
        return sorted.computeIfAbsent(source + "\0" + lowest,
                key -> rank(sources.getOrDefault(source, Map.of()).values(), lowest));
    }

    public static List<Ranked> rank(Collection<Entry> entries, boolean lowest) {
        var score = Comparator.comparingDouble(Entry::value);
        if (!lowest)
            score = score.reversed();
        List<Entry> list = new ArrayList<>(entries);
        list.sort(score.thenComparing(entry -> entry.name().toLowerCase(Locale.ROOT)));
        return places(list);
    }

    public static List<Ranked> rankInOrder(List<Entry> entries, boolean lowest) {
        var score = Comparator.comparingDouble(Entry::value);
        List<Entry> list = new ArrayList<>(entries);
        list.sort(lowest ? score : score.reversed());
        return places(list);
    }

    private static List<Ranked> places(List<Entry> list) {
        var out = new ArrayList<Ranked>(list.size());
        for (int i = 0; i < list.size(); i++) {
            var entry = list.get(i);
            int rank = i > 0 && list.get(i - 1).value() == entry.value() ? out.get(i - 1).rank() : i + 1;
            out.add(new Ranked(rank, entry.name(), entry.value()));
        }
        return List.copyOf(out);
    }

    public static Ranked find(List<Ranked> ranking, String name) {
        if (name == null || name.isBlank())
            return null;
        for (Ranked ranked : ranking)
            if (ranked.name().equalsIgnoreCase(name))
                return ranked;
        return null;
    }

    public int size(String source) {
        return sources.getOrDefault(source, Map.of()).size();
    }

    public void clear(String source) {
        if (sources.remove(source) != null)
            dirty = true;
        if (seeded.remove(source))
            dirty = true;
        sorted.keySet().removeIf(key -> key.startsWith(source + "\0"));
    }

    public boolean seeded(String source) {
        return seeded.contains(source);
    }

    public void markSeeded(String source) {
        if (seeded.add(source))
            dirty = true;
    }

    public Set<String> sources() {
        return sources.keySet();
    }

    public boolean dirty() {
        return dirty;
    }

    void markDirty() {
        dirty = true;
    }

    public static String format(double value, String format) {
        return switch (format == null ? "number" : format.toLowerCase(Locale.ROOT)) {
            case "decimal" -> String.format(Locale.ROOT, "%,.2f", value);
            case "time" -> duration((long) (value / 20.0));
            case "seconds" -> duration((long) value);
            case "duration" -> millis(Math.round(value));
            case "duration-ticks" -> millis(Math.round(value * 50));
            case "blocks" -> value >= 1000 ? String.format(Locale.ROOT, "%,.2f km", value / 1000.0)
                    : String.format(Locale.ROOT, "%,d m", Math.round(value));
            case "distance" -> value >= 100_000 ? String.format(Locale.ROOT, "%,.1f km", value / 100_000.0)
                    : String.format(Locale.ROOT, "%,d m", (long) (value / 100.0));
            default -> value == Math.rint(value)
                    ? String.format(Locale.ROOT, "%,d", (long) value)
                    : String.format(Locale.ROOT, "%,.1f", value);
        };
    }

    static String millis(long millis) {
        millis = Math.max(0, millis);
        long hours = millis / 3_600_000, minutes = millis / 60_000 % 60,
                seconds = millis / 1000 % 60, rest = millis % 1000;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d.%03d", hours, minutes, seconds, rest)
                : String.format(Locale.ROOT, "%d:%02d.%03d", minutes, seconds, rest);
    }

    static String duration(long seconds) {
        long minutes = Math.max(0, seconds) / 60, hours = minutes / 60, days = hours / 24;
        if (days > 0)
            return days + "d " + hours % 24 + "h";
        if (hours > 0)
            return hours + "h " + minutes % 60 + "m";
        return minutes + "m";
    }

    public static String label(String source) {
        String argument = kind(source).isEmpty() ? source : argument(source);
        String plain = argument.replace("%", "").replace(':', ' ').replace('_', ' ').trim()
                .toLowerCase(Locale.ROOT);
        return plain.isEmpty() ? source : Character.toUpperCase(plain.charAt(0)) + plain.substring(1);
    }

    public void load(YamlConfiguration yaml) {
        sources.clear();
        sorted.clear();
        seeded.clear();
        seeded.addAll(yaml.getStringList("seeded"));
        for (Map<?, ?> raw : yaml.getMapList("sources")) {
            String source = String.valueOf(raw.get("source"));
            if (kind(source).isEmpty() || !(raw.get("players") instanceof Map<?, ?> players))
                continue;
            var entries = sources.computeIfAbsent(source, s -> new HashMap<>());
            for (var player : players.entrySet()) {
                try {
                    var id = UUID.fromString(String.valueOf(player.getKey()));
                    var row = player.getValue() instanceof Map<?, ?> map ? map
                            : player.getValue() instanceof ConfigurationSection section
                                    ? section.getValues(false)
                                    : Map.of();
                    var name = row.get("name");
                    var value = row.get("value");
                    var seen = row.get("seen");
                    if (name != null && value instanceof Number number)
                        entries.put(id, new Entry(id, name.toString(), number.doubleValue(),
                                seen instanceof Number s ? s.longValue() : 0L));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        dirty = false;
    }

    public YamlConfiguration save() {
        var yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "Vystorm Boards – remembered ranking values for \"top\" elements. Do not edit while the server runs."));
        yaml.set("version", 1);
        yaml.set("seeded", new ArrayList<>(seeded));
        var list = new ArrayList<Map<String, Object>>();
        for (var source : sources.entrySet()) {
            var players = new LinkedHashMap<String, Object>();
            for (Entry entry : source.getValue().values()) {
                var row = new LinkedHashMap<String, Object>();
                row.put("name", entry.name());
                row.put("value", entry.value());
                row.put("seen", entry.seen());
                players.put(entry.id().toString(), row);
            }
            var section = new LinkedHashMap<String, Object>();
            section.put("source", source.getKey());
            section.put("players", players);
            list.add(section);
        }
        yaml.set("sources", list);
        dirty = false;
        return yaml;
    }
}
