/*
 * Keeps one click cooldown per player and area as an expiry time in epoch milliseconds. start()
 * records a cooldown and sets the dirty flag, and remaining() reports whole seconds left. load()
 * and save() move the map to and from YAML keyed by player UUID and then area. The caller persists
 * the YAML and then calls saved() to clear the dirty flag.
 */
package at.pelnolin.vystormboards;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player, per-area click cooldowns, loadable from and savable to YAML.
 * Expired entries are dropped on load, save and pruning.
 */
final class ClickCooldowns {
    /** player → area → epoch-millis when the cooldown expires. */
    private final Map<UUID, Map<String, Long>> until = new HashMap<>();
    private long nextPrune;
    private boolean dirty;

    boolean dirty() {
        return dirty;
    }

    void saved() {
        dirty = false;
    }

    void load(YamlConfiguration yaml, long now) {
        until.clear();
        // Top-level keys that are not sections or not valid UUIDs are skipped.
        for (String id : yaml.getKeys(false)) {
            ConfigurationSection areas = yaml.getConfigurationSection(id);
            if (areas == null) {
                continue;
            }
            UUID player;
            try {
                player = UUID.fromString(id);
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            for (String key : areas.getKeys(false)) {
                long expiry = areas.getLong(key);
                // Entries already expired at load are dropped, so a player with only stale entries
                // gets no map.
                if (expiry > now) {
                    until.computeIfAbsent(player, ignored -> new HashMap<>()).put(key, expiry);
                }
            }
        }
        // The loaded state matches the file, so nothing is waiting to be saved.
        dirty = false;
    }

    YamlConfiguration save(long now) {
        YamlConfiguration yaml = new YamlConfiguration();
        until.forEach((player, areas) -> areas.forEach((key, expiry) -> {
            if (expiry > now) {
                // Stored under the path uuid.area; save() leaves the dirty flag as it is.
                yaml.set(player + "." + key, expiry);
            }
        }));
        return yaml;
    }

    /** Remaining cooldown seconds (ceil); 0 = ready. */
    long remaining(UUID player, String area, long nowMillis) {
        Long end = until.getOrDefault(player, Map.of()).get(area);
        // Rounds up to whole seconds: 1,001 ms left gives (1001 + 999) / 1000 = 2, exactly 1,000
        // ms gives 1.
        return end == null || end <= nowMillis ? 0 : (end - nowMillis + 999) / 1000;
    }

    /** Starts a cooldown; seconds ≤ 0 records nothing. Prunes expired entries
     *  of all players at most once a minute. */
    void start(UUID player, String area, long nowMillis, int seconds) {
        // nextPrune starts at 0, so the first start() prunes; after that, pruning runs at most
        // once per 60,000 ms.
        if (nowMillis >= nextPrune) {
            until.values().forEach(areas -> areas.values().removeIf(end -> end <= nowMillis));
            until.values().removeIf(Map::isEmpty);
            nextPrune = nowMillis + 60_000;
        }
        if (seconds > 0) {
            dirty = true;
            // The long multiplier keeps large second counts from overflowing int.
            until.computeIfAbsent(player, ignored -> new HashMap<>())
                    .put(area, nowMillis + seconds * 1000L);
        }
    }

    void prune(UUID player, long nowMillis) {
        Map<String, Long> areas = until.get(player);
        if (areas == null) {
            return;
        }
        areas.values().removeIf(end -> end <= nowMillis);
        if (areas.isEmpty()) {
            // Removing the empty map makes tracks() report false for this player.
            until.remove(player);
        }
    }

    boolean tracks(UUID player) {
        return until.containsKey(player);
    }
}
