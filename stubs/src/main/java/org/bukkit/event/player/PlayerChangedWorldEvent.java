// Stand-in (not the real Paper API): a player is now in another world.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
        this.from = from;
    }

    public World getFrom() { return from; }
}
