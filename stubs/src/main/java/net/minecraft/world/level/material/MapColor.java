// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.material.MapColor: only the members TelreTro calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);  // METAL
    public static final MapColor f_283889_ = new MapColor(24, 0x7F3FB2); // COLOR_PURPLE
    public static final MapColor f_283784_ = new MapColor(27, 0x667F33); // COLOR_GREEN
    public static final MapColor f_283757_ = new MapColor(30, 0xFAEE4D); // GOLD

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
