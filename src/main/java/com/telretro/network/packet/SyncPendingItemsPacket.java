/*
 * Carries a snapshot of a player's pending item stacks from server to client and writes it into
 * whichever bank or market menu is open. encode writes a count and then each stack, and decode
 * reads that count and then that many stacks, so the two must keep the same order. handle runs on
 * the client's main thread. It replaces the menu's pending list, and on the bank screen it also
 * rebuilds the pending buttons.
 */
package com.telretro.network.packet;

import com.telretro.menu.BankMenu;
import com.telretro.menu.MarketMenu;
import com.telretro.screen.BankScreen;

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

/**
 * S→C: syncs the server's pending items to the open Bank/Market screen.
 */
public class SyncPendingItemsPacket {

    private final List<ItemStack> items;

    public SyncPendingItemsPacket(List<ItemStack> items) {
        // Copying the list keeps later changes to the caller's list out of the packet.
        this.items = new ArrayList<>(items);
    }

    public static void encode(SyncPendingItemsPacket pkt, FriendlyByteBuf buf) {
        // The count prefix tells decode how many stacks follow: a list of 3 is written as 3, then
        // three stacks.
        buf.writeInt(pkt.items.size());
        pkt.items.forEach(buf::m_130055_);
    }

    public static SyncPendingItemsPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(buf.m_130267_());
        }
        return new SyncPendingItemsPacket(items);
    }

    public static void handle(SyncPendingItemsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // If the open screen is not a container screen, the packet has no effect.
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                if (menu instanceof BankMenu bm) {
                    bm.setPendingItems(pkt.items);
                    // Only the bank screen has its buttons rebuilt; the market menu just receives
                    // the new list.
                    if (cs instanceof BankScreen bs) bs.rebuildPendingButtons();
                } else if (cs.m_6262_()
                        instanceof MarketMenu mm) {
                    mm.setPendingItems(pkt.items);
                }
            }
        });
        // The packet is marked handled at once, although the queued work runs later on the main
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
