// Stand-in (not the real Paper API).
package org.bukkit.inventory;

public interface InventoryHolder {}
