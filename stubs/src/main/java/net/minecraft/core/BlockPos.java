// Stand-in for Minecraft 1.20.1 net.minecraft.core.BlockPos: only the members TelreTro calls.
package net.minecraft.core;

/** A block position; packs into a long as x (26 bits) | z (26 bits) | y (12 bits), each signed. */
public class BlockPos extends Vec3i {
    private static final int BITS_XZ = 26, BITS_Y = 12;
    private static final int SHIFT_X = BITS_Y + BITS_XZ, SHIFT_Z = BITS_Y;
    private static final long MASK_XZ = (1L << BITS_XZ) - 1, MASK_Y = (1L << BITS_Y) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public long asLong() {
        return (m_123341_() & MASK_XZ) << SHIFT_X
             | (m_123343_() & MASK_XZ) << SHIFT_Z
             | (m_123342_() & MASK_Y);
    }

    public static BlockPos of(long packed) {
        // Shift the field to the top of the long, then arithmetic-shift down to sign-extend it.
        int x = (int) (packed >> SHIFT_X);
        int z = (int) (packed << (64 - SHIFT_Z - BITS_XZ) >> (64 - BITS_XZ));
        int y = (int) (packed << (64 - BITS_Y) >> (64 - BITS_Y));
        return new BlockPos(x, y, z);
    }
}
