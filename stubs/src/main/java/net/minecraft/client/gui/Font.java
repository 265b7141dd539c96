// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.Font: 6 pixels a character, formatting codes take none.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int m_92895_(String text) {
        if (text == null) return 0;
        return text.replaceAll("§.", "").length() * 6;
    }
}
