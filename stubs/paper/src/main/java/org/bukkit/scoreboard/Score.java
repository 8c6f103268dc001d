// Stand-in for the Paper API: org.bukkit.scoreboard.Score, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Score {
    /** The score, 0 when unset. */
    int getScore();

    void setScore(int score);

    boolean isScoreSet();
}
