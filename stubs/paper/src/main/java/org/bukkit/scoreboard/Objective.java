// Stand-in for the Paper API: org.bukkit.scoreboard.Objective, implemented by the stand-in server.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Objective {
    String getName();

    Component displayName();

    void displayName(Component displayName);

    String getCriteria();

    Scoreboard getScoreboard();

    /** The entry's score (unset when it has none). */
    Score getScore(String entry);

    void unregister();
}
