// Stand-in for Vystorm Core: the placeholder registry; %namespace_name_args%, and rankings from rankings.yml.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import Vystorm.vystorm_core.lang.Langs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * rankings.yml: {@code rankings:} a list (entries with id) or a map of id → label, description,
 * order ASCENDING|DESCENDING, format, owner (plugin name), rows: [ {player: uuid, name: …, value: …} ].
 */
public final class Placeholders implements PlaceholderInterface {
    // Registered and resolved on the main thread.
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private record Entry(String description, String usage, Function<PlaceholderContext, Object> resolve) {
    }

    private record Ranking(String id, RankingInfo info, Plugin owner, List<RankingSource.Row> rows)
            implements PlaceholderRanking {
    }

    private record Context(List<String> arguments, OfflinePlayer viewer) implements PlaceholderContext {
        @Override
        public String argument(int i) {
            return i >= 0 && i < arguments.size() ? arguments.get(i) : null;
        }

        @Override
        public int intArgument(int i, int fallback) {
            try {
                return Integer.parseInt(argument(i));
            } catch (NumberFormatException notNumber) {
                return fallback;
            }
        }

        @Override
        public String rest(int from) {
            return from >= arguments.size() ? ""
                    : String.join("_", arguments.subList(Math.max(0, from), arguments.size()));
        }

        @Override
        public UUID viewerId() {
            return viewer == null ? null : viewer.getUniqueId();
        }
    }

    private final class Namespace implements PlaceholderNamespace {
        final Map<String, Entry> entries = new LinkedHashMap<>();

        @Override
        public void resolver(String name, String descriptionRef, String usage,
                             Function<PlaceholderContext, Object> resolve) {
            entries.put(name.toLowerCase(Locale.ROOT), new Entry(descriptionRef, usage, resolve));
        }

        @Override
        public void global(String name, String descriptionRef, Supplier<Object> value) {
            entries.put(name.toLowerCase(Locale.ROOT), new Entry(descriptionRef, "", context ->
                    context.arguments().isEmpty() ? value.get() : null));
        }
    }

    private final Map<String, Namespace> namespaces = new LinkedHashMap<>();
    private final Langs langs;
    private final Plugin core;
    private final File file;
    private volatile Map<String, Ranking> rankings = Map.of();
    private volatile long readStamp = Long.MIN_VALUE;

    public Placeholders(Plugin core, Langs langs) {
        this.core = core;
        this.langs = langs;
        file = new File(core.getDataFolder(), "rankings.yml");
    }

    @Override
    public PlaceholderNamespace register(Plugin plugin, String namespace) {
        Namespace created = new Namespace();
        namespaces.put(namespace.toLowerCase(Locale.ROOT), created);
        return created;
    }

    /** The text with every known token resolved for the viewer. */
    public String resolve(OfflinePlayer viewer, String text) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Object value = value(viewer, matcher.group(1));
            String replacement = value == null ? matcher.group() : value.toString();
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(out).toString();
    }

    /** The token body's value: the longest registered name that prefixes it, the rest split on "_". */
    private Object value(OfflinePlayer viewer, String body) {
        int split = body.indexOf('_');
        Namespace namespace = split < 0 ? null : namespaces.get(body.substring(0, split).toLowerCase(Locale.ROOT));
        if (namespace == null) {
            return null;
        }
        String rest = body.substring(split + 1);
        String lower = rest.toLowerCase(Locale.ROOT);
        String name = namespace.entries.keySet().stream()
                .filter(n -> lower.equals(n) || lower.startsWith(n + "_"))
                .max(Comparator.comparingInt(String::length)).orElse(null);
        if (name == null) {
            return null;
        }
        List<String> arguments = rest.length() == name.length() ? List.of()
                : Arrays.asList(rest.substring(name.length() + 1).split("_", -1));
        try {
            return namespace.entries.get(name).resolve().apply(new Context(arguments, viewer));
        } catch (RuntimeException failed) {
            core.getLogger().warning("Placeholder %" + body + "% failed: " + failed);
            return null;
        }
    }

    /** Lists the placeholders with their usage and (resolved) descriptions. */
    public void describe(CommandSender to) {
        namespaces.forEach((ns, namespace) -> namespace.entries.forEach((name, entry) ->
                langs.core().send(to, "placeholder-entry", "token", "%" + ns + "_" + name + "%", "usage", entry.usage(),
                        "description", langs.resolve(to, entry.description()))));
    }

    @Override
    public List<PlaceholderRanking> rankings() {
        return List.copyOf(read().values());
    }

    @Override
    public Optional<PlaceholderRanking> ranking(String id) {
        return Optional.ofNullable(read().get(id));
    }

    @Override
    public List<RankingSource.Row> top(String id, int n) {
        Ranking ranking = read().get(id);
        if (ranking == null) {
            return List.of();
        }
        Comparator<RankingSource.Row> order = Comparator.comparingDouble(RankingSource.Row::value);
        return ranking.rows().stream()
                .sorted(ranking.info().order() == RankingInfo.Order.ASCENDING ? order : order.reversed())
                .limit(Math.max(0, n)).toList();
    }

    private synchronized Map<String, Ranking> read() {
        long stamp = file.lastModified();
        if (stamp == readStamp) {
            return rankings;
        }
        readStamp = stamp;
        Map<String, Ranking> read = new LinkedHashMap<>();
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                Object root = new Yaml().load(in) instanceof Map<?, ?> map ? map.get("rankings") : null;
                if (root instanceof Map<?, ?> byId) {
                    byId.forEach((id, value) -> add(read, String.valueOf(id), (Map<?, ?>) value));
                } else if (root instanceof List<?> list) {
                    list.forEach(value -> add(read, String.valueOf(((Map<?, ?>) value).get("id")), (Map<?, ?>) value));
                }
            } catch (IOException | RuntimeException broken) {
                core.getLogger().warning("rankings.yml unreadable: " + broken.getMessage());
            }
        }
        rankings = read;
        return read;
    }

    private static String upper(Object value) {
        return String.valueOf(value).toUpperCase(Locale.ROOT);
    }

    private static void add(Map<String, Ranking> into, String id, Map<?, ?> raw) {
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = (Map<Object, Object>) raw;
        List<RankingSource.Row> rows = new ArrayList<>();
        if (map.get("rows") instanceof List<?> list) {
            for (Object value : list) {
                Map<?, ?> row = (Map<?, ?>) value;
                Object name = row.get("name");
                rows.add(new RankingSource.Row(UUID.fromString(String.valueOf(row.get("player"))),
                        name == null ? null : name.toString(), ((Number) row.get("value")).doubleValue()));
            }
        }
        RankingInfo info = new RankingInfo(String.valueOf(map.getOrDefault("label", id)),
                String.valueOf(map.getOrDefault("description", "")),
                RankingInfo.Order.valueOf(upper(map.getOrDefault("order", "DESCENDING"))),
                RankingInfo.Format.valueOf(upper(map.getOrDefault("format", "NUMBER"))));
        Object owner = map.get("owner");
        into.put(id, new Ranking(id, info, owner == null ? null : Bukkit.getPluginManager().getPlugin(owner.toString()),
                List.copyOf(rows)));
    }
}
