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

    @Override
    public Scoreboard getNewScoreboard() {
        return new Board();
    }

    static final class Board implements Scoreboard {
        private final Map<String, Goal> objectives = new LinkedHashMap<>();

        @Override
        public synchronized Objective registerNewObjective(String name, String criteria, Component displayName) {
            if (objectives.containsKey(name)) {
                throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            }
            Goal goal = new Goal(this, name, criteria, displayName);
            objectives.put(name, goal);
            return goal;
        }

        @Override
        public synchronized Objective getObjective(String name) {
            return objectives.get(name);
        }

        @Override
        public synchronized Set<Objective> getObjectives() {
            return new LinkedHashSet<>(objectives.values());
        }

        @Override
        public synchronized Set<Score> getScores(String entry) {
            Set<Score> scores = new LinkedHashSet<>();
            objectives.values().stream().filter(goal -> goal.scores.containsKey(entry))
                    .forEach(goal -> scores.add(goal.getScore(entry)));
            return scores;
        }

        @Override
        public synchronized void resetScores(String entry) {
            objectives.values().forEach(goal -> goal.scores.remove(entry));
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
        private final String name;
        private final String criteria;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private Component displayName;

        Goal(Board board, String name, String criteria, Component displayName) {
            this.board = board;
            this.name = name;
            this.criteria = criteria;
            this.displayName = displayName;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getCriteria() {
            return criteria;
        }

        @Override
        public Scoreboard getScoreboard() {
            return board;
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override
                public String getEntry() {
                    return entry;
                }

                @Override
                public Objective getObjective() {
                    return Goal.this;
                }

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

                @Override
                public void resetScore() {
                    synchronized (board) {
                        scores.remove(entry);
                    }
                }
            };
        }

        @Override
        public void unregister() {
            synchronized (board) {
                board.objectives.remove(name);
            }
        }
    }
}
