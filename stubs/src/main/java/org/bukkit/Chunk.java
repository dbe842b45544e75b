// Stand-in (not the real Paper API): a 16 by 16 column of a world.
package org.bukkit;

public record Chunk(World getWorld, int getX, int getZ) {}
