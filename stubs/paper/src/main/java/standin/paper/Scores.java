// The stand-in server's scoreboards: the main scoreboard and new ones, objectives by name, scores per entry.
package standin.paper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

final class Scores implements ScoreboardManager {
    private final Board main = new Board();

    @Override
    public Scoreboard getMainScoreboard() {
        return main;
    }

    static final class Board implements Scoreboard {
        private final Map<String, Goal> objectives = new LinkedHashMap<>();

        /**
         * The criteria and display name are dropped here, unlike Bukkit, whose objective keeps
         * both.
         */
        @Override
        public synchronized Objective registerNewObjective(String name, String criteria, Component displayName) {
            if (objectives.containsKey(name)) {
                throw new IllegalArgumentException("The scoreboard has an objective " + name + " already");
            }
            Goal goal = new Goal(this);
            objectives.put(name, goal);
            return goal;
        }

        @Override
        public synchronized Objective getObjective(String name) {
            return objectives.get(name);
        }

        @Override
        public synchronized Set<String> getEntries() {
            Set<String> entries = new LinkedHashSet<>();
            objectives.values().forEach(goal -> entries.addAll(goal.scores.keySet()));
            return entries;
        }
    }

    private static final class Goal implements Objective {
        private final Board board;
        private final Map<String, Integer> scores = new LinkedHashMap<>();

        Goal(Board board) {
            this.board = board;
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override
                public int getScore() {
                    synchronized (board) {
                        return scores.getOrDefault(entry, 0);
                    }
                }

                @Override
                public void setScore(int score) {
                    synchronized (board) {
                        scores.put(entry, score);
                    }
                }

                @Override
                public boolean isScoreSet() {
                    synchronized (board) {
                        return scores.containsKey(entry);
                    }
                }
            };
        }
    }
}
