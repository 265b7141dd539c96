// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.NbtIo: only the members TelreTro calls (host side).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Minecraft's binary NBT format: a root compound named "" (type byte, UTF name, payload). */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, got type " + type);
        in.readUTF(); // root name
        return (CompoundTag) readPayload(type, in);
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return read(in);
        }
    }

    /**
     * Minecraft rejects nesting deeper than 512; this recursion has no depth limit.
     */
    private static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case 1: return new ByteTag(in.readByte());
            case 3: return new IntTag(in.readInt());
            case 4: return new LongTag(in.readLong());
            case 6: return new DoubleTag(in.readDouble());
            case 8: return new StringTag(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int count = in.readInt();
                if (count < 0) throw new IOException("Negative list length " + count);
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) list.add(readPayload(elementType, in));
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    compound.m_128365_(name, readPayload(t, in));
                }
                return compound;
            }
            // Minecraft also reads short, float, byte-array, int-array and long-array tags; this
            // stub throws on them.
            default: throw new IOException("Unsupported tag type " + type);
        }
    }
}
