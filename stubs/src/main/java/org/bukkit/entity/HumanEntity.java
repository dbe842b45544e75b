// Stand-in (not the real Paper API): an entity with an inventory, an ender chest and a game mode.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, null);
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Inventory open;

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public void openInventory(Inventory inv) { open = inv; }
    public void closeInventory() { open = null; }

    /** The inventory open on top, or null: for the console's click and look. */
    public Inventory openedInventory() { return open; }
}
