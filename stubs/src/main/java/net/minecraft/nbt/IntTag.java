// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.IntTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) { this.value = value; }

    public int value() { return value; }
    @Override Number number() { return value; }
    @Override public byte getId() { return 3; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public String toString() { return String.valueOf(value); }
}
