// Stand-in (not the real Paper API).
package org.bukkit;

public enum GameMode { SURVIVAL, SPECTATOR }
