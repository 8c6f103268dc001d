// Stand-in for Vystorm Core: CommandContext, what a command handler or completion gets.
package Vystorm.vystorm_core.commands;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public interface CommandContext {
    CommandSender sender();

    /** The sender as a player (for player-only commands). */
    Player player();

    /** The label the sender typed. */
    String label();

    /** The argument's value, or null when it is missing. */
    <T> T get(String argId);

    /** The command node that runs. */
    CommandSpec node();
}
