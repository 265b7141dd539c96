/*
 * Handles a client request to reclaim one pending item by its position in the player's pending
 * list. On the server thread it removes that stack from the wealth data and gives it to the
 * player, dropping it at the player when the inventory has no room. It then sends the updated
 * pending list back to the client, which applies it to the open bank or market menu. Only the
 * index crosses the network.
 */
package com.telretro.network.packet;

import com.telretro.data.PlayerWealthData;
import com.telretro.network.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: player clicks a pending item to take it back.
 */
public class WithdrawPendingItemPacket {

    private final int index;

    public WithdrawPendingItemPacket(int index) {
        this.index = index;
    }

    public static void encode(WithdrawPendingItemPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.index);
    }

    public static WithdrawPendingItemPacket decode(FriendlyByteBuf buf) {
        return new WithdrawPendingItemPacket(buf.readInt());
    }

    public static void handle(WithdrawPendingItemPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null)
                return;
            PlayerWealthData wealth = PlayerWealthData.get(player.f_8924_);
            // Removal happens first; everything after works on the returned stack.
            ItemStack stack = wealth.removePendingItem(player.m_20148_(), pkt.index);
            // An empty stack means nothing was taken, so nothing is given and no sync is sent.
            if (stack.m_41619_())
                return;
            // If the inventory cannot take the stack, it is dropped at the player's position.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            // The full list is resent so the client's indices match the server after the removal.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncPendingItemsPacket(wealth.getPendingItems(player.m_20148_())));
        });
        ctx.get().setPacketHandled(true);
    }
}
