/*
 * Client-side loan screen: applying for a loan, repaying active or overdue loans, and taking back
 * returned collateral, with a popup for choosing pledged inventory items. Clicks and button
 * presses change local fields such as loanAmount, termDays, rateFixed, hasCollateral and the
 * pledged map. Each change calls recalcPreview, which reads balance, loans and rates from f_97732_
 * and caches the rate, limit and repayment shown by the draw methods. Submitting, repaying and
 * withdrawing send packets on ModNetwork.CHANNEL and change nothing locally. Each draw method and
 * its click handler compute the same button coordinates separately, and while popupOpen is true
 * the popup takes every click.
 */
package com.telretro.screen;

import com.telretro.data.LoanApplication;
import com.telretro.data.LoanData;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.menu.TreasuryMenu;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.RepayLoanPacket;
import com.telretro.network.packet.SubmitLoanPacket;
import com.telretro.network.packet.WithdrawCollateralPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Treasury GUI — three tabs:
 *
 * Tab 0 — Apply for Loan
 *   • +/- loan amount (limit depends on whether collateral is on)
 *   • Select term (3/7/14 days)
 *   • Fixed / Variable rate (variable only for low-risk)
 *   • Toggle collateral on/off
 *   • When collateral ON, "Select Items" button opens an inventory-picker popup
 *   • Approval likelihood indicator
 *
 * Tab 1 — My Loans
 *   • Active, pending, overdue loans with repayment buttons
 *
 * Tab 2 — Collect Collateral
 *   • Items pledged but not yet returned (repaid or denied loans)
 *   • Click "Take" to retrieve them to inventory
 *
 * The collateral picker popup shows the player's entire inventory + hotbar,
 * dims items that are not market-registered, shows a quantity counter for
 * each pledged item, and lists up to four pledged items below the grid.
 */
public class TreasuryScreen extends AbstractContainerScreen<TreasuryMenu> {

    // ── Layout constants ──────────────────────────────────────────────────
    private static final int W = 420, H = 280, PAD = 8;

    // ── Colour palette ────────────────────────────────────────────────────
    private static final int COL_BG     = 0xFF1A1A2E;
    /**
     * Colours are ARGB ints. The FF alpha byte makes them opaque, while literals used elsewhere
     * such as 0x33FFFFFF or 0xCC000000 are translucent overlays.
     */
    private static final int COL_PANEL  = 0xFF16213E;
    private static final int COL_BORDER = 0xFF0F3460;
    private static final int COL_GOLD   = 0xFFFFD700;
    private static final int COL_WHITE  = 0xFFFFFFFF;
    private static final int COL_GREEN  = 0xFF44FF88;
    private static final int COL_RED    = 0xFFFF5555;
    private static final int COL_GRAY   = 0xFF888888;
    private static final int COL_LGRAY  = 0xFFAAAAAA;
    private static final int COL_TEAL   = 0xFF44DDCC;
    private static final int COL_AMBER  = 0xFFFFAA00;

    // ── Button geometry ───────────────────────────────────────────────────
    private static final int BTN_H = 13, BTN_W = 52;

    // ── Collateral popup geometry ─────────────────────────────────────────
    private static final int COLL_POPUP_W   = 310;
    private static final int COLL_POPUP_H   = 274;
    /**
     * All COLL_* Y values are offsets added to the popup's top edge py, not screen coordinates.
     * Drawing and click handling must both use these constants for the rows to line up with their
     * hit areas.
     */
    private static final int COLL_GRID_Y    = 28;   // inventory slots start here
    private static final int COLL_HDR_DIVIDER_Y = 108; // divider between grid and pledged list
    private static final int COLL_HDR_LABEL_Y   = 112; // "Pledged items:" label
    private static final int COLL_COL_HDR_Y     = 122; // column headers row
    private static final int COLL_ROWS_Y        = 134; // first pledged row
    private static final int COLL_ROW_H         = 18;
    private static final int COLL_SUMMARY_DIV_Y = 210; // bottom-zone divider
    private static final int COLL_SUMMARY_Y     = 215; // summary text
    private static final int COLL_DONE_Y        = 253; // Done button

    // ── State ─────────────────────────────────────────────────────────────
    private int     currentTab       = 0;
    /**
     * Zero here means "no amount chosen yet". recalcPreview replaces it with a default of up to
     * 500, and m_7856_ sets it back to zero so each opening starts from that default.
     */
    private long    loanAmount       = 0;
    private int     termDays         = 7;
    private boolean rateFixed        = true;
    private boolean hasCollateral    = false;

    // Collateral popup state
    private boolean popupOpen        = false;
    /** itemId → quantity pledged, in pledge order */
    private final Map<String, Integer> pledged = new LinkedHashMap<>();
    /** How many inventory rows scrolled off-screen (0 = top visible) */
    private int     invScrollOffset  = 0;

    /**
     * Set when Apply is pressed with collateral on but nothing pledged. Cleared when the popup
     * opens or a loan is sent, and only drawn on the Apply tab.
     */
    private boolean collateralWarning = false;

    // Cached preview values
    private long   previewTotalRepayment = 0;
    /**
     * Recomputed only by recalcPreview, so any change to amount, term, rate type, collateral or
     * pledges must be followed by a call to it or the Apply tab shows stale figures.
     */
    private double previewDailyRate      = 0.0;
    private long   previewMaxAmount      = 0;

    /**
     * The two fields set below get the same values as W and H (420 and 280), so the superclass and
     * this screen's own layout use the same panel size.
     */
    public TreasuryScreen(TreasuryMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 420;
        this.f_97727_ = 280;
    }

    /**
     * Calls the superclass first, then resets the amount to zero and recalculates, so
     * recalcPreview picks a fresh default amount against the current limits.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        loanAmount = 0;
        recalcPreview();
    }

    /**
     * Public entry point that only reruns recalcPreview. It lets cached preview values be
     * refreshed after f_97732_'s data changes without any user input.
     */
    public void refreshView() { recalcPreview(); }

    // ── Preview calculations ──────────────────────────────────────────────

    private void recalcPreview() {
        // The risk score here is an approximation for the preview. The amount is floored at 100 so
        // a not-yet-chosen zero amount still gives a meaningful score, and only ACTIVE, PENDING
        // and OVERDUE loans count as open loans.
        double econRate  = f_97732_.getCurrentEconRate();
        double collBonus = hasCollateral ? calcClientCollateralBonus() : 0.0;
        double riskApprox = LoanData.calcRiskScore(
                Math.max(loanAmount, 100), f_97732_.getPlayerBalance(),
                (int) f_97732_.getLoans().stream()
                        .filter(l -> l.getStatus() == LoanApplication.Status.ACTIVE
                                  || l.getStatus() == LoanApplication.Status.PENDING
                                  || l.getStatus() == LoanApplication.Status.OVERDUE)
                        .count(),
                collBonus, econRate, 0);

        // The rate is computed before the zero-amount default below is applied. On the first call
        // after m_7856_ it therefore reflects the 100 floor, while the total repayment uses the
        // defaulted amount.
        previewDailyRate      = LoanData.calcOfferedRate(riskApprox, econRate);
        // The limit depends on the collateral toggle. adjustAmount clamps against this cached
        // value, so it must be refreshed here before any clamping.
        previewMaxAmount      = hasCollateral
                ? f_97732_.getMaxLoanWithCollateral()
                : f_97732_.getMaxLoanNoCollateral();
        // Default only when nothing is chosen: with a limit of 2000 the amount becomes 500, and
        // with a limit of 300 it becomes 300. If the limit is 0 the amount stays 0 and this runs
        // again on the next recalculation.
        if (loanAmount == 0) loanAmount = Math.min(500, previewMaxAmount);
        previewTotalRepayment = LoanData.projectedTotalRepayment(loanAmount, previewDailyRate, termDays);
    }

