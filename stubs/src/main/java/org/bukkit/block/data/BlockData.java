// Stand-in (not the real Paper API): the state of a block.
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material getMaterial) {}
