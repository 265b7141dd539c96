// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.Style: only the members TelreTro calls.
package net.minecraft.network.chat;

public class Style {
    public static final Style f_131099_ = new Style(null);

    private final Boolean bold;

    private Style(Boolean bold) { this.bold = bold; }

    public Style m_131136_(Boolean bold) { return new Style(bold); }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }
}
