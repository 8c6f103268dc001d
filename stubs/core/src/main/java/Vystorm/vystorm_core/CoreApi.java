// Stand-in for Vystorm Core: CoreApi, the static entry point other plugins use to reach Core.
package Vystorm.vystorm_core;

import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class CoreApi {
    private static final Set<String> CAPABILITIES =
            Set.of("area-flags", "placeholder-rankings", "world-pick", "panel-fallback-context");
    static volatile API api;

    private CoreApi() {
    }

    /** The Core API while Core is enabled. */
    public static Optional<API> api() {
        return Optional.ofNullable(api);
    }

    /** Whether Core's version (from its plugin.yml) is at least the given one. */
    public static boolean atLeast(String version) {
        Plugin core = Bukkit.getPluginManager().getPlugin("VystormCore");
        return core != null && compare(core.getDescription().getVersion(), version) >= 0;
    }

    public static boolean has(String capability) {
        return CAPABILITIES.contains(capability);
    }

    /** Compares dotted versions part by part as numbers; a pre-release suffix ("-…") is ignored. */
    static int compare(String a, String b) {
        String[] x = a.split("-")[0].split("\\."), y = b.split("-")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }
}
