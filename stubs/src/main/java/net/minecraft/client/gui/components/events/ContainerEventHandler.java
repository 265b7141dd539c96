// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.components.events.ContainerEventHandler: input to the children.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener m_7222_();

    void setFocused(GuiEventListener listener);

    /** The first child that takes the click gets the focus. */
    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                // Minecraft also starts dragging here on the left button; this stub keeps no
                // dragging state.
                setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return m_7222_() != null && m_7222_().m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char c, int modifiers) {
        return m_7222_() != null && m_7222_().m_5534_(c, modifiers);
    }
}
