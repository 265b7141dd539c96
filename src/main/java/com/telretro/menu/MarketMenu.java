/*
 * Menu state for a market screen that keeps per-item maps given through its setters, together with
 * player listings, and works out prices, labels and demand from them locally. Buy prices multiply
 * the registry item's base price by the current multiplier, the wealth scale, a capped supply
 * pressure and the buy spike. Sell and median prices reuse those same parts. Percent changes
 * against the 7-day snapshot feed the demand state. Each setter swaps in a copy of the whole map
 * or list, so reads reflect only the latest call.
 */
package com.telretro.menu;

import com.telretro.data.PlayerListing;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * MarketMenu
 *
 * Holds market data, including the wealth scale factor, so the client can
 * compute buy/sell prices locally.
 */
public class MarketMenu extends AbstractContainerMenu {

    private final BlockPos pos;
    private long balance = 0L;

    private Map<String, Double> multipliers  = new HashMap<>();
    private Map<String, Double> snapshots1d  = new HashMap<>();
    private Map<String, Double> snapshots3d  = new HashMap<>();
    private Map<String, Double> snapshots7d  = new HashMap<>();
    private List<ItemStack>     pendingItems  = new ArrayList<>();

    private Map<String, Double> medianMultipliers = new HashMap<>();
    private double wealthScale = 1.0;
    private double buySpike = 0.0;
    private double sellBonus = 0.0;

    private Map<String, Double> supplyLevels      = new HashMap<>();
    private Map<String, Double> demandModifiers   = new HashMap<>();
    private List<PlayerListing> listings          = new ArrayList<>();

    public void setListings(List<PlayerListing> l) { listings = new ArrayList<>(l); }
    /**
     * Callers get a read-only view of the listings, so only setListings can change them.
     */
    public List<PlayerListing> getListings()        { return Collections.unmodifiableList(listings); }

