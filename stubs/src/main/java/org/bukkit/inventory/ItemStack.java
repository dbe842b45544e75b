// Stand-in (not the real Paper API): a stack of one material with its meta and enchantments.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public void addUnsafeEnchantment(Enchantment e, int level) { enchantments.put(e, level); }
    /**
     * This is true once any meta is set, even an empty one; Bukkit reports false for meta that
     * equals none.
     */
    public boolean hasItemMeta() { return meta != null; }

    /** A copy to edit and set back, or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        return type == Material.POTION ? new PotionMeta() : type == Material.FIREWORK_ROCKET ? new FireworkMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) { return editMeta(ItemMeta.class, edit); }

    public <M extends ItemMeta> boolean editMeta(Class<M> type, Consumer<? super M> edit) {
        ItemMeta m = getItemMeta();
        if (!type.isInstance(m)) return false;
        edit.accept(type.cast(m));
        return setItemMeta(m);
    }

    /** Only plain stacks of one material merge in the stand-in. */
    public boolean isSimilar(ItemStack other) {
        // In Bukkit, stacks with equal meta and enchantments are similar; here any meta or
        // enchantment on either stack gives false, so such stacks never merge.
        return other != null && other.type == type && meta == null && other.meta == null
                && enchantments.isEmpty() && other.enchantments.isEmpty();
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.enchantments = new LinkedHashMap<>(enchantments);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount + (enchantments.isEmpty() ? "" : " " + enchantments)
                + (meta == null || meta.displayName() == null ? "" : " \"" + Server.plain(meta.displayName()) + "\"");
    }
}
