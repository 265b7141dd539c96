/*
 * Holds the state behind a treasury screen tied to one block position, with no item slots. The
 * position comes in directly, or on the client from the extra-data buffer. Every other field
 * starts at a default, is filled through its setter and is read back through its getter for
 * display. The two list setters copy their input and the list getters return unmodifiable views,
 * so callers cannot change the stored lists through either one.
 */
package com.telretro.menu;

import com.telretro.data.LoanApplication;
import com.telretro.data.LoanData;
import com.telretro.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the Treasury GUI.
 * This is a no-slot menu — all interactions are button-driven.
 */
public class TreasuryMenu extends AbstractContainerMenu {

    /**
     * Fixed at construction, used by the validity check to measure against the block's center, and
     * exposed through getPos.
     */
    private final BlockPos pos;

    // Treasury data shown in the GUI, set through the setters below
    private long playerBalance = 0L;
    /**
     * Starts at LoanData.BASE_RATE rather than zero, so a read before any setter call gives the
     * base rate.
     */
    private double currentEconRate = LoanData.BASE_RATE;
    private long maxLoanNoCollateral = 0L;
    private long maxLoanWithCollateral = 0L;
    private boolean variableAvailable = false;
    /**
     * setLoans replaces this list with a fresh copy; the list is never edited in place.
     */
    private List<LoanApplication> loans = new ArrayList<>();
    private List<ItemStack> pendingCollateral = new ArrayList<>();

    public TreasuryMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenuTypes.TREASURY_MENU.get(), id);
        this.pos = pos;
    }

    /** Client-side constructor — reads position from the forge extra data buffer. */
    public TreasuryMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads a BlockPos with m_130135_, so whoever writes the extra data must put a position at
        // the start of the buffer.
        this(id, inv, buf.m_130135_());
    }

    @Override
    public boolean m_6875_(Player player) {
        // Adds 0.5 to each coordinate to measure from the block's center, and returns true only
        // while the m_20275_ result for that point is at most 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns ItemStack.f_41583_ for every index, because the menu has no slots to move stacks
        // between.
        return ItemStack.f_41583_;
    }

    // ── Data setters/getters ──────────────────────────────────

    public void setPlayerBalance(long balance) { this.playerBalance = balance; }
    public long getPlayerBalance() { return playerBalance; }

    public void setCurrentEconRate(double rate) { this.currentEconRate = rate; }
    public double getCurrentEconRate() { return currentEconRate; }

    public void setMaxLoanNoCollateral(long amount) { this.maxLoanNoCollateral = amount; }
    public long getMaxLoanNoCollateral() { return maxLoanNoCollateral; }

    public void setMaxLoanWithCollateral(long amount) { this.maxLoanWithCollateral = amount; }
    public long getMaxLoanWithCollateral() { return maxLoanWithCollateral; }

    public void setVariableAvailable(boolean available) { this.variableAvailable = available; }
    public boolean isVariableAvailable() { return variableAvailable; }

    /**
     * Copying here means later changes to the caller's list do not show up in the menu.
     */
    public void setLoans(List<LoanApplication> loanList) { this.loans = new ArrayList<>(loanList); }
    public List<LoanApplication> getLoans() { return Collections.unmodifiableList(loans); }

    /**
     * Copied the same way as the loan list, so the menu keeps its own snapshot of the collateral.
     */
    public void setPendingCollateral(List<ItemStack> collateral) { this.pendingCollateral = new ArrayList<>(collateral); }
    public List<ItemStack> getPendingCollateral() { return Collections.unmodifiableList(pendingCollateral); }

    public BlockPos getPos() { return pos; }
}
