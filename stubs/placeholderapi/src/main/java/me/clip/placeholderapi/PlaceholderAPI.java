// Stand-in for PlaceholderAPI's static entry point: the player's own name, world and untyped statistics.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Resolves only the player's name, world and untyped statistics and leaves every other %token% in
 * place. The real plugin resolves the tokens of all its registered expansions.
 */
public final class PlaceholderAPI {
    private static final Pattern TOKEN = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() {
    }

    /** Replaces %player_name%, %player_world% and %statistic_<STATISTIC>%; other tokens stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (player == null || text == null) return text;
        return TOKEN.matcher(text).replaceAll(match -> {
            String value = value(player, match.group(1).toLowerCase(Locale.ROOT));
            return Matcher.quoteReplacement(value == null ? match.group() : value);
        });
    }

    private static String value(OfflinePlayer player, String token) {
        if (token.equals("player_name")) return player.getName();
        if (token.equals("player_world")) {
            Player online = player.getPlayer();
            return online == null ? null : online.getWorld().getName();
        }
        if (!token.startsWith("statistic_")) return null;
        try {
            Statistic statistic = Statistic.valueOf(token.substring(10).toUpperCase(Locale.ROOT));
            return statistic.getType() == Statistic.Type.UNTYPED ? Integer.toString(player.getStatistic(statistic)) : null;
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
