// Stand-in for Minecraft 1.20.1 net.minecraft.core.Vec3i: only the members TelreTro calls.
package net.minecraft.core;

/** An immutable integer x/y/z triple. */
public class Vec3i implements Comparable<Vec3i> {
    private final int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    /** getX */ public int m_123341_() { return x; }
    /** getY */ public int m_123342_() { return y; }
    /** getZ */ public int m_123343_() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    /** Orders by y, then z, then x. */
    @Override
    public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
