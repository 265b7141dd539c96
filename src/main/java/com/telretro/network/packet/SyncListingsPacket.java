/*
 * Carries the list of player listings from server to client and installs it in the open market
 * menu. Each listing travels as a tag from PlayerListing.save behind a count. decode turns the
 * tags back into listings with PlayerListing.load. handle passes them to the menu and asks the
 * market screen to rebuild its rows.
 */
package com.telretro.network.packet;

import com.telretro.data.PlayerListing;
import com.telretro.menu.MarketMenu;
import com.telretro.screen.MarketScreen;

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
 * S2C: sends player listings to the client.
 */
public class SyncListingsPacket {

    private final List<PlayerListing> listings;

    public SyncListingsPacket(List<PlayerListing> listings) {
        this.listings = new ArrayList<>(listings);
    }

    public static void encode(SyncListingsPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.listings.size());
        for (PlayerListing l : pkt.listings) {
            CompoundTag ct = l.save();
            buf.m_130079_(ct);
        }
    }

    public static SyncListingsPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // The list is presized from the count, but its final length depends on how many tags load.
        List<PlayerListing> listings = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            CompoundTag ct = buf.m_130260_();
            if (ct != null) {
                // A tag that is null, or throws while loading, is dropped without notice, so the
                // client can hold fewer listings than the count says.
                try { listings.add(PlayerListing.load(ct)); } catch (Exception ignored) {}
            }
        }
        return new SyncListingsPacket(listings);
    }

    public static void handle(SyncListingsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen screen =
                Minecraft.m_91087_().f_91080_;
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                // Listings apply only when the open container screen's menu is a MarketMenu;
                // otherwise they are discarded.
                if (menu instanceof MarketMenu mm) {
                    mm.setListings(pkt.listings);
                    if (screen instanceof MarketScreen ms) {
                        // Runs after setListings, so the rows are built from the new list.
                        ms.rebuildRows();
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
