// Stand-in (not the real Paper API): the enchantments the plug-in puts on items.
package org.bukkit.enchantments;

public enum Enchantment { SHARPNESS, EFFICIENCY, UNBREAKING, POWER, QUICK_CHARGE }
