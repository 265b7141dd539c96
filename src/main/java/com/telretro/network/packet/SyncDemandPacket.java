/*
 * Moves a map from item id to demand modifier from server to client, installs it in the open
 * market menu and has the market screen rebuild its rows. The map travels as a size followed by
 * key and value pairs, and is read back into a new map on the client.
 */
package com.telretro.network.packet;

import com.telretro.menu.MarketMenu;
import com.telretro.screen.MarketScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: carries the demand modifier per itemId.
 * Applied to the open Market menu, and the Market screen rebuilds its rows.
 */
public class SyncDemandPacket {

    private final Map<String, Double> demandModifiers;

    public SyncDemandPacket(Map<String, Double> demandModifiers) {
        this.demandModifiers = new HashMap<>(demandModifiers);
    }

    public static void encode(SyncDemandPacket pkt, FriendlyByteBuf buf) {
        // Entry order follows the map's iteration and does not matter, because decode puts each
        // pair back by key.
        buf.writeInt(pkt.demandModifiers.size());
        pkt.demandModifiers.forEach((k, v) -> {
            buf.m_130070_(k);
            buf.writeDouble(v);
        });
    }

    public static SyncDemandPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // Sized from the count read first; a count of zero gives an empty map and no further
        // reads.
        Map<String, Double> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String k = buf.m_130277_();
            double v = buf.readDouble();
            map.put(k, v);
        }
        return new SyncDemandPacket(map);
    }

    public static void handle(SyncDemandPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen screen =
                    Minecraft.m_91087_().f_91080_;
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                // The modifiers apply only when the open container screen's menu is a MarketMenu;
                // otherwise they are dropped.
                if (menu instanceof MarketMenu mm) {
                    mm.setDemandModifiers(pkt.demandModifiers);
                    // Rows are rebuilt after the modifiers are set, so they are drawn with the new
                    // values; the menu is still updated when the screen is not a MarketScreen.
                    if (screen instanceof MarketScreen ms) {
                        ms.rebuildRows();
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
