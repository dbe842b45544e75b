// Stand-in (not the real Paper API): lit TNT that never goes off.
package org.bukkit.entity;

public class TNTPrimed extends Entity {
    private int fuse = 80;

    public void setFuseTicks(int ticks) { fuse = ticks; }
}
