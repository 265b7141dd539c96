/*
 * Handles a client request to move EMD from the sending player to another online player named in
 * the packet. On the server thread it rejects, each with a red chat message: amounts below 1, the
 * sender's own name (ignoring case), players who are not online, and failed deductions. After a
 * successful deduction and credit, it records a transaction on each side with the new balance. It
 * then messages both players and sends each a balance sync with their transaction list. encode
 * writes the name and then the amount, and decode reads them in that order.
 */
package com.telretro.network.packet;

import com.telretro.data.PlayerWealthData;
import com.telretro.data.Transaction;
import com.telretro.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: player sends EMD to another online player by name.
 */
public class TransferMoneyPacket {

    private final String targetName;
    private final long amount;

    public TransferMoneyPacket(String targetName, long amount) {
        this.targetName = targetName;
        this.amount = amount;
    }

    public static void encode(TransferMoneyPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.targetName);
        buf.writeLong(pkt.amount);
    }

    public static TransferMoneyPacket decode(FriendlyByteBuf buf) {
        return new TransferMoneyPacket(buf.m_130277_(), buf.readLong());
    }

    public static void handle(TransferMoneyPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // The sender is null when the packet did not come from a player connection; nothing is
            // done then.
            if (sender == null)
                return;

            // Zero is rejected along with negatives, so only amounts of 1 or more reach the
            // balance calls.
            if (pkt.amount <= 0) {
                sender.m_213846_(Component
                        .m_237113_("§cAmount must be positive."));
                return;
            }
            // The name is compared without case, so "Alex" and "alex" both count as the sender.
            if (pkt.targetName.equalsIgnoreCase(sender.m_7755_().getString())) {
                sender.m_213846_(Component
                        .m_237113_("§cYou cannot transfer to yourself."));
                return;
            }

            // The lookup goes through the server's player list, so only connected players are
            // found.
            ServerPlayer target = sender.f_8924_.m_6846_()
                    .m_11255_(pkt.targetName);
            if (target == null) {
                sender.m_213846_(Component
                        .m_237113_("§cPlayer '" + pkt.targetName + "' is not online."));
                return;
            }

            PlayerWealthData wealth = PlayerWealthData.get(sender.f_8924_);
            // The deduction comes first; if it fails, nothing is credited and no transaction is
            // recorded.
            if (!wealth.deductBalance(sender.m_20148_(), pkt.amount)) {
                sender.m_213846_(Component
                        .m_237113_("§cInsufficient funds."));
                return;
            }
            wealth.addBalance(target.m_20148_(), pkt.amount);

            // Balances are read after both updates, so each entry stores the balance after the
            // transfer. For a 200 EMD transfer, the sent entry carries -200 and the received entry
            // carries 200.
            long senderBal = wealth.getBalance(sender.m_20148_());
            long targetBal = wealth.getBalance(target.m_20148_());
            wealth.addTransaction(sender.m_20148_(),
                    new Transaction(System.currentTimeMillis(), Transaction.Type.TRANSFER_SENT,
                            "Sent to " + target.m_7755_().getString(), -pkt.amount, senderBal));
            wealth.addTransaction(target.m_20148_(),
                    new Transaction(System.currentTimeMillis(), Transaction.Type.TRANSFER_RECEIVED,
                            "Received from " + sender.m_7755_().getString(), pkt.amount, targetBal));

            sender.m_213846_(Component
                    .m_237113_("§aSent " + pkt.amount + " EMD to " + target.m_7755_().getString() + "."));
            target.m_213846_(Component
                    .m_237113_("§a" + sender.m_7755_().getString() + " sent you " + pkt.amount + " EMD."));

            // Each player gets their own balance and full transaction list, so any open screen can
            // refresh.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new SyncBalancePacket(senderBal, wealth.getTransactions(sender.m_20148_())));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                    new SyncBalancePacket(targetBal, wealth.getTransactions(target.m_20148_())));
        });
        ctx.get().setPacketHandled(true);
    }
}
