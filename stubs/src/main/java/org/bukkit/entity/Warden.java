// Stand-in (not the real Paper API): a warden whose anger is only stored.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

public class Warden extends Monster {
    private final Map<Entity, Integer> anger = new HashMap<>();

    public void setAnger(Entity at, int level) { anger.put(at, level); }
}
