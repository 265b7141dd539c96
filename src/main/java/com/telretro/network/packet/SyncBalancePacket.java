/*
 * Sends a player's balance and transaction list from server to client and applies them to
 * whichever bank or market menu is open. encode writes the balance, a count and one tag per
 * transaction from Transaction.save. decode rebuilds the transactions with Transaction.load in the
 * same order. handle then pushes the values into the open menu on the client thread.
 */
package com.telretro.network.packet;

import com.telretro.data.Transaction;
import com.telretro.menu.BankMenu;
import com.telretro.menu.MarketMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: updates the balance shown in the Bank or Market screen.
 * Includes the transaction history for the Bank screen.
 */
public class SyncBalancePacket {

    private final long balance;
    private final List<Transaction> transactions;

    public SyncBalancePacket(long balance, List<Transaction> transactions) {
        this.balance      = balance;
        // Copied so the packet keeps its own list.
        this.transactions = new ArrayList<>(transactions);
    }

    public static void encode(SyncBalancePacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.balance);
        // The count goes first so decode knows how many tags follow.
        buf.writeInt(pkt.transactions.size());
        for (Transaction tx : pkt.transactions) {
            CompoundTag ct = tx.save();
            buf.m_130079_(ct);
        }
    }

    public static SyncBalancePacket decode(FriendlyByteBuf buf) {
        long balance = buf.readLong();
        int count = buf.readInt();
        List<Transaction> txs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CompoundTag ct = buf.m_130260_();
            // A null tag is skipped, so the decoded list can be shorter than count.
            if (ct != null) txs.add(Transaction.load(ct));
        }
        return new SyncBalancePacket(balance, txs);
    }

    public static void handle(SyncBalancePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen screen =
                Minecraft.m_91087_().f_91080_;
            // Only a container screen has a menu; with any other screen, or none, the packet
            // changes nothing.
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                if (menu instanceof BankMenu bm) {
                    bm.setBalance(pkt.balance);
                    bm.setTransactions(pkt.transactions);
                } else if (menu instanceof MarketMenu mm) {
                    mm.setBalance(pkt.balance);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
