// Stand-in for the Paper API: org.bukkit.scoreboard.Score, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();

    Objective getObjective();

    /** The score, 0 when unset. */
    int getScore();

    void setScore(int score);

    boolean isScoreSet();

    void resetScore();

    default Scoreboard getScoreboard() {
        return getObjective().getScoreboard();
    }
}
