// Stand-in for the Paper API: org.bukkit.scoreboard.Scoreboard, implemented by the stand-in server.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Scoreboard {
    /** A new objective; IllegalArgumentException when the name is taken. */
    Objective registerNewObjective(String name, String criteria, Component displayName);

    default Objective registerNewObjective(String name, String criteria) {
        return registerNewObjective(name, criteria, Component.text(name));
    }

    /** The objective, or null. */
    Objective getObjective(String name);

    /** Every entry that has a score. */
    Set<String> getEntries();
}
