// Stand-in (not the real Paper API): an effect, its length in ticks and its level from 0.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient,
                           boolean hasParticles, boolean hasIcon) {}
