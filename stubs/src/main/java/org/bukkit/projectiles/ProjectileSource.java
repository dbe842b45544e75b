// Stand-in (not the real Paper API): who shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {}
