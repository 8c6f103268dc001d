// Stand-in for the Paper API: org.bukkit.scoreboard.Objective, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Objective {
    /** The entry's score (unset when it has none). */
    Score getScore(String entry);
}
