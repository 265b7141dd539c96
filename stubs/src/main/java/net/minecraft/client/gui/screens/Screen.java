// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.screens.Screen: widgets, focus, keys and rendering.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_TAB = 258;

    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font f_96547_;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Sets the size and builds the widgets anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        setFocused((GuiEventListener) null);
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
    }

    @Override
    public List<? extends GuiEventListener> children() { return children; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : List.copyOf(renderables)) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics g) {
        // Minecraft draws a vertical gradient while in a world and a dirt texture without one;
        // this stub fills a single colour.
        g.m_280509_(0, 0, width, height, 0xC0101010);
    }

    /** Escape closes the screen, Tab moves the focus to the next usable widget, other keys go to the focused one. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Minecraft checks shouldCloseOnEsc first; here Escape always closes.
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        if (keyCode == KEY_TAB) {
            // Unlike Minecraft, Shift+Tab also moves forward, and arrow keys do not move the
            // focus.
            focusNext();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void focusNext() {
        List<AbstractWidget> usable = children.stream()
                .filter(c -> c instanceof AbstractWidget w && w.f_93623_ && w.f_93624_)
                .map(c -> (AbstractWidget) c).toList();
        if (usable.isEmpty()) return;
        int next = (usable.indexOf(m_7222_()) + 1) % usable.size();
        setFocused(usable.get(next));
    }

    public void m_7379_() {
        minecraft.setScreen(null);
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }
}
