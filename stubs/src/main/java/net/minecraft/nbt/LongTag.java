// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.LongTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    public LongTag(long value) { this.value = value; }

    public long value() { return value; }
    @Override Number number() { return value; }
    @Override public byte getId() { return 4; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public String toString() { return value + "L"; }
}
