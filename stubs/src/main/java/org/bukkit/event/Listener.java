// Stand-in (not the real Paper API).
package org.bukkit.event;

public interface Listener {}
