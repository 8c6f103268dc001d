// Stand-in for Vystorm Core: the area-flag registry; areas and their denied flags come from areas.yml.
package Vystorm.vystorm_core.region;

import Vystorm.vystorm_core.lang.Langs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * areas.yml: {@code areas: [ {world: world, min: [x, y, z], max: [x, y, z], deny: [flag-id, …]} ]},
 * block coordinates inclusive; read at start and again when the file changed.
 */
public final class Areas implements AreaFlags {
    private record Area(String world, int[] min, int[] max, List<String> deny) {
        boolean contains(Location at) {
            int[] p = {at.getBlockX(), at.getBlockY(), at.getBlockZ()};
            for (int i = 0; i < 3; i++) {
                if (p[i] < Math.min(min[i], max[i]) || p[i] > Math.max(min[i], max[i])) {
                    return false;
                }
            }
            return at.getWorld() != null && at.getWorld().getName().equals(world);
        }
    }

    private final Map<String, Flag> flags = new ConcurrentHashMap<>();
    private final File file;
    private final Langs langs;
    private final Plugin core;
    private volatile List<Area> areas = List.of();
    private volatile long readStamp = Long.MIN_VALUE;

    public Areas(Plugin core, Langs langs) {
        this.core = core;
        this.langs = langs;
        file = new File(core.getDataFolder(), "areas.yml");
        read();
    }

    @Override
    public AreaFlag register(Plugin plugin, String id, AreaFlag.Kind kind, String labelRef, String descriptionRef) {
        Flag flag = flags.computeIfAbsent(plugin.getName() + ":" + id, key -> new Flag(id));
        flag.label = labelRef;
        return flag;
    }

    private synchronized void read() {
        long stamp = file.lastModified();
        if (stamp == readStamp) {
            return;
        }
        readStamp = stamp;
        List<Area> read = new ArrayList<>();
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                if (new Yaml().load(in) instanceof Map<?, ?> root && root.get("areas") instanceof List<?> list) {
                    for (Object entry : list) {
                        if (entry instanceof Map<?, ?> area) {
                            read.add(new Area(String.valueOf(area.get("world")), corner(area.get("min")),
                                    corner(area.get("max")), area.get("deny") instanceof List<?> deny
                                            ? deny.stream().map(String::valueOf).toList() : List.of()));
                        }
                    }
                }
            } catch (IOException | RuntimeException broken) {
                core.getLogger().warning("areas.yml unreadable: " + broken.getMessage());
            }
        }
        areas = read;
    }

    private static int[] corner(Object value) {
        List<?> list = (List<?>) value;
        return new int[] {((Number) list.get(0)).intValue(), ((Number) list.get(1)).intValue(),
                ((Number) list.get(2)).intValue()};
    }

    private final class Flag implements AreaFlag {
        final String id;
        volatile String label;

        Flag(String id) {
            this.id = id;
        }

        @Override
        public boolean allowed(Player player, Location location) {
            read();
            return areas.stream().noneMatch(area -> area.deny().contains(id) && area.contains(location));
        }

        @Override
        public boolean allowedOrTell(Player player, Location location) {
            boolean allowed = allowed(player, location);
            if (!allowed) {
                langs.core().send(player, "area-denied", "flag", langs.resolve(player, label));
            }
            return allowed;
        }
    }
}
