// Stand-in (not the real Paper API): a potion's type.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType base;

    public void setBasePotionType(PotionType type) { base = type; }
}
