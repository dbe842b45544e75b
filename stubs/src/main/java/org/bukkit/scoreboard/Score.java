// Stand-in (not the real Paper API): an entry's score and the name it is shown with.
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public final class Score {
    private final String entry;
    private int score;
    private Component name;

    Score(String entry) { this.entry = entry; }

    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public Component customName() { return name; }
    public void customName(Component name) { this.name = name; }
}