    public MarketMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenuTypes.MARKET_MENU.get(), id);
        this.pos = pos;
    }

    public MarketMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130135_());
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    // ── Setters ──────────────────────────────────────────────────────────────

    public void setBalance(long balance) { this.balance = balance; }
    public long getBalance()             { return balance; }

    public void setMultipliers(Map<String, Double> m) { multipliers = new HashMap<>(m); }
    public double getMultiplier(String itemId)        { return multipliers.getOrDefault(itemId, 1.0); }

    /**
     * This writes the 1-day snapshots, the same as setSnapshots1d.
     */
    public void setSnapshots(Map<String, Double> s)   { snapshots1d = new HashMap<>(s); }
    public void setSnapshots1d(Map<String, Double> s) { snapshots1d = new HashMap<>(s); }
    public void setSnapshots3d(Map<String, Double> s) { snapshots3d = new HashMap<>(s); }
    public void setSnapshots7d(Map<String, Double> s) { snapshots7d = new HashMap<>(s); }

    public void setMedianMultipliers(Map<String, Double> m) { medianMultipliers = new HashMap<>(m); }
    public double getMedianMultiplier(String itemId) {
        // An item with no median entry falls back to its current multiplier, which itself defaults
        // to 1.0.
        return medianMultipliers.getOrDefault(itemId, getMultiplier(itemId));
    }

    /** Wealth scale used in the client-side price calculation. */
    public void setWealthScale(double ws) { this.wealthScale = ws; }
    /**
     * The spike is added to buy prices as (1 + spike), and the bonus is added to sell prices as (1
     * + bonus).
     */
    public void setRequestEffects(double spike, double bonus) { this.buySpike = spike; this.sellBonus = bonus; }
    public double getWealthScale()        { return wealthScale; }

    public void setSupplyLevels(Map<String, Double> s)    { supplyLevels = new HashMap<>(s); }
    public double getSupply(String itemId)                 { return supplyLevels.getOrDefault(itemId, 1.0); }
    public void setDemandModifiers(Map<String, Double> d)  { demandModifiers = new HashMap<>(d); }

    // ── Pricing ───────────────────────────────────────────────────────────────

    private double supplyPressure(String itemId, double equilibrium, double volatility) {
        double supply = supplyLevels.getOrDefault(itemId, 1.0);
        double exponent = 1.2 * volatility;
        // Supply is floored at 0.001 so that a zero or negative level cannot divide by zero. For
        // example, equilibrium 1.2, supply 0.6 and volatility 1.0 give 2^1.2 ≈ 2.30. A floored
        // supply of 0.001 gives a huge value that the cap holds at 20.
        double raw = Math.pow(equilibrium / Math.max(0.001, supply), exponent);
        return Math.min(raw, 20.0);
    }

    public long getBuyPrice(String itemId) {
        // Unknown item ids price at 1. For example, base 100, multiplier 1.0, wealth scale 1.0,
        // pressure 2.30 and no spike give 230. Every result is at least 1.
        return MarketRegistry.getById(itemId).map(item -> {
            double mult     = multipliers.getOrDefault(itemId, 1.0);
            double eq       = categoryEquilibrium(item);
            double pressure = supplyPressure(itemId, eq, item.getVolatility());
            return Math.max(1L, Math.round(item.getBasePrice() * mult * wealthScale * pressure * (1.0 + buySpike)));
        }).orElse(1L);
    }

    public long getSellPrice(String itemId) {
        // With a buy price of 230 and no bonus, this gives 230 × 0.60 = 138. A 0.10 bonus gives
        // 151.8, which rounds to 152.
        return Math.max(1L, Math.round(getBuyPrice(itemId) * 0.60 * (1.0 + sellBonus)));
    }

    public long getMedianBuyPrice(String itemId) {
        return MarketRegistry.getById(itemId).map(item -> {
            double medMult = medianMultipliers.getOrDefault(itemId, -1.0);
            // A missing median (read as -1.0) or a median of zero or less falls back to the
            // current buy price. Otherwise the buy spike is left out of the median price.
            if (medMult <= 0) return getBuyPrice(itemId);
            double eq       = categoryEquilibrium(item);
            double pressure = supplyPressure(itemId, eq, item.getVolatility());
            return Math.max(1L, Math.round(item.getBasePrice() * medMult * wealthScale * pressure));
        }).orElse(getBuyPrice(itemId));
    }

    /**
     * A higher equilibrium raises pressure at the same supply. At supply 1.0, FOOD's 1.20 pushes
     * prices up, RARE's 0.50 pulls them down, and categories not listed use 1.00.
     */
    private static double categoryEquilibrium(MarketItem item) {
        return switch (item.getCategory()) {
            case FOOD    -> 1.20;
            case ORE     -> 0.90;
            case MOB_DROP -> 0.80;
            case RARE    -> 0.50;
            default      -> 1.00;
        };
    }

    public double getDemandModifier(String itemId) {
        return demandModifiers.getOrDefault(itemId, 0.0);
    }

    public String getMonopolyHolder(String itemId) {
        List<PlayerListing> itemListings = listings.stream()
            .filter(l -> l.getItemId().equals(itemId))
            .collect(Collectors.toList());
        // Fewer than three listings for the item never count as a monopoly.
        if (itemListings.size() < 3) return null;
        Map<String, Long> counts = new HashMap<>();
        for (PlayerListing l : itemListings)
            counts.merge(l.getSellerName(), 1L, Long::sum);
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            // A seller holding at least 60% of the item's listings is returned. For example, 3 of
            // 5 listings is 0.60 and qualifies. Since the shares add up to 1, at most one seller
            // can reach this.
            if ((double) e.getValue() / itemListings.size() >= 0.60)
                return e.getKey();
        }
        return null;
    }

    public enum DemandState { HIGH, RISING, MODERATE, FALLING }

    public DemandState getDemandState(String itemId) {
        double eventMod   = getDemandModifier(itemId);
        double trendSignal = get7dChangePercent(itemId) / 100.0;
        // The 7-day trend has only 15% weight. A +40% change with no event modifier gives 0.06,
        // which is RISING. The falling threshold of -0.08 is narrower than the rising threshold of
        // 0.05.
        double combined   = eventMod + trendSignal * 0.15;
        if (combined > 0.20) return DemandState.HIGH;
        if (combined > 0.05) return DemandState.RISING;
        if (combined < -0.08) return DemandState.FALLING;
        return DemandState.MODERATE;
    }

    public String getMarketLabel(String itemId, long buyPrice) {
        double medMult     = medianMultipliers.getOrDefault(itemId, -1.0);
        // Items without a median entry are labelled "At Market".
        if (medMult < 0) return "At Market";
        double currentMult = multipliers.getOrDefault(itemId, 1.0);
        // The band is ±8% around the median. For example, current 1.10 over median 1.00 gives
        // 1.10, which is "Above Market".
        double ratio       = currentMult / medMult;
        if (ratio > 1.08) return "Above Market";
        if (ratio < 0.92) return "Below Market";
        return "At Market";
    }

    public double getSnapshotMultiplier(String itemId) {
        return snapshots1d.getOrDefault(itemId, 1.0);
    }

    private double pctChange(double current, Map<String, Double> snap, String itemId) {
        double snapshot = snap.getOrDefault(itemId, 1.0);
        // A missing snapshot counts as 1.0, and a zero snapshot gives 0 rather than dividing by
        // zero. For example, current 1.2 against snapshot 1.0 gives +20%.
        if (snapshot == 0) return 0.0;
        return ((current - snapshot) / snapshot) * 100.0;
    }

    public double get1dChangePercent(String itemId) {
        return pctChange(multipliers.getOrDefault(itemId, 1.0), snapshots1d, itemId);
    }
    public double get3dChangePercent(String itemId) {
        return pctChange(multipliers.getOrDefault(itemId, 1.0), snapshots3d, itemId);
    }
    public double get7dChangePercent(String itemId) {
        return pctChange(multipliers.getOrDefault(itemId, 1.0), snapshots7d, itemId);
    }
    /** Alias for get1dChangePercent. */
    public double get24hChangePercent(String itemId) { return get1dChangePercent(itemId); }

    public void setPendingItems(List<ItemStack> items) { pendingItems = new ArrayList<>(items); }
    public List<ItemStack> getPendingItems()           { return pendingItems; }
    public BlockPos getPos()                           { return pos; }
}
