/*
 * Carries a loan repayment request, a loan id as text plus an amount, from a client to the server.
 * encode and decode move the two fields in the same order. handle runs as queued work: it parses
 * the id, calls LoanData.repay and turns the result into one of three messages. Loan data is
 * synced back to the player only after a successful repayment.
 */
package com.telretro.network.packet;

import com.telretro.data.LoanData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RepayLoanPacket {

    /**
     * Held as text and parsed into a UUID only in handle, where a malformed value ends with the
     * "Invalid loan ID." message instead of a repayment.
     */
    private final String loanId;
    private final long amount;

    public RepayLoanPacket(String loanId, long amount) {
        this.loanId = loanId;
        this.amount = amount;
    }

    public static void encode(RepayLoanPacket pkt, FriendlyByteBuf buf) {
        // Write order must match the read order in decode: id first, then amount.
        buf.m_130070_(pkt.loanId);
        buf.writeLong(pkt.amount);
    }

    public static RepayLoanPacket decode(FriendlyByteBuf buf) {
        return new RepayLoanPacket(buf.m_130277_(), buf.readLong());
    }

    public static void handle(RepayLoanPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // getSender gives null when the packet did not come from a player, so there is no
            // account to repay from.
            if (player == null) return;

            UUID loanId;
            try {
                loanId = UUID.fromString(pkt.loanId);
            } catch (Exception e) {
                player.m_213846_(Component.m_237113_("§c[Treasury] Invalid loan ID."));
                return;
            }

            LoanData data = LoanData.get(player.f_8924_);
            // The return value drives the branches below: negative means no such loan, zero means
            // nothing could be paid, and positive is the amount actually repaid.
            long repaid = data.repay(player.f_8924_, player.m_20148_(), loanId, pkt.amount);
            if (repaid < 0) {
                player.m_213846_(Component.m_237113_("§c[Treasury] Loan not found."));
            } else if (repaid == 0) {
                player.m_213846_(Component.m_237113_("§c[Treasury] Insufficient funds to repay."));
            } else {
                player.m_213846_(Component.m_237113_("§a[Treasury] Repaid $" + repaid + "."));
                // Synced only on the success branch, since the other two outcomes leave the loan
                // unchanged as far as this handler reports.
                LoanData.syncToPlayer(player.f_8924_, player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
