// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.components.events.AbstractContainerEventHandler: the focused child.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;

    @Override
    public GuiEventListener m_7222_() { return focused; }

    @Override
    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    /**
     * Always false in this stub, unlike Minecraft, where a container counts as focused while it
     * has a focused child.
     */
    @Override
    public boolean m_93696_() { return false; }
}
