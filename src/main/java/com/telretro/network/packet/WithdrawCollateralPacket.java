/*
 * Handles a client request to take back one pending collateral stack, chosen by its index. On the
 * server thread it removes the stack at that index from the player's stored collateral. The stack
 * goes into the player's inventory, or is dropped at the player when the inventory cannot take it.
 * The remaining collateral list is then sent back so the client view matches. The packet carries
 * only the index, as an int.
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

/** C→S: player clicks a pending collateral item to take it back. */
public class WithdrawCollateralPacket {
    private final int index;

    public WithdrawCollateralPacket(int index) {
        this.index = index;
    }

    public static void encode(WithdrawCollateralPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.index);
    }

    public static WithdrawCollateralPacket decode(FriendlyByteBuf buf) {
        return new WithdrawCollateralPacket(buf.readInt());
    }

    public static void handle(WithdrawCollateralPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null)
                return;
            PlayerWealthData wealth = PlayerWealthData.get(player.f_8924_);
            // The index comes from the client; the wealth data removes and returns the stack at
            // that position.
            ItemStack stack = wealth.removePendingCollateral(player.m_20148_(), pkt.index);
            // An empty result ends the handler: the inventory is unchanged and no sync is sent.
            if (stack.m_41619_())
                return;
            // When the inventory cannot take the stack, it is dropped into the world at the player
            // instead.
            if (!player.m_150109_().m_36054_(stack))
                player.m_36176_(stack, false);
            // Syncing after the removal keeps the client's indices in line with the server's list
            // for the next click.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncPendingCollateralPacket(
                            wealth.getPendingCollateral(player.m_20148_())));
        });
        ctx.get().setPacketHandled(true);
    }
}
