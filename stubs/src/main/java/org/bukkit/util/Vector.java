// Stand-in for Paper (not the real Paper API): a 3D vector with its real arithmetic.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Bukkit's Vector compares coordinates within a small epsilon in equals, but this stub keeps
 * Object's identity equality.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector() { }

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distance(Vector v) { return Math.sqrt((x - v.x) * (x - v.x) + (y - v.y) * (y - v.y) + (z - v.z) * (z - v.z)); }
    public Vector normalize() { return multiply(1.0 / length()); }

    public Vector crossProduct(Vector v) {
        double cx = y * v.z - v.y * z, cy = z * v.x - v.z * x, cz = x * v.y - v.x * y;
        x = cx; y = cy; z = cz;
        return this;
    }

    public boolean isFinite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    /**
     * Bukkit prints the coordinates unrounded as x,y,z, but this stub rounds them to two decimals
     * in brackets.
     */
    @Override
    public String toString() { return String.format("(%.2f, %.2f, %.2f)", x, y, z); }
}
