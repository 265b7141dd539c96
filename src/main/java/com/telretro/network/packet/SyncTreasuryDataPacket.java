/*
 * Pushes a treasury snapshot from server to client and stores it in the open treasury menu: the
 * player's balance, an economy rate, two loan ceilings and a flag. encode and decode use one fixed
 * order (long, double, long, long, boolean), so adding or reordering a field means changing both
 * together. handle applies the values on the client's main thread. It ignores the packet unless
 * the current screen is a container screen whose menu is a treasury menu.
 */
package com.telretro.network.packet;

import com.telretro.menu.TreasuryMenu;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: pushes current treasury data into the open TreasuryMenu.
 */
public class SyncTreasuryDataPacket {

    private final long balance;
    private final double econRate;
    /**
     * This ceiling and the next one (loans without and with collateral) go unchanged to the
     * matching menu setters.
     */
    private final long maxNoCollateral;
    private final long maxWithCollateral;
    /**
     * Passed straight to the menu's variable-availability setter.
     */
    private final boolean variableAvailable;

    public SyncTreasuryDataPacket(long balance, double econRate,
            long maxNoCollateral, long maxWithCollateral,
            boolean variableAvailable) {
        this.balance = balance;
        this.econRate = econRate;
        this.maxNoCollateral = maxNoCollateral;
        this.maxWithCollateral = maxWithCollateral;
        this.variableAvailable = variableAvailable;
    }

    public static void encode(SyncTreasuryDataPacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.balance);
        buf.writeDouble(pkt.econRate);
        buf.writeLong(pkt.maxNoCollateral);
        buf.writeLong(pkt.maxWithCollateral);
        buf.writeBoolean(pkt.variableAvailable);
    }

    public static SyncTreasuryDataPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the five reads happen in the same order
        // encode wrote them.
        return new SyncTreasuryDataPacket(buf.readLong(), buf.readDouble(),
                buf.readLong(), buf.readLong(), buf.readBoolean());
    }

    public static void handle(SyncTreasuryDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The lambda runs on the client's main thread, where screen and menu state are read and
        // changed.
        ctx.get().enqueueWork(() -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                // When the menu is some other type, no setter runs and the values are dropped.
                if (menu instanceof TreasuryMenu tm) {
                    tm.setPlayerBalance(pkt.balance);
                    tm.setCurrentEconRate(pkt.econRate);
                    tm.setMaxLoanNoCollateral(pkt.maxNoCollateral);
                    tm.setMaxLoanWithCollateral(pkt.maxWithCollateral);
                    tm.setVariableAvailable(pkt.variableAvailable);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
