// Stand-in (not the real Paper API): the effects the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS, DARKNESS, GLOWING, HASTE, HUNGER, JUMP_BOOST, LEVITATION, MINING_FATIGUE, RESISTANCE, SLOWNESS,
    SLOW_FALLING, SPEED
}
