// Stand-in (not the real Paper API): the potions the plug-in hands out.
package org.bukkit.potion;

public enum PotionType {
    LONG_FIRE_RESISTANCE, LONG_SLOW_FALLING, LONG_WATER_BREATHING, LONG_INVISIBILITY, STRONG_STRENGTH,
    STRONG_REGENERATION
}
