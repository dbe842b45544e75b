// Stand-in (not the real Paper API): the type of a stored value.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {};
}
