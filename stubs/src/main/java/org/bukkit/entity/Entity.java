// Stand-in (not the real Paper API): something in a world. It stays where it is put: no AI,
// physics or damage; its setters store their values.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID id = UUID.randomUUID();
    private Location location;
    private Vector velocity = new Vector();
    private boolean glowing;
    private int fireTicks;
    private float fallDistance;

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public World getWorld() { return location == null ? null : location.getWorld(); }

    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != null && from != to.getWorld()) changedWorld(from);
        return true;
    }

    /** Told when a teleport took it to another world. */
    protected void changedWorld(World from) {}

    /** The stand-in has nothing to load first, so the teleport is done at once. */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    public void setVelocity(Vector v) { velocity = v; }
    public boolean isInsideVehicle() { return false; }
    public boolean leaveVehicle() { return false; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public void setFallDistance(float distance) { fallDistance = distance; }
}
