// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a centred menu
// screen with its slots drawn and clickable.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Unlike Minecraft, the inventory key does not close this screen and number keys do not swap
 * hotbar stacks, because key input falls through to Screen.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected final T f_97732_;
    protected int f_97735_;
    protected int f_97736_;
    private Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inv, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    @Override
    public T m_6262_() { return f_97732_; }

    @Override
    protected void m_7856_() {
        f_97735_ = (width - f_97726_) / 2;
        f_97736_ = (height - f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Minecraft also draws the player inventory's title here; this stub draws only the menu
        // title.
        g.m_280056_(f_96547_, title.getString(), 8, 6, 0x404040, false);
    }

    /** Background, widgets, then (relative to the GUI's corner) the slots, the labels and the carried stack. */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_7286_(g, partialTick, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.translate(f_97735_, f_97736_);
        hoveredSlot = null;
        for (Slot slot : f_97732_.slots) {
            g.add("slot", slot.x, slot.y, 16, 16, "#" + slot.index + " " + slotText(slot), "");
            if (isOver(slot, mouseX, mouseY)) hoveredSlot = slot;
        }
        m_280003_(g, mouseX, mouseY);
        if (!f_97732_.getCarried().m_41619_()) {
            g.add("carried", mouseX - f_97735_ - 8, mouseY - f_97736_ - 8, 16, 16, slotText(f_97732_.getCarried()), "");
        }
        g.translate(-f_97735_, -f_97736_);
    }

    private static String slotText(Slot slot) { return slotText(slot.m_7993_()); }

    private static String slotText(net.minecraft.world.item.ItemStack stack) {
        return stack.m_41619_() ? "empty" : stack.m_41786_().getString() + " x" + stack.m_41613_();
    }

    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        if (f_97732_.getCarried().m_41619_() && hoveredSlot != null && hoveredSlot.hasItem()) {
            g.renderTooltip(f_96547_, hoveredSlot.m_7993_(), mouseX, mouseY);
        }
    }

    private boolean isOver(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - f_97735_, y = mouseY - f_97736_;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    /** Widgets first; else a click on a slot is sent to the server menu. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        for (Slot slot : f_97732_.slots) {
            if (isOver(slot, mouseX, mouseY)) {
                minecraft.handleSlotClick(slot.index, button);
                return true;
            }
        }
        // Minecraft treats a click outside the GUI as dropping the carried stack; this stub
        // ignores it.
        return false;
    }

    @Override
    public void m_7379_() {
        minecraft.f_91074_.closeContainer();
    }

    @Override
    public void removed() {
        if (minecraft.f_91074_ != null) f_97732_.m_6877_(minecraft.f_91074_);
    }
}
