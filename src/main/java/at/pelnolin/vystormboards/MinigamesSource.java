package at.pelnolin.vystormboards;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;

/**
 * Reads leaderboards from Vystorm Minigames through its {@code top} service.
 *
 * <p>There is no compile-time dependency on the Minigames jar: the service is
 * found by name and its rows are read reflectively, with the accessors cached
 * per row class. Any failure leaves the affected source empty and is warned
 * about once per source; it never aborts the rest of the sample.</p>
 */
final class MinigamesSource {

    /** Fully-qualified name of the service's interface. */
    static final String SERVICE = "at.pelnolin.vystormminigames.api.LeaderboardSource";

    /** How many entries to read per board. */
    static final int ROWS = 100;

    private final Supplier<ServicesManager> services;
    private final Supplier<Logger> logger;
    /** Sources already warned about this session, so one bad binding does not flood the log. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    private final Map<String, List<Leaderboards.Entry>> rows = new ConcurrentHashMap<>();
    private final Map<String, List<Leaderboards.Ranked>> sorted = new ConcurrentHashMap<>();

    /** Sources that could not be read in the last sample. */
    private final Set<String> unavailable = ConcurrentHashMap.newKeySet();

    boolean unavailable(String source) {
        return unavailable.contains(source);
    }

    /** Accessors of the last row class seen, cached until a row of another class turns up. */
    private Class<?> rowType;
    private Method player;
    private Method name;
    private Method value;

    MinigamesSource(Supplier<ServicesManager> services, Supplier<Logger> logger) {
        this.services = services;
        this.logger = logger;
    }

    /**
     * Reads every source once. A source that cannot be read is stored as empty
     * and marked unavailable.
     *
     * <p>Every failure is caught and logged, so one bad source never aborts the
     * rest of the sample.</p>
     */
    void sample(Collection<String> sources, Function<UUID, String> onlineName) {
        if (sources.isEmpty()) {
            return;
        }
        Object provider = null;
        Method top = null;
        String reason = "Vystorm Minigames is not running or offers no leaderboards";
        try {
            ServicesManager manager = services.get();
            if (manager != null) {
                for (Class<?> candidate : manager.getKnownServices()) {
                    if (!candidate.getName().equals(SERVICE)) {
                        continue;
                    }
                    RegisteredServiceProvider<?> registered = manager.getRegistration(candidate);
                    if (registered != null && registered.getProvider() != null) {
                        top = candidate.getMethod("top", String.class, int.class);
                        provider = registered.getProvider();
                    }
                    break;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            provider = null;
            reason = "the Vystorm Minigames leaderboards cannot be used: " + e;
        }
        for (String source : new HashSet<>(sources)) {
            unavailable.remove(source);
            List<Leaderboards.Entry> read;
            if (provider == null) {
                unavailable.add(source);
                read = List.of();
                warnOnce(source, reason);
            } else {
                try {
                    read = read(provider, top, source, onlineName);
                } catch (InvocationTargetException e) {
                    unavailable.add(source);
                    read = List.of();
                    warnOnce(source, "Vystorm Minigames failed to give it: " + e.getCause());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    unavailable.add(source);
                    read = List.of();
                    warnOnce(source, "the Vystorm Minigames leaderboards cannot be used: " + e);
                }
            }
            List<Leaderboards.Entry> old = rows.put(source, read);
            if (!read.equals(old)) {
                sorted.keySet().removeIf(key -> key.startsWith(source + "\0"));
            }
        }
    }

    private List<Leaderboards.Entry> read(Object provider, Method top, String source,
                                          Function<UUID, String> onlineName) throws ReflectiveOperationException {
        Object result = top.invoke(provider, source, ROWS);
        if (!(result instanceof List<?> rows)) {
            return List.of();
        }
        List<Leaderboards.Entry> out = new ArrayList<>(rows.size());
        for (Object row : rows) {
            if (row == null) {
                continue;
            }
            if (row.getClass() != rowType) {
                Class<?> type = row.getClass();
                player = type.getMethod("player");
                name = type.getMethod("name");
                value = type.getMethod("value");
                rowType = type;
            }
            UUID id = (UUID) player.invoke(row);
            Object stored = name.invoke(row);
            Number amount = (Number) value.invoke(row);
            if (amount == null) {
                continue;
            }
            String current = id == null ? null : onlineName.apply(id);
            String shown = current != null ? current : (stored == null ? "" : stored.toString());
            if (shown.isBlank() && id != null) {
                // No name known — show a short id, not a blank row.
                shown = id.toString().substring(0, 8);
            }
            out.add(new Leaderboards.Entry(id, shown, amount.doubleValue(), out.size()));
        }
        return List.copyOf(out);
    }

    private void warnOnce(String source, String reason) {
        if (!warned.add(source)) {
            return;
        }
        Logger log = logger.get();
        if (log != null) {
            log.warning("Ranking source '" + source + "' shows no data: " + reason);
        }
    }

    /** Rank numbers for the boards, or an empty list when there is nothing to show. */
    List<Leaderboards.Ranked> ranking(String source, boolean lowest) {
        List<Leaderboards.Entry> entries = rows.get(source);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        return sorted.computeIfAbsent(source + "\u0000" + lowest,
                key -> Leaderboards.rankInOrder(entries, lowest));
    }

    /** Drops everything read for sources no binding uses any more. */
    void retain(Collection<String> sources) {
        unavailable.retainAll(sources);
        rows.keySet().retainAll(sources);
        sorted.keySet().removeIf(key -> !sources.contains(key.substring(0, key.indexOf(0))));
    }
}
