// Stand-in (not the real Paper API): a falling block that never falls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/**
 * The damage and drop settings are only stored; Paper applies them when the block lands.
 */
public class FallingBlock extends Entity {
    private BlockData data;
    private boolean hurtEntities;
    private float damagePerBlock;
    private int maxDamage;
    private boolean dropItem = true;

    public void setBlockData(BlockData data) { this.data = data; }
    public void setHurtEntities(boolean hurt) { hurtEntities = hurt; }
    public void setDamagePerBlock(float damage) { damagePerBlock = damage; }
    public void setMaxDamage(int damage) { maxDamage = damage; }
    public void setDropItem(boolean drop) { dropItem = drop; }
}
