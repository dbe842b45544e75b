// Stand-in (not the real Paper API): a direction or a velocity.
package org.bukkit.util;

public final class Vector {
    private double x;
    private double y;
    private double z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }
}
