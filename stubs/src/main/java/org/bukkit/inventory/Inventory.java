// Stand-in (not the real Paper API): numbered slots of item stacks; stacks merge up to the
// material's stack size.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** The title it was made with, for the console's look. */
    public Component title() { return title; }

    public int getSize() { return slots.length; }

    /** How many slots addItem and firstEmpty fill. */
    protected int storage() { return slots.length; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    public void clear() { java.util.Arrays.fill(slots, null); }

    public int firstEmpty() {
        for (int i = 0; i < storage(); i++) if (slots[i] == null) return i;
        return -1;
    }

    /** What did not fit, by the index of the argument it came from. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i].clone();
            for (int s = 0; s < storage() && it.getAmount() > 0; s++) {
                if (slots[s] == null || !slots[s].isSimilar(it)) continue;
                int move = Math.min(it.getAmount(), it.getMaxStackSize() - slots[s].getAmount());
                slots[s].setAmount(slots[s].getAmount() + Math.max(0, move));
                it.setAmount(it.getAmount() - Math.max(0, move));
            }
            while (it.getAmount() > 0 && firstEmpty() >= 0) {
                ItemStack part = it.clone();
                part.setAmount(Math.min(it.getAmount(), it.getMaxStackSize()));
                it.setAmount(it.getAmount() - part.getAmount());
                slots[firstEmpty()] = part;
            }
            if (it.getAmount() > 0) left.put(i, it);
        }
        return left;
    }
}
