// Stand-in (not the real Paper API): one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Here only the material decides whether a block is passable; Paper goes by the block's collision
 * shape.
 */
public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() { return getWorld.typeAt(getX, getY, getZ); }
    public void setType(Material m) { getWorld.setTypeAt(getX, getY, getZ, m); }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public Block getRelative(int dx, int dy, int dz) { return new Block(getWorld, getX + dx, getY + dy, getZ + dz); }
    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
}
