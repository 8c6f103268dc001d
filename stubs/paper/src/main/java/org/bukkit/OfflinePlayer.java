// Stand-in for the Paper API: org.bukkit.OfflinePlayer, implemented by the stand-in server.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;
import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer extends ServerOperator {
    /** The name, or null when the server never knew it. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();

    long getLastPlayed();

    PlayerProfile getPlayerProfile();

    /** An UNTYPED statistic; IllegalArgumentException for a typed one. */
    int getStatistic(Statistic statistic) throws IllegalArgumentException;

    /** A BLOCK or ITEM statistic; IllegalArgumentException for another type. */
    int getStatistic(Statistic statistic, Material material) throws IllegalArgumentException;

    /** An ENTITY statistic; IllegalArgumentException for another type. */
    int getStatistic(Statistic statistic, EntityType entityType) throws IllegalArgumentException;
}
