/*
 * Draws a custom screen for ContributionMenu with one button that sends the stack in slot index 0
 * of f_97732_ to the server as a SubmitContributionPacket carrying the menu position and the
 * stack's m_41720_ and m_41613_ values. The constructor fixes the size at W by H, and the other
 * overrides paint layered rectangles and three text lines.
 */
package com.telretro.screen;

import com.telretro.menu.ContributionMenu;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.SubmitContributionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Fully custom-drawn contribution block screen.
 */
public class ContributionScreen extends AbstractContainerScreen<ContributionMenu> {

    /**
     * The outer fill and the lower inset box both measure from W and H, so changing either moves
     * their edges.
     */
    private static final int W = 176;
    private static final int H = 196;

    public ContributionScreen(ContributionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        m_142416_(
                Button.m_253074_(Component.m_237113_("§aContribute"), btn -> {
                    // The slot is read when the button is clicked, and nothing is sent when
                    // m_41619_ returns true.
                    ItemStack stack = f_97732_.m_38853_(0).m_7993_();
                    if (!stack.m_41619_()) {
                        ModNetwork.CHANNEL.sendToServer(
                                new SubmitContributionPacket(f_97732_.getPos(), stack.m_41720_(), stack.m_41613_())
                        );
                    }
                })
                .m_252794_(f_97735_ + 48, f_97736_ + 68)
                .m_253046_(80, 20)
                .m_253136_()
        );
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mx, int my) {
        int x = f_97735_, y = f_97736_;

        // Each fill pair draws a rectangle and then one inset by 1 on every side, leaving the
        // outer colour as a one-unit border; the header band then covers the top 22 rows.
        g.m_280509_(x,           y,            x + W,  y + H,   0xFF1A1A2E);
        g.m_280509_(x + 1,       y + 1,        x + W-1, y + H-1, 0xFF16213E);
        g.m_280509_(x,           y,            x + W,  y + 22,  0xFF0F3460);

        // An 18 by 18 frame starting at 79 is also centred: 79 + 18 + 79 = 176.
        g.m_280509_(x + 79, y + 43, x + 97, y + 61, 0xFF2A2A4A);
        g.m_280509_(x + 80, y + 44, x + 96, y + 60, 0xFF3A3A5A);

        g.m_280509_(x + 6, y + 96, x + W - 6, y + H - 6, 0xFF0F1B2D);
        g.m_280509_(x + 7, y + 97, x + W - 7, y + H - 7, 0xFF162030);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        g.m_280056_(f_96547_, "§e§lContribution Block", 8, 7, 0xFFFFFF, false);
        g.m_280056_(f_96547_, "§7Place item and click Contribute", 12, 28, 0xAAAAAA, false);
        g.m_280056_(f_96547_, "§7Inventory", 8, 88, 0xAAAAAA, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // m_280273_ runs before the superclass render and m_280072_ after it, so their output
        // lands beneath and above it respectively.
        m_280273_(g);
        super.m_88315_(g, mx, my, partialTick);
        m_280072_(g, mx, my);
    }
}
