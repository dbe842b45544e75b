// Stand-in (not the real Paper API).
package org.bukkit.scoreboard;

public enum DisplaySlot { SIDEBAR }
