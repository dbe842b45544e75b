// Stand-in (not the real Paper API): an attribute's value.
package org.bukkit.attribute;

public record AttributeInstance(Attribute getAttribute, double getValue) {}
