/*
 * Sends the pending collateral item stacks from server to client for the treasury screen. encode
 * writes the count and then each stack. decode reads that many stacks back. handle stores them in
 * an open TreasuryMenu and then refreshes the TreasuryScreen.
 */
package com.telretro.network.packet;

import com.telretro.menu.TreasuryMenu;
import com.telretro.screen.TreasuryScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** S2C: send the current pending collateral items for display in the Treasury screen. */
public class SyncPendingCollateralPacket {

    private final List<ItemStack> items;

    public SyncPendingCollateralPacket(List<ItemStack> items) {
        this.items = new ArrayList<>(items);
    }

    public static void encode(SyncPendingCollateralPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.items.size());
        // Stacks are written in list order, so the client receives them in the same order.
        pkt.items.forEach(buf::m_130055_);
    }

    public static SyncPendingCollateralPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<ItemStack> items = new ArrayList<>();
        // Exactly size stacks are read and all are kept, so the decoded list is as long as the
        // count.
        for (int i = 0; i < size; i++) items.add(buf.m_130267_());
        return new SyncPendingCollateralPacket(items);
    }

    public static void handle(SyncPendingCollateralPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen screen =
                Minecraft.m_91087_().f_91080_;
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                // Only an open TreasuryMenu receives the stacks, and refreshView runs afterwards
                // so the screen shows them.
                if (menu instanceof TreasuryMenu tm) {
                    tm.setPendingCollateral(pkt.items);
                    if (screen instanceof TreasuryScreen ts) {
                        ts.refreshView();
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
