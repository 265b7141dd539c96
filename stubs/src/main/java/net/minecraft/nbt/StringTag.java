// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.StringTag: only the members TelreTro calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private final String value;

    public StringTag(String value) { this.value = Objects.requireNonNull(value, "value"); }

    public String value() { return value; }
    @Override public byte getId() { return 8; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public Tag copy() { return this; }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return quote(value); }

    static String quote(String s) {
        // Minecraft uses single quotes when a double quote comes first; this always uses double
        // quotes.
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
