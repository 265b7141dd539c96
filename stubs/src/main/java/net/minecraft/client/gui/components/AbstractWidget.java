// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.components.AbstractWidget: bounds, flags and click handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected int x, y, width, height;
    protected Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, the hover state is not updated here, and renderWidget gets no mouse
        // position or partial tick.
        if (f_93624_) renderWidget(g);
    }

    protected abstract void renderWidget(GuiGraphics g);

    protected String state() {
        return (f_93623_ ? "" : "inactive") + (focused ? (f_93623_ ? "" : ", ") + "focused" : "");
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        // Unlike Minecraft, no click sound is played before onClick.
        onClick(mouseX, mouseY);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) {
    }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean m_93696_() { return focused; }
}
