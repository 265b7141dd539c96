// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.ByteTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) { this.value = value; }

    public byte value() { return value; }
    @Override Number number() { return value; }
    @Override public byte getId() { return 1; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public String toString() { return value + "b"; }
}
