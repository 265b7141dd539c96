// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.components.EditBox: a one-line text field, typed at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public String m_94155_() { return value; }

    public void m_94199_(int max) {
        maxLength = max;
        if (value.length() > max) m_94144_(value.substring(0, max));
    }

    public void m_257771_(Component hint) { this.hint = hint; }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    private boolean canConsumeInput() { return f_93624_ && m_93696_(); }

    /** Printable characters are added while focused, up to the maximum length. */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Minecraft also checks an editable flag and a text filter and inserts at the cursor; this
        // stub has none of these and appends at the end.
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '§') return false;
        if (value.length() < maxLength) m_94144_(value + c);
        return true;
    }

    /** Backspace removes the last character. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only Backspace is handled; Minecraft also handles arrows, Delete, Home, End, select-all,
        // copy and paste.
        if (!canConsumeInput() || keyCode != 259) return false;
        if (!value.isEmpty()) m_94144_(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g) {
        String shown = value.isEmpty() && hint != null ? "hint \"" + hint.getString() + "\"" : "\"" + value + "\"";
        g.add("editbox", x, y, width, height, shown, state());
    }
}
