/*
 * Sends a list of loan applications from server to client and shows it in the treasury menu. Loans
 * go out as a count followed by one tag each from LoanApplication.save. decode loads them back,
 * and handle gives them to an open TreasuryMenu, then refreshes the treasury screen so it displays
 * them.
 */
package com.telretro.network.packet;

import com.telretro.data.LoanApplication;
import com.telretro.menu.TreasuryMenu;
import com.telretro.screen.TreasuryScreen;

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

public class SyncLoansPacket {

    private final List<LoanApplication> loans;

    public SyncLoansPacket(List<LoanApplication> loans) {
        this.loans = new ArrayList<>(loans);
    }

    public static void encode(SyncLoansPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.loans.size());
        for (LoanApplication l : pkt.loans) {
            // Each loan is saved to a tag during encode, so the bytes hold the loan state as of
            // encoding.
            buf.m_130079_(l.save());
        }
    }

    public static SyncLoansPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<LoanApplication> loans = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            CompoundTag ct = buf.m_130260_();
            if (ct != null) {
                // Null tags and tags whose load throws are skipped, so one bad entry loses only
                // that loan and not the whole list.
                try { loans.add(LoanApplication.load(ct)); } catch (Exception ignored) {}
            }
        }
        return new SyncLoansPacket(loans);
    }

    public static void handle(SyncLoansPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen screen =
                Minecraft.m_91087_().f_91080_;
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                // Loans reach the client only while a TreasuryMenu is open; otherwise the packet
                // changes nothing.
                if (menu instanceof TreasuryMenu tm) {
                    tm.setLoans(pkt.loans);
                    if (screen instanceof TreasuryScreen ts) {
                        // Runs after setLoans, so the view reads the new loans.
                        ts.refreshView();
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
