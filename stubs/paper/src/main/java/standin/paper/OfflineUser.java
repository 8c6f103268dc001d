// A player the stand-in server knows only from usercache.json: a name and an id; its statistics are not read.
package standin.paper;

import java.io.File;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

final class OfflineUser implements org.bukkit.OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;

    OfflineUser(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    /** The statistics file of the world, whose time stands for the last time the player played. */
    private File stats() {
        return new File(server.world.getWorldFolder(), "stats/" + id + ".json");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public long getLastPlayed() {
        return stats().lastModified();
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new Profile(server, id, name);
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(id);
    }


    @Override
    public int getStatistic(Statistic statistic) {
        throw unread();
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        throw unread();
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType entityType) {
        throw unread();
    }

    /**
     * Every statistic lookup throws this. Paper reads an offline player's saved statistics
     * instead.
     */
    private static UnsupportedOperationException unread() {
        return new UnsupportedOperationException("Statistics of players who did not join in this run are not read");
    }
}
