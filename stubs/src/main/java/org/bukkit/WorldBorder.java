// Stand-in (not the real Paper API): a square border around a centre.
package org.bukkit;

public final class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 6.0E7;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) { this.size = size; }

    public boolean isInside(Location at) {
        return Math.abs(at.getX() - centerX) <= size / 2 && Math.abs(at.getZ() - centerZ) <= size / 2;
    }
}
