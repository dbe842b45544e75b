// Stand-in (not the real Paper API).
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
