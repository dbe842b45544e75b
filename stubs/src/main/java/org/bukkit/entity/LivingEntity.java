// Stand-in (not the real Paper API): an entity with health, effects and a killer.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private double health = 20;
    /** Each effect with the tick it runs out at. */
    private final Map<PotionEffect, Integer> effects = new LinkedHashMap<>();
    private Player killer;

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public AttributeInstance getAttribute(Attribute a) { return new AttributeInstance(a, 20); }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public Player getKiller() { return killer; }

    /** Damage that the damage event let through; a player who dealt it is the killer should it kill. */
    public void damage(double amount, Entity source) {
        killer = source instanceof Player p ? p : killer;
        setHealth(Math.max(0, health - amount));
    }

    protected void forgetKiller() { killer = null; }

    public boolean addPotionEffect(PotionEffect e) {
        removePotionEffect(e.getType());
        effects.put(e, Bukkit.getCurrentTick() + e.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.keySet().removeIf(e -> e.getType() == type); }

    public Collection<PotionEffect> getActivePotionEffects() {
        effects.values().removeIf(end -> end <= Bukkit.getCurrentTick());
        return new ArrayList<>(effects.keySet());
    }
}
