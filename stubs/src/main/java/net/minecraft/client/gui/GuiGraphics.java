// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.GuiGraphics: records what is drawn (texts, items, widgets,
// slots, tooltips) in order, with absolute positions, so the start can print the screen as text. Fills are not kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One thing drawn: kind is text, item, slot, button, editbox or tooltip. */
    public record Drawn(String kind, int x, int y, int width, int height, String text, String state) {
        @Override
        public String toString() {
            String where = "(" + x + "," + y + (width > 0 ? " " + width + "x" + height : "") + ")";
            return kind + " " + where + " " + text + (state.isEmpty() ? "" : " [" + state + "]");
        }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private int offsetX, offsetY;

    public List<Drawn> getDrawn() { return drawn; }

    /** Moves the origin, as the pose stack's translate does. */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public void add(String kind, int x, int y, int width, int height, String text, String state) {
        drawn.add(new Drawn(kind, x + offsetX, y + offsetY, width, height, text, state));
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return x;
        add("text", x, y, 0, 0, "\"" + text.replaceAll("§.", "") + "\"", String.format("#%06X", color & 0xFFFFFF));
        return x + font.m_92895_(text);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) add("item", x, y, 16, 16, stack.m_41786_().getString(), "");
    }

    /** The stack's count in the slot's corner, when it is not 1. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (!stack.m_41619_() && stack.m_41613_() != 1) {
            String count = String.valueOf(stack.m_41613_());
            m_280056_(font, count, x + 17 - font.m_92895_(count), y + 9, 0xFFFFFF, true);
        }
    }

    /** Rectangles only colour the screen; they are not recorded. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        add("tooltip", mouseX, mouseY, 0, 0, stack.m_41786_().getString(), "");
    }
}
