// Stand-in (not the real Paper API): where a dead player comes back.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PlayerRespawnEvent extends PlayerEvent {
    private Location at;

    public PlayerRespawnEvent(Player player, Location at) {
        super(player);
        this.at = at;
    }

    public Location getRespawnLocation() { return at; }
    public void setRespawnLocation(Location at) { this.at = at; }
}
