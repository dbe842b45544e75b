// Stand-in (not the real Paper API): a player died.
package org.bukkit.event.entity;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public final class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private Component message;
    private boolean keepInventory;
    /**
     * keepLevel and droppedExp are only stored here; unlike Paper's event, this stub has no
     * getters to read them back.
     */
    private boolean keepLevel;
    private int droppedExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, Component message) {
        this.player = player;
        this.drops = drops;
        this.message = message;
    }

    public Player getEntity() { return player; }
    public List<ItemStack> getDrops() { return drops; }
    public Component deathMessage() { return message; }
    public void deathMessage(Component message) { this.message = message; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
}
