// Stand-in for Minecraft 1.20.1 net.minecraft.network.FriendlyByteBuf: a netty heap buffer with Minecraft's codecs.
package net.minecraft.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf() {
        super(UnpooledByteBufAllocator.DEFAULT, 256, Integer.MAX_VALUE);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130070_(String s) {
        // Minecraft throws EncoderException here and also limits the encoded byte length; this
        // stub throws IllegalArgumentException.
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        // Unlike Minecraft, the read length is not checked against the maximum or for being
        // negative.
        int length = readVarInt();
        String s = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        return s;
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos m_130135_() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf m_130085_(ResourceLocation rl) { return m_130070_(rl.toString()); }

    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    /** A compound in NBT's binary form, or a single 0 byte for null. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        if (getByte(readerIndex()) == 0) {
            readByte();
            return null;
        }
        try {
            return NbtIo.read(new ByteBufInputStream(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A present flag, then the stack's item id and count. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        // Minecraft writes the item's registry id as a VarInt, then a count byte and the stack's
        // tag; this stub writes the whole saved compound.
        if (!stack.m_41619_()) m_130079_(stack.m_41739_(new CompoundTag()));
        return this;
    }

    public ItemStack m_130267_() {
        return readBoolean() ? ItemStack.m_41712_(m_130260_()) : ItemStack.f_41583_;
    }
}
