// Stand-in for the Vystorm Minigames plugin: serves leaderboards from plugins/VystormMinigames/leaderboards.yml.
package at.pelnolin.vystormminigames;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import at.pelnolin.vystormminigames.api.LeaderboardSource;

public final class MinigamesPlugin extends JavaPlugin implements LeaderboardSource {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(LeaderboardSource.class, this, this, ServicePriority.Normal);
    }

    /**
     * Reads the file on each call: sources.NAME is a list of {player: UUID, name: NAME, value: NUMBER}.
     * The source may carry the "minigames:" prefix that boards use.
     */
    @Override
    public List<Row> top(String source, int limit) {
        String name = source.startsWith("minigames:") ? source.substring(10) : source;
        var file = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "leaderboards.yml"));
        List<Row> rows = new ArrayList<>();
        for (Map<?, ?> row : file.getMapList("sources." + name)) {
            if (!(row.get("value") instanceof Number value)) continue;
            rows.add(new Row(UUID.fromString(String.valueOf(row.get("player"))),
                    row.get("name") == null ? null : String.valueOf(row.get("name")), value.doubleValue()));
        }
        rows.sort(Comparator.comparingDouble(Row::value).reversed());
        return List.copyOf(rows.subList(0, Math.min(limit, rows.size())));
    }
}
