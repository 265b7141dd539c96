/*
 * Delivers the market's pricing state from server to client. It carries multipliers, one-, three-
 * and seven-day snapshots, median multipliers, supply levels, demand modifiers, a wealth scale and
 * two request effects. Shorter constructors fill what they omit with empty maps, a wealth scale of
 * 1.0 and request effects of 0.0, and all of them lead into the full constructor. encode always
 * writes all ten values, seven maps through writeMap and then three doubles, so decode can read
 * them in the same fixed order. handle copies every value into an open MarketMenu.
 */
package com.telretro.network.packet;

import com.telretro.menu.MarketMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public class SyncMarketDataPacket {

    private final Map<String, Double> multipliers;
    private final Map<String, Double> snapshots1d;
    private final Map<String, Double> snapshots3d;
    private final Map<String, Double> snapshots7d;
    private final Map<String, Double> medianMultipliers;
    private final Map<String, Double> supplyLevels;
    private final Map<String, Double> demandModifiers;
    /**
     * Set to 1.0 when a constructor leaves it out.
     */
    private final double wealthScale;
    /**
     * buySpike and sellBonus are 0.0 unless the full constructor is used, and they travel as the
     * last two doubles.
     */
    private final double buySpike;
    private final double sellBonus;

    public SyncMarketDataPacket(
            Map<String, Double> multipliers,
            Map<String, Double> snapshots1d,
            Map<String, Double> snapshots3d,
            Map<String, Double> snapshots7d,
            Map<String, Double> medianMultipliers,
            Map<String, Double> supplyLevels,
            Map<String, Double> demandModifiers,
            double wealthScale,
            double buySpike,
            double sellBonus) {
        // Every map is copied into a new HashMap, so later changes to the caller's maps do not
        // reach the packet.
        this.multipliers       = new HashMap<>(multipliers);
        this.snapshots1d       = new HashMap<>(snapshots1d);
        this.snapshots3d       = new HashMap<>(snapshots3d);
        this.snapshots7d       = new HashMap<>(snapshots7d);
        this.medianMultipliers = new HashMap<>(medianMultipliers);
        this.supplyLevels      = new HashMap<>(supplyLevels);
        this.demandModifiers   = new HashMap<>(demandModifiers);
        this.wealthScale       = wealthScale;
        this.buySpike          = buySpike;
        this.sellBonus         = sellBonus;
    }

    /** Constructor without the server request's price effects. */
    public SyncMarketDataPacket(
            Map<String, Double> multipliers,
            Map<String, Double> snapshots1d,
            Map<String, Double> snapshots3d,
            Map<String, Double> snapshots7d,
            Map<String, Double> medianMultipliers,
            Map<String, Double> supplyLevels,
            Map<String, Double> demandModifiers,
            double wealthScale) {
        // Both request effects are set to 0.0 here.
        this(multipliers, snapshots1d, snapshots3d, snapshots7d,
             medianMultipliers, supplyLevels, demandModifiers, wealthScale, 0.0, 0.0);
    }

    /** Constructor without demandModifiers. */
    public SyncMarketDataPacket(
            Map<String, Double> multipliers,
            Map<String, Double> snapshots1d,
            Map<String, Double> snapshots3d,
            Map<String, Double> snapshots7d,
            Map<String, Double> medianMultipliers,
            Map<String, Double> supplyLevels,
            double wealthScale) {
        // Delegation runs down to the full constructor: this one adds an empty demand map, then
        // the next constructor adds 0.0 for both effects.
        this(multipliers, snapshots1d, snapshots3d, snapshots7d,
             medianMultipliers, supplyLevels, new HashMap<>(), wealthScale);
    }

    /** Constructor without supplyLevels or demandModifiers. */
    public SyncMarketDataPacket(
            Map<String, Double> multipliers,
            Map<String, Double> snapshots1d,
            Map<String, Double> snapshots3d,
            Map<String, Double> snapshots7d,
            Map<String, Double> medianMultipliers,
            double wealthScale) {
        // Supply levels and demand modifiers both start as empty maps.
        this(multipliers, snapshots1d, snapshots3d, snapshots7d,
             medianMultipliers, new HashMap<>(), new HashMap<>(), wealthScale);
    }

    /** Constructor without supplyLevels, demandModifiers or wealthScale. */
    public SyncMarketDataPacket(
            Map<String, Double> multipliers,
            Map<String, Double> snapshots1d,
            Map<String, Double> snapshots3d,
            Map<String, Double> snapshots7d,
            Map<String, Double> medianMultipliers) {
        // The wealth scale is set to 1.0 when none is given.
        this(multipliers, snapshots1d, snapshots3d, snapshots7d,
             medianMultipliers, new HashMap<>(), new HashMap<>(), 1.0);
    }

    /** Constructor without medianMultipliers, supplyLevels, demandModifiers or wealthScale. */
    public SyncMarketDataPacket(
            Map<String, Double> multipliers,
            Map<String, Double> snapshots1d,
            Map<String, Double> snapshots3d,
            Map<String, Double> snapshots7d) {
        // Medians, supply and demand all start empty, and the wealth scale is 1.0.
        this(multipliers, snapshots1d, snapshots3d, snapshots7d,
             new HashMap<>(), new HashMap<>(), new HashMap<>(), 1.0);
    }

    /** Constructor with only 1d snapshots. */
    public SyncMarketDataPacket(Map<String, Double> multipliers, Map<String, Double> snapshots) {
        // The single snapshots map becomes the one-day snapshots; the three- and seven-day maps
        // start empty.
        this(multipliers, snapshots, new HashMap<>(), new HashMap<>(),
             new HashMap<>(), new HashMap<>(), new HashMap<>(), 1.0);
    }

    /**
     * Layout is the entry count, then each key followed by its value; readMap expects exactly
     * this.
     */
    private static void writeMap(FriendlyByteBuf buf, Map<String, Double> map) {
        buf.writeInt(map.size());
        map.forEach((k, v) -> { buf.m_130070_(k); buf.writeDouble(v); });
    }

    /**
     * Reads count pairs into a new map; a count of zero yields an empty map and reads nothing
     * more.
     */
    private static Map<String, Double> readMap(FriendlyByteBuf buf) {
        int size = buf.readInt();
        Map<String, Double> m = new HashMap<>(size);
        for (int i = 0; i < size; i++) m.put(buf.m_130277_(), buf.readDouble());
        return m;
    }

    /**
     * Every packet carries all ten values, whichever constructor built it, so an omitted map costs
     * only its zero count on the wire.
     */
    public static void encode(SyncMarketDataPacket pkt, FriendlyByteBuf buf) {
        writeMap(buf, pkt.multipliers);
        writeMap(buf, pkt.snapshots1d);
        writeMap(buf, pkt.snapshots3d);
        writeMap(buf, pkt.snapshots7d);
        writeMap(buf, pkt.medianMultipliers);
        writeMap(buf, pkt.supplyLevels);
        writeMap(buf, pkt.demandModifiers);
        buf.writeDouble(pkt.wealthScale);
        buf.writeDouble(pkt.buySpike);
        buf.writeDouble(pkt.sellBonus);
    }

    /**
     * The order of reads here must match encode exactly: seven maps, then wealthScale, buySpike
     * and sellBonus.
     */
    public static SyncMarketDataPacket decode(FriendlyByteBuf buf) {
        Map<String, Double> mults  = readMap(buf);
        Map<String, Double> s1d    = readMap(buf);
        Map<String, Double> s3d    = readMap(buf);
        Map<String, Double> s7d    = readMap(buf);
        Map<String, Double> medians = readMap(buf);
        Map<String, Double> supply  = readMap(buf);
        Map<String, Double> demand  = readMap(buf);
        double wealthScale          = buf.readDouble();
        double buySpike             = buf.readDouble();
        double sellBonus            = buf.readDouble();
        return new SyncMarketDataPacket(mults, s1d, s3d, s7d, medians, supply, demand, wealthScale, buySpike, sellBonus);
    }

    public static void handle(SyncMarketDataPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen screen =
                Minecraft.m_91087_().f_91080_;
            // Values reach the client only when the open screen's menu is a MarketMenu; this
            // handler does not ask the screen to rebuild anything.
            if (screen instanceof AbstractContainerScreen<?> cs) {
                AbstractContainerMenu menu = cs.m_6262_();
                if (menu instanceof MarketMenu mm) {
                    mm.setMultipliers(pkt.multipliers);
                    mm.setSnapshots1d(pkt.snapshots1d);
                    mm.setSnapshots3d(pkt.snapshots3d);
                    mm.setSnapshots7d(pkt.snapshots7d);
                    mm.setMedianMultipliers(pkt.medianMultipliers);
                    mm.setSupplyLevels(pkt.supplyLevels);
                    mm.setDemandModifiers(pkt.demandModifiers);
                    mm.setWealthScale(pkt.wealthScale);
                    // Both request effects are passed together in one call.
                    mm.setRequestEffects(pkt.buySpike, pkt.sellBonus);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
