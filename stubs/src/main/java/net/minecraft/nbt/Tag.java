// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.Tag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT value. Type ids: 1 byte, 3 int, 4 long, 6 double, 8 string, 9 list, 10 compound. */
public interface Tag {
    int TAG_DOUBLE = 6;
    int TAG_COMPOUND = 10;

    byte getId();

    /** Writes the payload only (no type byte, no name). */
    void write(DataOutput out) throws IOException;

    /** Deep copy (value tags are immutable and may return themselves). */
    Tag copy();
}
