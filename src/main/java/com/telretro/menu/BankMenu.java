/*
 * Menu state for a bank screen that keeps an account balance, a transaction list and a list of
 * pending item stacks, with no item slots. Values come in through the setters and are read back
 * through the getters. The network constructor reads the block position from the buffer and passes
 * it to the position constructor, and that position alone decides whether the menu stays valid.
 */
package com.telretro.menu;

import com.telretro.data.Transaction;
import com.telretro.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * BankMenu — holds balance, transaction history, and pending items.
 * No physical item slots in this GUI.
 */
public class BankMenu extends AbstractContainerMenu {

    private final BlockPos pos;
    /**
     * Balance starts at 0 and both lists start empty until the setters supply data.
     */
    private long balance = 0;
    private List<Transaction> transactions = new ArrayList<>();
    private List<ItemStack>   pendingItems  = new ArrayList<>();

    public BankMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenuTypes.BANK_MENU.get(), id);
        this.pos = pos;
    }

    public BankMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130135_());
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid while m_20275_ for the block's center is at most 64.0; the center
        // adds 0.5 to each coordinate, so a block at (10, 64, 10) is measured from (10.5, 64.5,
        // 10.5).
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_; // No physical slots
    }

    // ── Data setters ─────────────────────────────────────────────

    public void setBalance(long balance) { this.balance = balance; }
    public long getBalance() { return balance; }

    /**
     * The incoming list is copied into a new ArrayList, so later changes to the caller's list do
     * not reach the menu; the getter hands out the menu's own list.
     */
    public void setTransactions(List<Transaction> txs) { this.transactions = new ArrayList<>(txs); }
    public List<Transaction> getTransactions() { return transactions; }

    public void setPendingItems(List<ItemStack> items) { this.pendingItems = new ArrayList<>(items); }
    public List<ItemStack> getPendingItems() { return pendingItems; }

    public BlockPos getPos() { return pos; }
}
