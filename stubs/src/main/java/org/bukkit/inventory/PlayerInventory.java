// Stand-in (not the real Paper API): 36 storage slots (0-8 the hotbar), armour 36-39, off-hand 40.
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory() { super(41, null); }

    @Override protected int storage() { return 36; }

    public int getHeldItemSlot() { return held; }
    /**
     * There is no range check here; Bukkit throws IllegalArgumentException for a slot outside 0 to
     * 8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack it = getItem(held);
        return it == null ? new ItemStack(Material.AIR, 0) : it;
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
}