    /**
     * Bonus from pledged items relative to the current amount. It returns 0 with nothing pledged,
     * and the amount is floored at 1 so a zero amount never reaches calcCollateralBonus as a
     * divisor-like argument.
     */
    private double calcClientCollateralBonus() {
        if (pledged.isEmpty()) return 0.0;
        return LoanData.calcCollateralBonus(calcClientCollateralValue(), Math.max(loanAmount, 1));
    }

    /**
     * Sums unit price times pledged quantity for every pledged entry. For example, 10 items at 13
     * plus 2 items at 50 gives 230. Items missing from the registry contribute 0.
     */
    private long calcClientCollateralValue() {
        long total = 0;
        for (Map.Entry<String, Integer> e : pledged.entrySet())
            total += getClientItemPrice(e.getKey()) * e.getValue();
        return total;
    }

    /** Look up the base price from the client-side market registry (at least 1, or 0 if unknown). */
    private long getClientItemPrice(String itemId) {
        // Uses the registry's base price, rounded to the nearest whole value.
        Optional<MarketItem> opt = MarketRegistry.getById(itemId);
        // Known items never price below 1: a base price of 0.4 rounds to 0 and is lifted to 1,
        // while 12.6 becomes 13. An unknown id gives 0.
        return opt.isEmpty() ? 0 : Math.max(1, Math.round(opt.get().getBasePrice()));
    }

    // ── Interaction ───────────────────────────────────────────────────────

    private void adjustAmount(long delta) {
        // Clamps the new amount into [100, previewMaxAmount]. With a max of 2000, 1800 + 500
        // becomes 2000 and 300 - 1000 becomes 100. Since the lower bound is applied last, 100 wins
        // when the max is below 100.
        loanAmount = Math.max(100, Math.min(previewMaxAmount, loanAmount + delta));
        recalcPreview();
    }

    /**
     * Only 3, 7 and 14 are passed by the term buttons.
     */
    private void setTerm(int days) { termDays = days; recalcPreview(); }

    private void toggleCollateral() {
        // Turning collateral off drops every pledge, so re-enabling it starts with an empty pledge
        // map.
        hasCollateral = !hasCollateral;
        if (!hasCollateral) pledged.clear();
        // The order matters: recalcPreview first switches previewMaxAmount to the new mode's
        // limit, then adjustAmount(0) clamps the amount into it. For example, 4000 chosen with
        // collateral on becomes 2000 when switched off under a 2000 no-collateral limit.
        recalcPreview();
        adjustAmount(0);
    }

    // ── Inventory helpers ─────────────────────────────────────────────────

