/*
 * Asks the server to deposit whatever sits in the open contribution menu for a block position.
 * encode and decode move the position, the item as its registry key, and a count in the same
 * order. handle acts only when the player's open container is a ContributionMenu for the same
 * position. It passes the m_41777_() result of slot 0's stack to processDeposit and then empties
 * slot 0.
 */
package com.telretro.network.packet;

import com.telretro.menu.ContributionMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SubmitContributionPacket {

    private final BlockPos pos;
    private final Item item;
    private final int count;

    public SubmitContributionPacket(BlockPos pos, Item item, int count) {
        this.pos = pos; this.item = item; this.count = count;
    }

    public static void encode(SubmitContributionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        // The item travels as its registry key and is looked up again through
        // ForgeRegistries.ITEMS in decode.
        buf.m_130085_(ForgeRegistries.ITEMS.getKey(pkt.item));
        buf.writeInt(pkt.count);
    }

    public static SubmitContributionPacket decode(FriendlyByteBuf buf) {
        BlockPos p = buf.m_130135_();
        Item i = ForgeRegistries.ITEMS.getValue(buf.m_130281_());
        int c = buf.readInt();
        return new SubmitContributionPacket(p, i, c);
    }

    public static void handle(SubmitContributionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            AbstractContainerMenu container = player.f_36096_;
            if (container instanceof ContributionMenu menu) {
                // A packet naming a different position than the open menu is dropped, so a deposit
                // only reaches the menu that position refers to.
                if (!menu.getPos().equals(pkt.pos)) return;
                ItemStack inSlot = menu.m_38853_(0).m_7993_();
                // There is nothing to deposit when slot 0's stack reports m_41619_().
                if (inSlot.m_41619_()) return;
                // The deposit comes from slot 0's contents, not from the packet's item or count.
                // The slot is emptied only after processDeposit returns.
                menu.processDeposit(player, inSlot.m_41777_());
                // clear the input slot
                menu.m_38853_(0).m_5852_(ItemStack.f_41583_);
            }
        });
        // Marked handled at once; the deposit itself runs later as the queued work.
        ctx.get().setPacketHandled(true);
    }
}
