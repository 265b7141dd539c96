// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.DoubleTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) { this.value = value; }

    /** valueOf */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    public double value() { return value; }
    @Override Number number() { return value; }
    @Override public byte getId() { return 6; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public String toString() { return value + "d"; }
}
