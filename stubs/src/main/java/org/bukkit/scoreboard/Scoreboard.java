// Stand-in (not the real Paper API): objectives and their scores.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public final class Scoreboard {
    private final List<Objective> objectives = new ArrayList<>();

    /**
     * Names are not checked; Bukkit throws IllegalArgumentException for a name already registered.
     */
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        Objective o = new Objective(name, displayName);
        objectives.add(o);
        return o;
    }

    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives) if (o.getDisplaySlot() == slot) return o;
        return null;
    }
}
