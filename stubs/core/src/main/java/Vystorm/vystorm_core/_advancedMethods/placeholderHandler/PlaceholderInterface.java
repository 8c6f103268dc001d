// Stand-in for Vystorm Core: PlaceholderInterface, the placeholder and ranking registry.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.Optional;

import org.bukkit.plugin.Plugin;

public interface PlaceholderInterface {
    /** The namespace for %namespace_…% tokens. */
    PlaceholderNamespace register(Plugin plugin, String namespace);

    /** Every ranking other plugins declared. */
    List<PlaceholderRanking> rankings();

    Optional<PlaceholderRanking> ranking(String id);

    /** At most n rows of the ranking, best first. */
    List<RankingSource.Row> top(String id, int n);
}