    /**
     * Returns an ordered list of all player inventory slots (main 27 + hotbar 9)
     * that the collateral popup will display.
     */
    private List<ItemStack> getPlayerInvSlots() {
        // The local player can be absent, in which case the popup grid is empty and clicks find no
        // slots.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return List.of();
        // The order is the main inventory indices 9 to 35, then hotbar indices 0 to 8. List
        // positions 0 to 26 therefore fill three grid rows and positions 27 to 35 the fourth,
        // which is why the popup draws its divider at list index 27.
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 9;  i <= 35; i++) slots.add(player.m_150109_().m_8020_(i)); // main
        for (int i = 0;  i <= 8;  i++) slots.add(player.m_150109_().m_8020_(i)); // hotbar
        return slots;
    }

    /** Count how many items with this ID are across all player inventory slots. */
    private int countInInventory(String itemId) {
        // Returns 0 when there is no player, when the id does not resolve to a registered item, or
        // when none are held. A 0 result blocks a new pledge in togglePledge.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0;
        // The string id is turned back into the registered Item so stacks can be compared by
        // identity with ==.
        net.minecraft.world.item.Item reg =
                ForgeRegistries.ITEMS
                        .getValue(new ResourceLocation(itemId));
        if (reg == null) return 0;
        int total = 0;
        // Scans every index up to the inventory's reported size, not just the 36 slots the popup
        // shows, and adds stack counts. Two stacks of 64 and 10 give 74.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() == reg) total += s.m_41613_();
        }
        return total;
    }

    /**
     * Clicking an already pledged item unpledges it entirely. Clicking a new item pledges
     * everything currently held, for example all 74. Nothing is added when none are held.
     */
    private void togglePledge(String itemId) {
        if (pledged.containsKey(itemId)) {
            pledged.remove(itemId);
        } else {
            int available = countInInventory(itemId);
            if (available > 0) pledged.put(itemId, available);
        }
        recalcPreview();
    }

    /**
     * Ignores items that are not pledged.
     */
    private void adjustPledgeQty(String itemId, int delta) {
        if (!pledged.containsKey(itemId)) return;
        // The inventory is recounted on every click, so the upper bound follows what the player
        // holds now rather than what they held when pledging.
        int max = countInInventory(itemId);
        int cur = pledged.get(itemId);
        // Keeps the quantity within [1, held count], with the floor applied last. For example, 5
        // held and 5 pledged plus 1 stays 5, and 1 minus 1 stays 1. If the player now holds 0, the
        // result is still 1.
        pledged.put(itemId, Math.max(1, Math.min(max, cur + delta)));
        recalcPreview();
    }

    // Convenience getters for collateral view (used by packet sender)
    private List<String>   getPledgedItemIds() { return new ArrayList<>(pledged.keySet()); }
    /**
     * Both lists are built from the same LinkedHashMap, so index i of the id list matches index i
     * of the quantity list, in pledge order.
     */
    private List<Integer>  getPledgedQtys()    { return new ArrayList<>(pledged.values()); }

    /**
     * Maps the risk score to a label: below 0.35 it is likely (0.2), below 0.65 moderate (0.5),
     * and from 0.65 up unlikely. The section-sign prefix sets the text colour inside the string.
     */
    private static String approvalLikelihoodLabel(double risk) {
        if (risk < 0.35) return "§aLikely";
        if (risk < 0.65) return "§eModerate";
        return "§cUnlikely";
    }
    /**
     * Uses the same thresholds as approvalLikelihoodLabel, so the drawing colour always agrees
     * with the label's inline colour.
     */
    private static int approvalLikelihoodColour(double risk) {
        if (risk < 0.35) return COL_GREEN;
        if (risk < 0.65) return COL_AMBER;
        return COL_RED;
    }

    /**
     * Sends the current form to the server. It blocks only the case of collateral switched on with
     * no items pledged.
     */
    private void submitLoan() {
        // Returns before sending so the warning stays visible until the user opens the picker or
        // submits successfully.
        if (hasCollateral && pledged.isEmpty()) { collateralWarning = true; return; }
        collateralWarning = false;
        // The rate type is sent as the string FIXED or VARIABLE. With collateral off, empty lists
        // are sent even if pledges somehow remain.
        ModNetwork.CHANNEL.sendToServer(
                new SubmitLoanPacket(
                        loanAmount,
                        rateFixed ? "FIXED" : "VARIABLE",
                        termDays,
                        hasCollateral ? getPledgedItemIds() : new ArrayList<>(),
                        hasCollateral ? getPledgedQtys()    : new ArrayList<>()));
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static boolean hit(double mx, double my, int bx, int by, int bw, int bh) {
        // Hit test with a 2-pixel margin on every side. For bx=10 and bw=38 it accepts x from 8 up
        // to but not including 50. The Apply tab's 4-pixel gaps mean neighbouring amount buttons
        // meet exactly without overlapping.
        return mx >= bx - 2 && mx < bx + bw + 2 && my >= by - 2 && my < by + bh + 2;
    }
    private static boolean inBounds(double mx, double my, int bx, int by, int bw, int bh) {
        // Exact rectangle test with no margin, used for the popup's small slots and row buttons,
        // where a margin would let neighbours overlap.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    // Collateral popup screen-space layout
    private int[] collPopupLayout() {
        // The popup is centred on the main panel: left + 210 - 155 puts its left edge 55 pixels in
        // from the panel's left edge.
        int px = f_97735_ + W / 2 - COLL_POPUP_W / 2;   // centre on main panel
        // Three pixels below the panel top. With a height of 274 the popup stays inside the
        // 280-pixel panel.
        int py = f_97736_ + 3;
        // Returns [left, top, width, height, centre x]. Index 4 is the main panel's centre, which
        // is also the popup's centre because the popup is centred there.
        return new int[]{ px, py, COLL_POPUP_W, COLL_POPUP_H, f_97735_ + 210 };
    }

    // ── Input ─────────────────────────────────────────────────────────────

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the popup is open, keyCode 256 closes only the popup and is consumed. With the
        // popup closed the key goes to the superclass unchanged.
        if (keyCode == 256 && popupOpen) { popupOpen = false; return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Every click returns true, so clicks are consumed even when they land on no button. The popup
     * check comes first so clicks never reach the tabs underneath it.
     */
    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Popup intercepts all clicks when open
        if (popupOpen) { handleCollateralPopupClick(mx, my); return true; }

        // cx duplicates the centre x computed in m_7286_. The per-tab handlers receive it so their
        // button positions match the drawing code.
        int x = f_97735_, y = f_97736_;
        int cx = f_97735_ + 210; // centre of main panel

        // Tab clicks — three tabs
        if (hit(mx, my, x + PAD,          y + 22, 76,  BTN_H)) { currentTab = 0; return true; }
        // Tab rectangles must match the drawTab calls in m_7286_: widths 76, 76 and 108 at offsets
        // 0, 80 and 160 from PAD.
        if (hit(mx, my, x + PAD + 80,     y + 22, 76,  BTN_H)) { currentTab = 1; return true; }
        if (hit(mx, my, x + PAD + 160,    y + 22, 108, BTN_H)) { currentTab = 2; return true; }

        // Clicks go only to the visible tab's handler, because buttons on other tabs share screen
        // positions.
        if (currentTab == 0) handleApplyClick(mx, my, x, y, cx);
        else if (currentTab == 1) handleLoansClick(mx, my, x, y, cx);
        else                      handleCollectClick(mx, my, x, y, cx);

        // Reached even when no button handled the click.
        return true;
    }

    /**
     * Checks each control in a fixed order and stops at the first hit, so each click performs one
     * action. Every coordinate here mirrors drawApplyTab.
     */
    private void handleApplyClick(double mx, double my, int x, int y, int cx) {
        // Amount adjust buttons (8 buttons centred around cx)
        int amtY = y + 82;
        // Must stay in the same order as the labels in drawApplyTab: button i applies deltas[i].
        long[] deltas = {-1000, -500, -300, -100, 100, 300, 500, 1000};
        int bw = 38, gap = 4;
        // 8 buttons of width 38 with 7 gaps of 4 make 332 pixels, so startX is cx - 166 and button
        // i starts at startX + 42*i.
        int totalW = 8 * bw + 7 * gap;
        int startX = cx - totalW / 2;
        for (int i = 0; i < 8; i++) {
            if (hit(mx, my, startX + i * (bw + gap), amtY, bw, BTN_H)) { adjustAmount(deltas[i]); return; }
        }

        // Term buttons
        int termY = y + 118;
        // Three 70-wide buttons with two 8-pixel gaps make 226 pixels, so tx is cx - 113 and the
        // steps are 78 pixels.
        int tbw = 70, tx = cx - (3 * tbw + 16) / 2;
        int[] terms = {3, 7, 14};
        for (int i = 0; i < 3; i++) {
            if (hit(mx, my, tx + i * (tbw + 8), termY, tbw, BTN_H)) { setTerm(terms[i]); return; }
        }

        // Fixed/Variable toggle
        if (hit(mx, my, cx - 60, y + 145, 56, BTN_H)) { rateFixed = true; recalcPreview(); return; }
        // A variable-rate click when isVariableAvailable is false is not handled. It falls through
        // to the later checks, which sit at other positions.
        if (hit(mx, my, cx +  6, y + 145, 56, BTN_H) && f_97732_.isVariableAvailable()) { rateFixed = false; recalcPreview(); return; }

        // Toggle collateral on/off
        if (hit(mx, my, cx - 56, y + 174, 80, BTN_H)) { toggleCollateral(); return; }

        // Open collateral popup (secondary button, inline to the right)
        if (hasCollateral && hit(mx, my, cx + 28, y + 174, 76, BTN_H)) {
            // Opening the picker resets the scroll offset and hides the "select an item" warning.
            popupOpen         = true;
            invScrollOffset   = 0;
            collateralWarning = false;
            return;
        }

        // Submit loan — button near bottom
        if (hit(mx, my, cx - BTN_W / 2, y + H - 26, BTN_W, BTN_H)) { submitLoan(); }
    }

    /**
     * Uses the same filtered list, the same 4-row cap and the same 54-pixel row pitch as
     * drawLoansTab, so row i's buttons here are the ones drawn for loans.get(i).
     */
    private void handleLoansClick(double mx, double my, int x, int y, int cx) {
        List<LoanApplication> loans = getDisplayableLoans();
        // Must match the row layout in drawLoansTab
        int startY = y + 46;
        for (int i = 0; i < Math.min(loans.size(), 4); i++) {
            LoanApplication loan = loans.get(i);
            int ry = startY + i * 54;
            // Pay Full is accepted only for ACTIVE or OVERDUE loans, matching the rows where the
            // buttons are drawn. It sends the outstanding balance as known on this side at click
            // time.
            if (hit(mx, my, cx + 60, ry + 14, 60, BTN_H)
                    && (loan.getStatus() == LoanApplication.Status.ACTIVE
                     || loan.getStatus() == LoanApplication.Status.OVERDUE)) {
                ModNetwork.CHANNEL.sendToServer(
                        new RepayLoanPacket(loan.getLoanId().toString(), loan.getOutstandingBalance()));
                return;
            }
            // The second button always asks to repay a fixed 100, whatever the balance is.
            if (hit(mx, my, cx + 60, ry + 28, 60, BTN_H)
                    && (loan.getStatus() == LoanApplication.Status.ACTIVE
                     || loan.getStatus() == LoanApplication.Status.OVERDUE)) {
                ModNetwork.CHANNEL.sendToServer(new RepayLoanPacket(loan.getLoanId().toString(), 100));
                return;
            }
        }
    }

    /**
     * Row i sends index i into the list from getPendingCollateral. Only the first 8 rows are
     * clickable, matching drawCollectTab.
     */
    private void handleCollectClick(double mx, double my, int x, int y, int cx) {
        List<ItemStack> collateral = f_97732_.getPendingCollateral();
        // Must match the row layout in drawCollectTab
        int startY = y + 62;
        for (int i = 0; i < Math.min(collateral.size(), 8); i++) {
            int ry = startY + i * 22;
            if (hit(mx, my, x + W - PAD - 44, ry + 4, 40, BTN_H)) {
                ModNetwork.CHANNEL.sendToServer(new WithdrawCollateralPacket(i));
                return;
            }
        }
    }

    /**
     * Handles clicks inside the popup. The order is Close, Done, inventory slots, then pledged-row
     * buttons. Clicks elsewhere do nothing, but m_6375_ still consumes them.
     */
    private void handleCollateralPopupClick(double mx, double my) {
        int[] cp = collPopupLayout();
        // Takes the popup's left, top, width and centre from collPopupLayout, the same source
        // drawCollateralPopup uses, so clicks line up with the drawing.
        int px = cp[0], py = cp[1], pw = cp[2], ccx = cp[4];

        // Close button (top-right corner)
        if (hit(mx, my, px + pw - 58, py + 6, 50, BTN_H)) { popupOpen = false; return; }

        // Done button
        if (hit(mx, my, ccx - 26, py + COLL_DONE_Y, 52, BTN_H)) { popupOpen = false; return; }

        // Inventory slot click — pledge an item
        List<ItemStack> slots = getPlayerInvSlots();
        int slotSize = 18;
        // The 9-column grid of 18-pixel slots is 162 wide, centred in the 310-wide popup: it
        // starts 74 pixels in from px.
        int gridX = px + (pw - 9 * slotSize) / 2;
        int gridY = py + COLL_GRID_Y;

        for (int i = 0; i < slots.size(); i++) {
            int col = i % 9;
            int row = i / 9;
            int slotX = gridX + col * slotSize;
            int slotY = gridY + row * slotSize;
            // The hit area is 17 square, leaving a 1-pixel seam between slots, the same size as
            // the drawn slot backgrounds.
            if (inBounds(mx, my, slotX, slotY, slotSize - 1, slotSize - 1)) {
                ItemStack stack = slots.get(i);
                // Empty slots, unregistered ids and items missing from MarketRegistry are ignored.
                // Only market items can be pledged, which is why dimmed slots do nothing.
                if (!stack.m_41619_()) {
                    ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (rl != null) {
                        String itemId = rl.toString();
                        if (!MarketRegistry.getById(itemId).isEmpty()) {
                            // Pledging works by item id, not by slot. Clicking any stack of a
                            // pledged item unpledges every unit of it.
                            togglePledge(itemId);
                            return;
                        }
                    }
                }
            }
        }

        // +/- quantity buttons for pledged items
        List<Map.Entry<String, Integer>> pledgedList = new ArrayList<>(pledged.entrySet());
        for (int i = 0; i < Math.min(pledgedList.size(), 4); i++) {
            String itemId = pledgedList.get(i).getKey();
            // Row i sits at py + 134 + 18*i, so row 3 is at py + 188, above the summary divider at
            // py + 210.
            int ry = py + COLL_ROWS_Y + i * COLL_ROW_H;
            int minX  = px + 220;   // - button
            int plusX = px + 270;   // + button
            int delX  = px + 292;   // x remove button
            if (inBounds(mx, my, minX,  ry + 1, 18, 12)) { adjustPledgeQty(itemId, -1); return; }
            if (inBounds(mx, my, plusX, ry + 1, 18, 12)) { adjustPledgeQty(itemId,  1); return; }
            // Remove drops the item regardless of quantity, then recalculates so the preview no
            // longer counts it.
            if (inBounds(mx, my, delX,  ry + 1, 14, 12)) {
                pledged.remove(itemId); recalcPreview(); return;
            }
        }
    }

    // ── Render ────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Order of drawing: m_280273_, then the superclass render, then the popup if open, then
        // m_280072_. Drawing the popup after the superclass keeps it above the panel.
        this.m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        // Popup draws AFTER main panel so it always renders on top
        if (popupOpen) {
            // Covers the main panel area with translucent black before drawing the popup on top.
            g.m_280509_(f_97735_, f_97736_, f_97735_ + W, f_97736_ + H, 0xCC000000);
            drawCollateralPopup(g, mx, my);
        }
        this.m_280072_(g, mx, my);
    }

    /**
     * Draws the panel frame, header, balance, tabs and the active tab's body.
     */
    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        // cx is the panel's horizontal centre, 210 being half of W.
        int x = f_97735_, y = f_97736_;
        int cx = f_97735_ + 210;

        g.m_280509_(x, y, x + W, y + H, COL_BG);
        g.m_280509_(x,         y,         x + W, y + 1, COL_BORDER);
        g.m_280509_(x,         y + H - 1, x + W, y + H, COL_BORDER);
        g.m_280509_(x,         y,         x + 1, y + H, COL_BORDER);
        g.m_280509_(x + W - 1, y,         x + W, y + H, COL_BORDER);

        // While the popup is open only the frame is drawn; the popup covers the rest
        if (popupOpen) return;

        g.m_280509_(x, y, x + W, y + 20, COL_PANEL);
        g.m_280488_(this.f_96547_, "TREASURY", x + PAD, y + 6, COL_GOLD);
        String bal = "$" + f_97732_.getPlayerBalance();
        // The balance is right-aligned by subtracting its measured text width from the right edge
        // inside PAD.
        g.m_280488_(this.f_96547_, bal, x + W - PAD - this.f_96547_.m_92895_(bal), y + 6, COL_WHITE);

        // Read each frame so the Collect tab label and its amber accent follow the current count.
        // For example, 3 pending items give "Collect (3)".
        int pendingCount = f_97732_.getPendingCollateral().size();

        // 3 tabs
        String collectLabel = pendingCount > 0 ? "Collect (" + pendingCount + ")" : "Collect Collateral";
        drawTab(g, x + PAD,          y + 22, 76,  BTN_H, "Apply for Loan", currentTab == 0, mx, my, COL_WHITE);
        drawTab(g, x + PAD + 80,     y + 22, 76,  BTN_H, "My Loans",       currentTab == 1, mx, my, COL_WHITE);
        drawTab(g, x + PAD + 160,    y + 22, 108, BTN_H, collectLabel,     currentTab == 2, mx, my,
                pendingCount > 0 ? COL_AMBER : COL_WHITE);

        // Divider between the tab strip and the tab body.
        g.m_280509_(x, y + 36, x + W, y + 37, COL_BORDER);

        // Same tab dispatch as m_6375_, so the drawn body and the click handler always refer to
        // the same tab.
        if      (currentTab == 0) drawApplyTab(g, x, y, cx, mx, my);
        else if (currentTab == 1) drawLoansTab(g, x, y, cx, mx, my);
        else                      drawCollectTab(g, x, y, cx, mx, my);
    }

    /**
     * Overridden with an empty body, so the superclass version of this hook draws nothing on this
     * screen.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {}

    // ── Tab: Apply for Loan ───────────────────────────────────────────────

    private void drawApplyTab(GuiGraphics g, int x, int y, int cx, int mx, int my) {
        // ── Amount ────────────────────────────────────────────────────────
        g.m_280137_(this.f_96547_, "Loan Amount", cx, y + 42, COL_TEAL);
        // Shows the chosen amount. It is never zero once recalcPreview has run with a positive
        // limit.
        g.m_280137_(this.f_96547_, "$" + loanAmount, cx, y + 54, COL_GOLD);

        // Max limits
        g.m_280488_(this.f_96547_, "Max (no collateral): $" + f_97732_.getMaxLoanNoCollateral(),
                x + PAD, y + 68, COL_GRAY);
        // Both limits are always shown, whichever one the toggle currently applies.
        g.m_280488_(this.f_96547_, "Max (with collateral): $" + f_97732_.getMaxLoanWithCollateral(),
                cx + 4, y + 68, COL_GRAY);

        // Amount delta buttons
        long[] deltas = {-1000, -500, -300, -100, 100, 300, 500, 1000};
        // Labels must stay aligned index-for-index with deltas. The label colour is green for
        // positive deltas and red for negative ones.
        String[] dLbls = {"-1k", "-500", "-300", "-100", "+100", "+300", "+500", "+1k"};
        int bw = 38, gap = 4;
        int totalW = 8 * bw + 7 * gap;
        int startX = cx - totalW / 2, amtY = y + 82;
        for (int i = 0; i < 8; i++) {
            int bx = startX + i * (bw + gap);
            boolean h = hit(mx, my, bx, amtY, bw, BTN_H);
            // Each button is hit-tested with the same geometry as handleApplyClick to pick its
            // hover shade.
            g.m_280509_(bx, amtY, bx + bw, amtY + BTN_H, h ? 0xFF444444 : 0xFF2A2A2A);
            g.m_280137_(this.f_96547_, dLbls[i], bx + bw / 2, amtY + 3,
                    deltas[i] > 0 ? COL_GREEN : COL_RED);
        }

        // ── Term ──────────────────────────────────────────────────────────
        g.m_280137_(this.f_96547_, "Term", cx, y + 108, COL_TEAL);
        int[] terms = {3, 7, 14};
        String[] tLbl = {"3 days", "7 days", "14 days"};
        // Same term layout as handleApplyClick: 70-wide buttons 78 pixels apart, starting at cx -
        // 113.
        int tbw = 70, termY = y + 118, tx = cx - (3 * tbw + 16) / 2;
        for (int i = 0; i < 3; i++) {
            int bx = tx + i * (tbw + 8);
            boolean sel = (termDays == terms[i]);
            boolean h   = hit(mx, my, bx, termY, tbw, BTN_H);
            // The selected term gets a green fill and a teal top stripe, which takes precedence
            // over the hover shade.
            g.m_280509_(bx, termY, bx + tbw, termY + BTN_H,
                    sel ? 0xFF1A5A3A : h ? 0xFF333333 : 0xFF222222);
            if (sel) g.m_280509_(bx, termY, bx + tbw, termY + 1, COL_TEAL);
            g.m_280137_(this.f_96547_, tLbl[i], bx + tbw / 2, termY + 3, sel ? COL_WHITE : COL_LGRAY);
        }

        // ── Rate type ─────────────────────────────────────────────────────
        g.m_280137_(this.f_96547_, "Rate Type", cx, y + 134, COL_TEAL);
        int rateY = y + 145;
        boolean hF = hit(mx, my, cx - 60, rateY, 56, BTN_H);
        boolean hV = hit(mx, my, cx +  6, rateY, 56, BTN_H);
        // When variable is unavailable the Variable button is drawn in a darker fill with a hint,
        // and a click on it is ignored by handleApplyClick.
        boolean varOk = f_97732_.isVariableAvailable();
        g.m_280509_(cx - 60, rateY, cx -  4, rateY + BTN_H,
                rateFixed    ? 0xFF1A5A3A : hF ? 0xFF333333 : 0xFF222222);
        g.m_280137_(this.f_96547_, "Fixed",    cx - 32, rateY + 3, rateFixed ? COL_GREEN : COL_LGRAY);
        // If variable is already selected it stays shown as selected even after it becomes
        // unavailable, because the selected check comes first.
        g.m_280509_(cx +  6, rateY, cx + 62, rateY + BTN_H,
                !rateFixed   ? 0xFF1A5A3A : varOk ? (hV ? 0xFF333333 : 0xFF222222) : 0xFF1A1A1A);
        g.m_280137_(this.f_96547_, "Variable", cx + 34, rateY + 3, !rateFixed ? COL_GREEN : varOk ? COL_LGRAY : 0xFF444444);
        if (!varOk) g.m_280137_(this.f_96547_, "(low risk only)", cx + 34, rateY + BTN_H + 2, 0xFF444444);

        // ── Collateral ────────────────────────────────────────────────────
        int collY   = y + 174;
        boolean hColl = hit(mx, my, cx - 56, collY, 80, BTN_H);
        // The toggle's fill does not change on hover while collateral is ON.
        g.m_280509_(cx - 56, collY, cx + 24, collY + BTN_H,
                hasCollateral ? 0xFF3A3A10 : hColl ? 0xFF333333 : 0xFF222222);
        g.m_280137_(this.f_96547_,
                hasCollateral ? "§aCollateral: ON" : "§7Collateral: OFF",
                cx - 16, collY + 3, COL_WHITE);

        if (hasCollateral) {
            boolean hSel = hit(mx, my, cx + 28, collY, 76, BTN_H);
            g.m_280509_(cx + 28, collY, cx + 104, collY + BTN_H, hSel ? 0xFF1A4A6A : 0xFF0F2E44);
            // Show item count badge on button
            int badge = pledged.size();
            // The badge counts distinct pledged item types, not total units.
            String selLbl = badge > 0 ? "Items (" + badge + ")" : "Select Items";
            g.m_280137_(this.f_96547_, selLbl, cx + 66, collY + 3, badge > 0 ? COL_TEAL : COL_LGRAY);

            // Show up to three pledged items in the area below the collateral row
            if (!pledged.isEmpty()) {
                // Rows are 10 pixels apart, and the loop stops once sy passes collY + 36. Rows are
                // drawn at offsets 16, 26 and 36, then the loop breaks at 46, giving at most three
                // lines in pledge order.
                int sy = collY + 16;
                for (Map.Entry<String, Integer> e : pledged.entrySet()) {
                    Optional<MarketItem> opt = MarketRegistry.getById(e.getKey());
                    String name = opt.map(MarketItem::getDisplayName).orElse(e.getKey());
                    // The line total is unit price times pledged quantity, the same figure
                    // calcClientCollateralValue adds up.
                    long price  = getClientItemPrice(e.getKey());
                    g.m_280056_(this.f_96547_,
                            "§7+ §f" + e.getValue() + "x " + name + " §7= §a$" + (price * e.getValue()),
                            cx - 56, sy, COL_WHITE, false);
                    sy += 10;
                    if (sy > collY + 36) break;
                }
            } else {
                g.m_280056_(this.f_96547_, "§8No items pledged yet", cx - 56, collY + 16, 0xFF555555, false);
            }

            // Drawn at collY + 28, which is also where the third pledged line's area begins. The
            // warning can only show while nothing is pledged, so the two never appear together.
            if (collateralWarning)
                g.m_280137_(this.f_96547_, "§cSelect at least one item to pledge!", cx, collY + 28, COL_RED);
        }

        // ── Preview ───────────────────────────────────────────────────────
        int prevY = y + 218;
        // Faint white rule separating the form from the preview.
        g.m_280509_(x + PAD, prevY, x + W - PAD, prevY + 1, 0x33FFFFFF);
        // The stored rate is a fraction, so 0.0125 is shown as 1.25%.
        g.m_280488_(this.f_96547_,
                "Daily rate: " + String.format("%.2f%%", previewDailyRate * 100),
                x + PAD, prevY + 6, COL_LGRAY);
        g.m_280488_(this.f_96547_,
                "Total repayment: §a$" + previewTotalRepayment,
                x + PAD, prevY + 18, COL_LGRAY);
        // Approval likelihood indicator
        double econRate  = f_97732_.getCurrentEconRate();
        double collBonus = hasCollateral ? calcClientCollateralBonus() : 0.0;
        // Unlike recalcPreview, this uses the raw amount without the 100 floor, and it is
        // recomputed every frame from current loans and pledges.
        double risk      = LoanData.calcRiskScore(loanAmount, f_97732_.getPlayerBalance(),
                (int) f_97732_.getLoans().stream()
                        .filter(l -> l.getStatus() == LoanApplication.Status.ACTIVE
                                  || l.getStatus() == LoanApplication.Status.PENDING
                                  || l.getStatus() == LoanApplication.Status.OVERDUE)
                        .count(),
                collBonus, econRate, 0);
        // Integer division by 20 and then 60 gives the whole minutes shown. For example, 2500
        // becomes 125 and then 2, truncating any remainder.
        long delayMins = LoanData.approvalDelay(risk) / 20L / 60L;
        g.m_280056_(this.f_96547_, "Approval likelihood: " + approvalLikelihoodLabel(risk),
                cx + 4, prevY + 6, approvalLikelihoodColour(risk), false);
        g.m_280488_(this.f_96547_, "Decision in: ~" + delayMins + " min", cx + 4, prevY + 18, COL_LGRAY);

        // Economy rate
        g.m_280488_(this.f_96547_,
                "Economy rate: " + String.format("%.2f%%", econRate * 100) + "/day",
                x + PAD, prevY + 30, COL_GRAY);

        // Submit button
        int submitX = cx - BTN_W / 2;
        int submitY = y + H - 26;
        boolean hSub = hit(mx, my, submitX, submitY, BTN_W, BTN_H);
        g.m_280509_(submitX, submitY, submitX + BTN_W, submitY + BTN_H,
                hSub ? 0xFF1A7A3A : 0xFF0F5228);
        g.m_280137_(this.f_96547_, "Apply", cx, submitY + 3, COL_WHITE);
    }

    // ── Tab: My Loans ─────────────────────────────────────────────────────

    private void drawLoansTab(GuiGraphics g, int x, int y, int cx, int mx, int my) {
        // REPAID and DENIED loans are already filtered out. Only the first four remaining loans
        // get rows, 54 pixels apart with 50-pixel backgrounds.
        List<LoanApplication> loans = getDisplayableLoans();
        // Returning early means no rows or buttons are drawn, so handleLoansClick finds nothing to
        // click either.
        if (loans.isEmpty()) {
            g.m_280137_(this.f_96547_, "No active loans.", cx, y + 140, COL_GRAY);
            return;
        }

        int startY = y + 46;
        for (int i = 0; i < Math.min(loans.size(), 4); i++) {
            LoanApplication loan = loans.get(i);
            int ry = startY + i * 54;

            // Overdue and pending rows get tinted translucent backgrounds, and every other status
            // gets a faint white one.
            int bgCol = switch (loan.getStatus()) {
                case OVERDUE  -> 0x33FF2200;
                case PENDING  -> 0x33FFAA00;
                default       -> 0x11FFFFFF;
            };
            g.m_280509_(x + PAD, ry, x + W - PAD, ry + 50, bgCol);
            g.m_280509_(x + PAD, ry, x + W - PAD, ry + 1, COL_BORDER);

            String statusStr = switch (loan.getStatus()) {
                case ACTIVE   -> "§a✓ ACTIVE";
                case PENDING  -> "§e⏳ PENDING APPROVAL";
                case OVERDUE  -> "§c⚠ OVERDUE";
                case REPAID   -> "§7✓ REPAID";
                default       -> "§7" + loan.getStatus().name();
            };
            g.m_280056_(this.f_96547_, statusStr, x + PAD + 4, ry + 4, COL_WHITE, false);

            String rateStr = loan.getRateType() == LoanApplication.RateType.FIXED ? "Fixed" : "Variable";
            // Loans with any collateral entries are tagged.
            String collTag = loan.getCollateral().isEmpty() ? "" : " §7[§eCollateral§7]";
            g.m_280056_(this.f_96547_,
                    "$" + loan.getPrincipal() + " | " + rateStr + " | " + loan.getTermDays() + "d term" + collTag,
                    x + PAD + 4, ry + 16, COL_LGRAY, false);

            // Pending loans show their risk instead of a balance, a due day and repay buttons.
            if (loan.getStatus() != LoanApplication.Status.PENDING) {
                g.m_280056_(this.f_96547_,
                        "Outstanding: §c$" + loan.getOutstandingBalance(),
                        x + PAD + 4, ry + 28, COL_WHITE, false);
                // Integer division gives the whole day number containing the due tick. A due tick
                // of 2.5 days' worth of ticks shows as day 2.
                long dueDay = loan.getDueTick() / LoanData.TICKS_PER_DAY;
                g.m_280056_(this.f_96547_, "Due: Day " + dueDay, x + PAD + 4, ry + 38, COL_LGRAY, false);

                // Repay buttons are drawn only for ACTIVE or OVERDUE loans, the same condition
                // handleLoansClick checks before sending.
                if (loan.getStatus() == LoanApplication.Status.ACTIVE
                        || loan.getStatus() == LoanApplication.Status.OVERDUE) {
                    boolean hFull = hit(mx, my, cx + 60, ry + 14, 60, BTN_H);
                    boolean h100  = hit(mx, my, cx + 60, ry + 28, 60, BTN_H);
                    g.m_280509_(cx + 60, ry + 14, cx + 120, ry + 14 + BTN_H, hFull ? 0xFF1A7A3A : 0xFF0F5228);
                    g.m_280137_(this.f_96547_, "Pay Full", cx + 90, ry + 17, COL_WHITE);
                    g.m_280509_(cx + 60, ry + 28, cx + 120, ry + 28 + BTN_H, h100 ? 0xFF333355 : 0xFF222233);
                    g.m_280137_(this.f_96547_, "Pay $100", cx + 90, ry + 31, COL_WHITE);
                }
            } else {
                // Pending loans show their risk score
                g.m_280056_(this.f_96547_, "Awaiting approval...", x + PAD + 4, ry + 28, COL_AMBER, false);
                // The stored risk is a fraction shown as a whole percentage, so 0.427 displays as
                // 43%.
                g.m_280056_(this.f_96547_, "Risk: " + String.format("%.0f%%", loan.getRiskScore() * 100),
                        x + PAD + 4, ry + 38, COL_GRAY, false);
            }
        }
    }

    // ── Tab: Collect Collateral ───────────────────────────────────────────

    private void drawCollectTab(GuiGraphics g, int x, int y, int cx, int mx, int my) {
        // Rows here correspond index-for-index to the index handleCollectClick sends in its
        // withdrawal request.
        List<ItemStack> collateral = f_97732_.getPendingCollateral();

        // This rule sits one pixel below the divider m_7286_ draws at y + 36.
        g.m_280509_(x, y + 37, x + W, y + 38, COL_BORDER);
        g.m_280488_(this.f_96547_, "Returned collateral from repaid or denied loans.",
                x + PAD, y + 44, COL_GRAY);
        g.m_280509_(x + PAD, y + 54, x + W - PAD, y + 55, 0x33FFFFFF);

        if (collateral.isEmpty()) {
            g.m_280137_(this.f_96547_, "§7No collateral to collect.", cx, y + 140, COL_GRAY);
            return;
        }

        int startY = y + 62;
        // At most 8 rows, 22 pixels apart. Even rows get a faint background, and any overflow is
        // summarised below the rows.
        for (int i = 0; i < Math.min(collateral.size(), 8); i++) {
            ItemStack stack = collateral.get(i);
            int ry = startY + i * 22;
            if (i % 2 == 0) g.m_280509_(x + PAD, ry, x + W - PAD, ry + 20, 0x11FFFFFF);
            g.m_280480_(stack, x + PAD + 2, ry + 2);
            String name = stack.m_41786_().getString();
            String qty  = "x" + stack.m_41613_();
            g.m_280056_(this.f_96547_, name, x + PAD + 22, ry + 6, COL_WHITE, false);
            // The quantity is placed 4 pixels after the measured width of the name, so it follows
            // names of any length.
            g.m_280056_(this.f_96547_, qty, x + PAD + 22 + this.f_96547_.m_92895_(name) + 4,
                    ry + 6, COL_LGRAY, false);
            int btnX = x + W - PAD - 44;
            boolean hTake = hit(mx, my, btnX, ry + 4, 40, BTN_H);
            g.m_280509_(btnX, ry + 4, btnX + 40, ry + 4 + BTN_H,
                    hTake ? 0xFF1A7A3A : 0xFF0F5228);
            g.m_280137_(this.f_96547_, "Take", btnX + 20, ry + 7, COL_WHITE);
        }
        // With 11 pending items this shows "+ 3 more". The extra items become visible as earlier
        // ones are withdrawn and the list shrinks.
        if (collateral.size() > 8)
            g.m_280137_(this.f_96547_, "§7+ " + (collateral.size() - 8) + " more — collect items to see rest",
                    cx, startY + 8 * 22 + 6, COL_GRAY);
    }

    // ── Collateral picker popup ───────────────────────────────────────────

    private void drawCollateralPopup(GuiGraphics g, int mx, int my) {
        // Uses the same geometry source as handleCollateralPopupClick.
        int[] cp     = collPopupLayout();
        int px = cp[0], py = cp[1], pw = cp[2], ph = cp[3], ccx = cp[4];

        // Background + border
        g.m_280509_(px, py, px + pw, py + ph, COL_PANEL);
        g.m_280509_(px,           py,           px + pw, py + 1,    COL_BORDER);
        g.m_280509_(px,           py + ph - 1,  px + pw, py + ph,   COL_BORDER);
        g.m_280509_(px,           py,           px + 1,  py + ph,   COL_BORDER);
        g.m_280509_(px + pw - 1,  py,           px + pw, py + ph,   COL_BORDER);

        // Header
        g.m_280137_(this.f_96547_, "SELECT COLLATERAL", ccx, py + 6, COL_TEAL);
        // Hint text, not a control. Only the grid, the row buttons, Close and Done react to
        // clicks.
        g.m_280488_(this.f_96547_, "§7Click items to pledge (market-registered only)", px + 6, py + 16, COL_GRAY);

        // Close button
        boolean hX = hit(mx, my, px + pw - 58, py + 6, 50, BTN_H);
        g.m_280509_(px + pw - 58, py + 6, px + pw - 8, py + 6 + BTN_H, hX ? 0xFF7A1A1A : 0xFF521010);
        g.m_280137_(this.f_96547_, "Close", px + pw - 33, py + 9, COL_WHITE);

        // ── Inventory grid (3 rows main + 1 row hotbar, separated) ───────
        List<ItemStack> slots = getPlayerInvSlots();
        int slotSize = 18;
        int gridW    = 9 * slotSize;
        int gridX    = px + (pw - gridW) / 2;
        int gridY    = py + COLL_GRID_Y;

        // Grid position comes from the list index, not the inventory index, because
        // getPlayerInvSlots has already reordered the slots with the main inventory first.
        for (int i = 0; i < slots.size(); i++) {
            int col   = i % 9;
            int row   = i / 9;
            int slotX = gridX + col * slotSize;
            int slotY = gridY + row * slotSize;

            // Thin rule between main inventory and hotbar
            if (i == 27) {
                g.m_280509_(gridX, slotY - 2, gridX + gridW, slotY - 1, 0x44FFFFFF);
            }

            ItemStack stack = slots.get(i);

            // Highlight states
            boolean hov      = inBounds(mx, my, slotX, slotY, slotSize - 1, slotSize - 1);
            // Defaults for empty or unregistered stacks. An empty sid keeps pledgedSlot false.
            boolean isReg    = false;
            String  sid      = "";
            if (!stack.m_41619_()) {
                ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (rl != null) {
                    sid   = rl.toString();
                    isReg = MarketRegistry.getById(sid).isPresent();
                }
            }
            // Every stack of a pledged item id is highlighted, not just the stack that was
            // clicked.
            boolean pledgedSlot = !sid.isEmpty() && pledged.containsKey(sid);

            int slotBg;
            // The pledged highlight wins over hover. Hover brightens only market items, since only
            // they respond to a click.
            if (pledgedSlot)     slotBg = 0x8800DDCC;
            else if (hov && isReg) slotBg = 0x44FFFFFF;
            else                 slotBg = 0x22FFFFFF;
            g.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, slotBg);

            if (!stack.m_41619_()) {
                // Items are drawn inset by one pixel inside the 17-pixel slot background.
                g.m_280480_(stack, slotX + 1, slotY + 1);
                // Market items get their stack decorations; non-market items are dimmed
                if (isReg) {
                    // Only market items get their stack decorations from m_280370_. Other items
                    // are covered with a dark overlay and drawn without them.
                    g.m_280370_(this.f_96547_, stack, slotX + 1, slotY + 1);
                } else {
                    g.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, 0xAA000000);
                }
            }
        }

        // ── Pledged items list header ─────────────────────────────────────
        g.m_280509_(px + 4, py + COLL_HDR_DIVIDER_Y, px + pw - 4, py + COLL_HDR_DIVIDER_Y + 1, 0x44FFFFFF);
        g.m_280056_(this.f_96547_, "Pledged items:", px + 6, py + COLL_HDR_LABEL_Y, COL_TEAL, false);
        g.m_280056_(this.f_96547_, "§7Item",      px + 6,   py + COLL_COL_HDR_Y, COL_GRAY, false);
        g.m_280056_(this.f_96547_, "§7Price/u",   px + 110, py + COLL_COL_HDR_Y, COL_GRAY, false);
        g.m_280056_(this.f_96547_, "§7Total",     px + 162, py + COLL_COL_HDR_Y, COL_GRAY, false);

        // ── Pledged rows (one per distinct item type) ─────────────────────
        List<Map.Entry<String, Integer>> pledgedList = new ArrayList<>(pledged.entrySet());
        long totalValue = 0;
        if (pledgedList.isEmpty()) {
            g.m_280137_(this.f_96547_, "§8Nothing pledged — click an item above",
                    ccx, py + COLL_ROWS_Y + 4, 0xFF555555);
        } else {
            for (int i = 0; i < Math.min(pledgedList.size(), 4); i++) {
                String itemId = pledgedList.get(i).getKey();
                int    qty    = pledgedList.get(i).getValue();
                // Recounted every frame, so the shown maximum follows the live inventory.
                int    maxQty = countInInventory(itemId);
                long   price  = getClientItemPrice(itemId);
                // Long arithmetic: a price of 13 and a quantity of 74 give 962.
                long   total  = price * qty;
                totalValue   += total;

                Optional<MarketItem> opt = MarketRegistry.getById(itemId);
                String name = opt.map(MarketItem::getDisplayName).orElse(itemId);
                int    ry   = py + COLL_ROWS_Y + i * COLL_ROW_H;

                // Row background on alternating rows
                if (i % 2 == 0) g.m_280509_(px + 4, ry, px + pw - 4, ry + COLL_ROW_H - 2, 0x11FFFFFF);

                // Truncate name if too long
                String dn = name;
                // Characters are trimmed one at a time until the name fits 130 pixels or is 4
                // characters long, and ".." is added only if something was cut.
                int maxNameW = 130;
                while (this.f_96547_.m_92895_(dn) > maxNameW && dn.length() > 4)
                    dn = dn.substring(0, dn.length() - 1);
                if (!dn.equals(name)) dn += "..";

                // Text columns
                g.m_280056_(this.f_96547_, "§f" + qty + "x " + dn, px + 6, ry + 4, COL_WHITE, false);
                g.m_280056_(this.f_96547_, "§e$" + price,   px + 110, ry + 4, COL_AMBER,  false);
                g.m_280056_(this.f_96547_, "§a$" + total, px + 162, ry + 4, COL_GREEN,  false);

                // Quantity and remove buttons
                int minX  = px + 220;
                int plusX = px + 270;
                int delX  = px + 292;
                boolean hM = inBounds(mx, my, minX,  ry + 1, 18, 12);
                boolean hP = inBounds(mx, my, plusX, ry + 1, 18, 12);
                boolean hD = inBounds(mx, my, delX,  ry + 1, 14, 12);

                g.m_280509_(minX,  ry + 1, minX  + 18, ry + 13, hM ? 0xFF555555 : 0xFF333333);
                g.m_280137_(this.f_96547_, "-", minX  + 9, ry + 3, COL_RED);
                g.m_280137_(this.f_96547_, qty + "/" + maxQty, px + 255, ry + 3, COL_WHITE);
                g.m_280509_(plusX, ry + 1, plusX + 18, ry + 13, hP ? 0xFF555555 : 0xFF333333);
                g.m_280137_(this.f_96547_, "+", plusX + 9, ry + 3, COL_GREEN);
                g.m_280509_(delX,  ry + 1, delX  + 14, ry + 13, hD ? 0xFF7A1A1A : 0xFF521010);
                g.m_280137_(this.f_96547_, "x", delX  + 7, ry + 3, COL_RED);
            }
        }

        // ── Summary line ──────────────────────────────────────────────────
        g.m_280509_(px + 4, py + COLL_SUMMARY_DIV_Y, px + pw - 4, py + COLL_SUMMARY_DIV_Y + 1, 0x44FFFFFF);
        if (!pledgedList.isEmpty()) {
            // Collateral-to-loan ratio, 0 when the amount is 0. For example, 1500 against a 500
            // loan shows 3.0x.
            double ratio      = loanAmount > 0 ? (double) totalValue / loanAmount : 0;
            // Recomputed here from the visible rows' total, with the amount floored at 1 as in
            // calcClientCollateralBonus. It can therefore differ from the Apply tab's figure when
            // more than 4 items are pledged.
            double collBonus  = LoanData.calcCollateralBonus(totalValue, Math.max(loanAmount, 1));
            double econRate   = f_97732_.getCurrentEconRate();
            // Same risk call as the Apply tab's likelihood indicator, using this popup's own
            // collateral bonus.
            double risk       = LoanData.calcRiskScore(loanAmount, f_97732_.getPlayerBalance(),
                    (int) f_97732_.getLoans().stream()
                            .filter(l -> l.getStatus() == LoanApplication.Status.ACTIVE
                                      || l.getStatus() == LoanApplication.Status.PENDING
                                      || l.getStatus() == LoanApplication.Status.OVERDUE)
                            .count(),
                    collBonus, econRate, 0);
            g.m_280056_(this.f_96547_,
                    "§7Collateral: §a$" + totalValue + " §7vs Loan: §e$" + loanAmount + " §7("
                            + String.format("%.1fx", ratio) + ")",
                    px + 6, py + COLL_SUMMARY_Y, COL_WHITE, false);
            // Approval likelihood
            g.m_280056_(this.f_96547_, "Approval likelihood: " + approvalLikelihoodLabel(risk),
                    px + 6, py + COLL_SUMMARY_Y + 12, approvalLikelihoodColour(risk), false);
        } else {
            g.m_280056_(this.f_96547_, "§8Pledge items above to see likelihood",
                    px + 6, py + COLL_SUMMARY_Y, 0xFF555555, false);
        }

        // Done button — centred
        boolean hDone = hit(mx, my, ccx - 26, py + COLL_DONE_Y, 52, BTN_H);
        g.m_280509_(ccx - 26, py + COLL_DONE_Y, ccx + 26, py + COLL_DONE_Y + BTN_H, hDone ? 0xFF1A7A3A : 0xFF0F5228);
        g.m_280137_(this.f_96547_, "Done", ccx, py + COLL_DONE_Y + 3, COL_WHITE);
    }

    // ── Data accessors ────────────────────────────────────────────────────

    private List<LoanApplication> getDisplayableLoans() {
        // Excludes REPAID and DENIED loans. drawLoansTab and handleLoansClick both use this list,
        // so their row indices agree.
        return f_97732_.getLoans().stream()
                .filter(l -> l.getStatus() != LoanApplication.Status.REPAID
                          && l.getStatus() != LoanApplication.Status.DENIED)
                .collect(Collectors.toList());
    }

    // ── Shared drawing helpers ────────────────────────────────────────────

    private void drawTab(GuiGraphics g, int bx, int by, int bw, int bh,
                         String label, boolean active, int mx, int my, int accentColour) {
        // Draws one tab button. Its fill shows whether it is active or hovered, and accentColour
        // tints the label and the active stripe when it is not white.
        boolean h = hit(mx, my, bx, by, bw, bh);
        g.m_280509_(bx, by, bx + bw, by + bh,
                active ? COL_PANEL : h ? 0xFF1E2A3A : 0xFF141E2A);
        // The active tab gets a one-pixel top stripe: the accent colour when one is given,
        // otherwise teal.
        if (active) g.m_280509_(bx, by, bx + bw, by + 1,
                accentColour != COL_WHITE ? accentColour : COL_TEAL);
        // An active tab's label is white. An inactive tab uses the accent if one is given, for
        // example amber while collateral is pending collection, and light gray otherwise.
        int labelCol = active ? COL_WHITE : accentColour != COL_WHITE && !active ? accentColour : COL_LGRAY;
        g.m_280137_(this.f_96547_, label, bx + bw / 2, by + 3, labelCol);
    }
}
