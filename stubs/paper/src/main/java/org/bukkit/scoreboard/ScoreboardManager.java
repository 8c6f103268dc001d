// Stand-in for the Paper API: org.bukkit.scoreboard.ScoreboardManager, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
