// Stand-in for Vystorm Core: PlaceholderContext, what a placeholder resolver gets.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public interface PlaceholderContext {
    /** The i-th "_"-separated argument, or null. */
    String argument(int i);

    int intArgument(int i, int fallback);

    /** The arguments from index from on, joined with "_". */
    String rest(int from);

    List<String> arguments();

    /** Who the text is resolved for; may be null. */
    OfflinePlayer viewer();

    UUID viewerId();
}
