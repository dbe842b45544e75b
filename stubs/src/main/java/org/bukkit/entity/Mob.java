// Stand-in (not the real Paper API): a mob with a target it never chases.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public void setTarget(LivingEntity target) { this.target = target; }
}
