/* Stand-in for the Bukkit API's Objective, with Score folded in: holds what it is given. Not the real API. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Objective {

    private String displayName;
    private DisplaySlot displaySlot;
    private final Map<String, Integer> scores = new LinkedHashMap<>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        this.displaySlot = displaySlot;
    }

    public Score getScore(String entry) {
        return score -> scores.put(entry, score);
    }

    /** Each entry with its score. */
    public Map<String, Integer> getScores() {
        return scores;
    }

    public interface Score {
        void setScore(int score);
    }
}
