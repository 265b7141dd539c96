/*
 * Draws a fully custom bank panel for a BankMenu, showing its balance, its ten most recent
 * transactions, a money-transfer form and up to two pending items, each with a Take button. The
 * screen sends two kinds of packet to the server: a withdraw packet carrying a pending-item index,
 * and a transfer packet carrying a name and an amount. Send does not transmit anything; doTransfer
 * only opens a modal confirmation popup. While that popup is open, the key and mouse handlers
 * swallow input. The popup's button positions are computed while drawing and then read by the
 * click handler, so hit-testing always uses the layout from the most recent frame.
 */
package com.telretro.screen;

import com.telretro.data.Transaction;
import com.telretro.menu.BankMenu;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.TransferMoneyPacket;
import com.telretro.network.packet.WithdrawPendingItemPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Fully custom-drawn bank screen.
 */
public class BankScreen extends AbstractContainerScreen<BankMenu> {

    // GUI dimensions
    private static final int W   = 256;
    private static final int H   = 310;
    private static final int PAD = 8;

    // Sections
    private static final int TRANSFER_SEP_Y  = 192;
    /**
     * These Y offsets are relative to the panel's top edge (f_97736_). The transaction list above
     * them ends before TRANSFER_SEP_Y.
     */
    private static final int TRANSFER_LABEL_Y = 197;
    private static final int TRANSFER_FIELD_Y = 212;

    private static final int PENDING_SEP_Y   = 234;
    private static final int PENDING_LABEL_Y = 239;
    private static final int PENDING_ITEMS_Y  = 253;

    // Colors
    private static final int COL_BG     = 0xFF1A1A2E;
    private static final int COL_PANEL  = 0xFF16213E;
    private static final int COL_BORDER = 0xFF0F3460;
    private static final int COL_GOLD   = 0xFFFFD700;
    private static final int COL_WHITE  = 0xFFFFFFFF;
    private static final int COL_GREEN  = 0xFF44FF44;
    private static final int COL_RED    = 0xFFFF4444;

    private EditBox playerField;
    private EditBox amountField;

    // "Take" buttons for the shown pending items
    private final List<Button> pendingButtons = new ArrayList<>();

    // Confirmation popup state
    private boolean showTransferConfirm = false;
    /**
     * Holds a snapshot of the form taken when Send passed validation, so editing the fields while
     * the popup is open cannot change what Confirm sends.
     */
    private String  pendingTransferName = "";
    private long    pendingTransferAmount = 0L;
    /**
     * Only drawTransferPopup writes these, and the mouse handler reads them; they stay 0 until the
     * popup has been drawn at least once.
     */
    private int     popupConfirmX, popupConfirmY, popupCancelX, popupCancelY;

    private static final int POPUP_BTN_W = 54;
    private static final int POPUP_BTN_H = 14;

    public BankScreen(BankMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // f_97735_ and f_97736_ are used throughout as the panel's top-left corner, so every
        // widget is positioned relative to them.
        int x = f_97735_;
        int y = f_97736_;

        playerField = new EditBox(f_96547_, x + PAD, y + TRANSFER_FIELD_Y, 100, 14, Component.m_237113_("Player name"));
        playerField.m_94199_(40);
        playerField.m_257771_(Component.m_237113_("Player name"));
        m_142416_(playerField);

        // The row is laid out left to right: the name box at +8 (100 wide), the amount box at +114
        // (56 wide) and Send at +176, which ends at +232, inside the 248 right padding line.
        amountField = new EditBox(f_96547_, x + PAD + 100 + 6, y + TRANSFER_FIELD_Y, 56, 14, Component.m_237113_("Amount"));
        amountField.m_94199_(15);
        amountField.m_257771_(Component.m_237113_("Amount"));
        m_142416_(amountField);

        m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Send"), btn -> doTransfer())
                        .m_252987_(x + PAD + 100 + 6 + 56 + 6, y + TRANSFER_FIELD_Y - 1, 56, 16)
                        .m_253136_()
        );

