// Stand-in (not the real Paper API): one objective's scores by entry.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

public final class Objective {
    private final Component displayName;
    private final Map<String, Score> scores = new LinkedHashMap<>();
    private DisplaySlot slot;
    private NumberFormat format;

    Objective(String name, Component displayName) {
        this.displayName = displayName;
    }

    public Component displayName() { return displayName; }
    public DisplaySlot getDisplaySlot() { return slot; }
    /**
     * Another objective can keep this slot as well; in Bukkit a slot holds one objective, so
     * setting it displaces the old one.
     */
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public void numberFormat(NumberFormat format) { this.format = format; }
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, Score::new); }

    /** The rows as the sidebar shows them, highest score first. */
    public List<Score> rows() {
        List<Score> out = new ArrayList<>(scores.values());
        out.sort(Comparator.comparingInt(Score::getScore).reversed());
        return out;
    }
}