        // Runs after the form widgets exist, so the Take buttons are placed against the same
        // origin.
        rebuildPendingButtons();
    }

    /**
     * Removes the previous Take buttons through m_169411_ before clearing the list, so repeated
     * calls do not stack duplicate buttons.
     */
    public void rebuildPendingButtons() {
        pendingButtons.forEach(this::m_169411_);
        pendingButtons.clear();

        List<ItemStack> pending = f_97732_.getPendingItems();
        // The cap of two matches the two item rows drawn in m_7286_.
        for (int i = 0; i < Math.min(pending.size(), 2); i++) {
            // Each lambda captures its own copy of the index, which is the item's position in the
            // pending list at the time of this call.
            final int idx = i;
            Button btn =
                    Button.m_253074_(
                            Component.m_237113_("Take"),
                            b -> ModNetwork.CHANNEL.sendToServer(new WithdrawPendingItemPacket(idx))
                    ).m_252987_(f_97735_ + W - (PAD + 40) - PAD, f_97736_ + PENDING_ITEMS_Y + i * 16, 40, 10)
                     .m_253136_();
            pendingButtons.add(btn);
            m_142416_(btn);
        }
    }

    private void doTransfer() {
        String name = playerField.m_94155_().trim();
        String amtStr = amountField.m_94155_().trim();
        // Empty input, text that does not parse as a long (for example "abc") and values of zero
        // or below (such as "0" or "-5") all return silently, leaving the popup closed.
        if (name.isEmpty() || amtStr.isEmpty()) return;
        try {
            long amount = Long.parseLong(amtStr);
            if (amount > 0) {
                pendingTransferName = name;
                pendingTransferAmount = amount;
                showTransferConfirm = true;
            }
        } catch (NumberFormatException ignored) {}
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The first Escape only dismisses the popup; Escape with no popup showing closes the
        // screen through m_7379_.
        if (keyCode == 256) { // ESC
            if (showTransferConfirm) { showTransferConfirm = false; return true; }
            m_7379_(); return true;
        }
        // While the popup is open, every other key is consumed so that typing cannot reach the
        // form underneath.
        if (showTransferConfirm) return true;
        // When either edit box reports true, the key goes straight to the listener returned by
        // m_7222_ and is consumed, so super.m_7933_ never sees it.
        if (playerField.m_93696_() || amountField.m_93696_()) {
            GuiEventListener fw = m_7222_();
            if (fw != null) fw.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Any click while the popup is open returns true; clicks outside both buttons do nothing
        // and leave the popup open.
        if (showTransferConfirm) {
            if (inBounds(mx, my, popupConfirmX, popupConfirmY, POPUP_BTN_W, POPUP_BTN_H)) {
                ModNetwork.CHANNEL.sendToServer(new TransferMoneyPacket(pendingTransferName, pendingTransferAmount));
                // Only the amount is cleared; the name stays in place for a repeat transfer.
                amountField.m_94144_("");
                showTransferConfirm = false;
            } else if (inBounds(mx, my, popupCancelX, popupCancelY, POPUP_BTN_W, POPUP_BTN_H)) {
                showTransferConfirm = false;
            }
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    private static boolean inBounds(double mx, double my, int bx, int by, int bw, int bh) {
        // Uses half-open bounds: with bx=70 and bw=54, x values from 70 to 123 hit, while 124
        // misses.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        // The popup is drawn after super.m_88315_ so that it covers the widgets and the panel.
        super.m_88315_(g, mx, my, pt);

        if (showTransferConfirm) drawTransferPopup(g, mx, my);
        m_280072_(g, mx, my);
    }

    private void drawTransferPopup(GuiGraphics g, int mx, int my) {
        int sx = f_97735_, sy = f_97736_;
        // A translucent black layer covers the whole panel so that the panel appears dimmed behind
        // the popup.
        g.m_280509_(sx, sy, sx + W, sy + H, 0xCC000000);

        int pw = 180, ph = 72;
        // The 180×72 box is centred on the panel: px = sx + 38 and py = sy + 119.
        int px = sx + (W - pw) / 2, py = sy + (H - ph) / 2;
        g.m_280509_(px, py, px + pw, py + ph, COL_PANEL);
        g.m_280509_(px,           py,           px + pw, py + 1,      COL_BORDER);
        g.m_280509_(px,           py + ph - 1,  px + pw, py + ph,     COL_BORDER);
        g.m_280509_(px,           py,           px + 1,  py + ph,     COL_BORDER);
        g.m_280509_(px + pw - 1,  py,           px + pw, py + ph,     COL_BORDER);

        g.m_280137_(f_96547_, "Send " + pendingTransferAmount + " EMD to", sx + W / 2, py + 10, COL_WHITE);
        g.m_280137_(f_96547_, "\"" + pendingTransferName + "\"?", sx + W / 2, py + 22, COL_GOLD);

        // btnY = py + 72 - 14 - 14 = py + 44, which leaves a 14-pixel margin below the buttons.
        int btnY = py + ph - POPUP_BTN_H - 14;
        // The buttons sit on either side of the panel centre (sx+128): Confirm spans sx+70 to
        // sx+123 and Cancel starts at sx+132, leaving an 8-pixel gap.
        popupConfirmX = sx + W / 2 - POPUP_BTN_W - 4; popupConfirmY = btnY;
        popupCancelX  = sx + W / 2 + 4;               popupCancelY  = btnY;

        // Hover highlighting uses the same hit test as m_6375_, so the highlighted button is the
        // one a click would trigger.
        boolean hC = inBounds(mx, my, popupConfirmX, popupConfirmY, POPUP_BTN_W, POPUP_BTN_H);
        boolean hX = inBounds(mx, my, popupCancelX,  popupCancelY,  POPUP_BTN_W, POPUP_BTN_H);

        g.m_280509_(popupConfirmX, popupConfirmY, popupConfirmX + POPUP_BTN_W, popupConfirmY + POPUP_BTN_H,
               hC ? 0xFF1A7A3A : 0xFF0F5228);
        g.m_280137_(f_96547_, "Confirm", popupConfirmX + POPUP_BTN_W / 2, popupConfirmY + 3, COL_WHITE);

        g.m_280509_(popupCancelX, popupCancelY, popupCancelX + POPUP_BTN_W, popupCancelY + POPUP_BTN_H,
               hX ? 0xFF7A1A1A : 0xFF521010);
        g.m_280137_(f_96547_, "Cancel", popupCancelX + POPUP_BTN_W / 2, popupCancelY + 3, COL_WHITE);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = f_97735_, y = f_97736_;

        // Outer frame
        g.m_280509_(x, y, x + W, y + H, COL_BG);
        g.m_280509_(x,         y,          x + W,    y + 1,    COL_BORDER);
        g.m_280509_(x,         y + H - 1,  x + W,    y + H,    COL_BORDER);
        g.m_280509_(x,         y,          x + 1,    y + H,    COL_BORDER);
        g.m_280509_(x + W - 1, y,          x + W,    y + H,    COL_BORDER);

        // Title bar
        g.m_280509_(x, y, x + W, y + 20, COL_PANEL);
        g.m_280137_(f_96547_, "MARKET BANK", x + W / 2, y + 6, COL_GOLD);

        // Balance
        g.m_280488_(f_96547_, "Balance: " + formatEMD(f_97732_.getBalance()), x + PAD, y + 25, COL_WHITE);

        g.m_280509_(x + PAD, y + 35, x + W - PAD, y + 36, COL_BORDER);
        g.m_280488_(f_96547_, "Recent Transactions", x + PAD, y + 40, COL_GOLD);

        List<Transaction> txs = f_97732_.getTransactions();
        // Only the last ten entries are shown: with 25 transactions, startIdx is 15 and rows 0 to
        // 9 fall at +53 to +170.
        int startIdx = Math.max(0, txs.size() - 10);
        for (int i = startIdx; i < txs.size(); i++) {
            Transaction tx = txs.get(i);
            int row = i - startIdx;
            int ry = y + 53 + row * 13;
            // A zero amount counts as a gain and renders as "+0 EMD" in green.
            boolean gain = tx.getAmount() >= 0;
            String amt = (gain ? "+" : "") + tx.getAmount() + " EMD";
            int amtColor = gain ? COL_GREEN : COL_RED;
            int amtX = x + W - PAD - f_96547_.m_92895_(amt);
            // The amount is right-aligned first, and the description is given whatever width
            // remains minus an 8-pixel gap.
            int maxDescWidth = amtX - (x + PAD) - 8;
            String desc = tx.getDescription();
            while (f_96547_.m_92895_(desc) > maxDescWidth && desc.length() > 4) desc = desc.substring(0, desc.length() - 1);
            // If anything was trimmed, the last two remaining characters become "..", so "Sold
            // diamo" turns into "Sold dia..".
            if (!desc.equals(tx.getDescription())) desc = desc.substring(0, desc.length() - 2) + "..";
            g.m_280056_(f_96547_, desc, x + PAD, ry, COL_WHITE, false);
            g.m_280056_(f_96547_, amt, amtX, ry, amtColor, false);
        }

        // Transfer section
        g.m_280509_(x + PAD, y + TRANSFER_SEP_Y, x + W - PAD, y + TRANSFER_SEP_Y + 1, COL_BORDER);
        g.m_280488_(f_96547_, "Transfer EMD", x + PAD, y + TRANSFER_LABEL_Y, COL_GOLD);

        // Pending items section — only if there are pending items
        List<ItemStack> pending = f_97732_.getPendingItems();
        if (!pending.isEmpty()) {
            g.m_280509_(x + PAD, y + PENDING_SEP_Y, x + W - PAD, y + PENDING_SEP_Y + 1, COL_BORDER);
            // The count in the label is the full list size, even though at most two rows are drawn
            // below it.
            g.m_280488_(f_96547_, "Pending Items (" + pending.size() + ")", x + PAD, y + PENDING_LABEL_Y, COL_GOLD);

            for (int i = 0; i < Math.min(pending.size(), 2); i++) {
                ItemStack stack = pending.get(i);
                int ry = y + PENDING_ITEMS_Y + i * 16;
                g.m_280480_(stack, x + PAD, ry);
                String name = stack.m_41786_().getString() + " x" + stack.m_41613_();
                g.m_280056_(f_96547_, name, x + PAD + 20, ry + 4, COL_WHITE, false);
            }
        }
    }

    /**
     * The empty body means the superclass version does not run; all text comes from m_7286_ and
     * the popup.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {}

    private String formatEMD(long amount) {
        // The value is shown with one decimal: 2,340,000 becomes "2.3M EMD" and 999,999 becomes
        // "1000.0K EMD". Negative balances skip both branches, and String.format applies the
        // default locale's decimal separator.
        if (amount >= 1_000_000) return String.format("%.1fM", amount / 1_000_000.0) + " EMD";
        if (amount >= 1_000)     return String.format("%.1fK", amount / 1_000.0)     + " EMD";
        return amount + " EMD";
    }
}
