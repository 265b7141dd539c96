/*
 * Computes market buy and sell prices and updates them over time, with all per-item state
 * (multiplier, supply, inflation baseline, snapshot) held in MarketPriceData. A buy price is the
 * item's base price times five factors: the event-adjusted multiplier, a wealth factor from
 * average player balance, supply pressure, the request buy spike, and a floor of 1. onBuy and
 * onSell push the multiplier up or down and drain or add supply. driftAll seeds missing supply,
 * raises each inflation baseline, and nudges each multiplier toward its baseline and each supply
 * toward its category equilibrium. getTopMovers ranks items by their change against the stored
 * snapshot.
 */
package com.telretro.market;

import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerWealthData;
import com.telretro.request.ServerRequestManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Mean-reverting market engine.
 *
 * Prices also scale with the average player balance via the wealth scale factor.
 */
public class PriceManager {

    /**
     * A single unseeded generator is shared by trades and drift, so push and drift sizes differ
     * from run to run.
     */
    private static final Random RANDOM = new Random();

    /**
     * These bounds are applied only in getEffectiveMultiplier, and only when an event applies to
     * the item.
     */
    private static final double MIN_MULT = 0.20;
    private static final double MAX_MULT = 5.00;
    /**
     * Each drift closes one sixth of the gap to the baseline: with a baseline of 1.0 and a
     * multiplier of 1.6, recovery is -0.1.
     */
    private static final double RECOVERY_RATE = 1.0 / 6.0;

    private static final double PASSIVE_DRIFT_RANGE = 0.02;
    private static final double INFLATION_PER_DRIFT = 0.001;

    // Wealth scale: factor rises above 1.0 when avg balance exceeds threshold
    private static final long WEALTH_SCALE_THRESHOLD = 500L;
    /**
     * At an average balance of 2000 the ratio is 4, which is two doublings, giving a factor of 1.0
     * + 2 × 0.12 = 1.24.
     */
    private static final double WEALTH_SCALE_FACTOR  = 0.12;

    public static final int    UNITS_PER_SUPPLY        = 100;
    /**
     * A supply of 0.06 or less counts as out of stock, which is 6 units at 100 units per supply.
     */
    public static final double OUT_OF_STOCK_THRESHOLD  = 0.06;
    /**
     * The 64-unit cap per trade means one trade moves supply by at most 0.64.
     */
    private static final double SUPPLY_SHIFT_PER_UNIT  = 0.010;

    /**
     * Supply added to each item on every drift; a category missing from this map gets 0.02.
     */
    private static final Map<ItemCategory, Double> CATEGORY_TRICKLE = new EnumMap<>(ItemCategory.class);
    static {
        CATEGORY_TRICKLE.put(ItemCategory.FOOD,      0.060);
        CATEGORY_TRICKLE.put(ItemCategory.ORE,       0.015);
        CATEGORY_TRICKLE.put(ItemCategory.MOB_DROP,  0.020);
        CATEGORY_TRICKLE.put(ItemCategory.RARE,      0.004);
        CATEGORY_TRICKLE.put(ItemCategory.ALL,       0.030);
    }

    /**
     * Target supply per category, used both as the drift pull target and as the numerator of
     * supply pressure.
     */
    private static final Map<ItemCategory, Double> CATEGORY_EQUILIBRIUM = new EnumMap<>(ItemCategory.class);
    static {
        CATEGORY_EQUILIBRIUM.put(ItemCategory.FOOD,     1.20);
        CATEGORY_EQUILIBRIUM.put(ItemCategory.ORE,      0.90);
        CATEGORY_EQUILIBRIUM.put(ItemCategory.MOB_DROP, 0.80);
        CATEGORY_EQUILIBRIUM.put(ItemCategory.RARE,     0.50);
        CATEGORY_EQUILIBRIUM.put(ItemCategory.ALL,      1.00);
    }

    private static final double SUPPLY_PULL_RATE = 0.05;
    /**
     * Keeps pressure finite as supply nears zero, where equilibrium / supply grows without bound.
     */
    private static final double SUPPLY_PRICE_CAP = 20.0;

    // ── Supply helpers ────────────────────────────────────────────

    public static int supplyToUnits(double supply) {
        // A supply of 0.5 shows as 50 units, and 0.125 rounds to 13.
        return (int) Math.round(supply * UNITS_PER_SUPPLY);
    }

    public static boolean isOutOfStock(MinecraftServer server, MarketItem item) {
        return MarketPriceData.get(server).getSupply(item.getItemId()) <= OUT_OF_STOCK_THRESHOLD;
    }

    // ── Pricing ───────────────────────────────────────────────────

    public static long getBuyPrice(MinecraftServer server, MarketItem item) {
        double effectiveMult = getEffectiveMultiplier(server, item);
        double wealthScale   = getWealthScaleFactor(server);
        double supplyPressure = getSupplyPressure(server, item);
        double requestSpike  = 1.0 + ServerRequestManager.get(server).getBuySpike();
        // With a base price of 100, all factors at 1.0 and no spike, the price is 100; the floor
        // of 1 stops cheap items from rounding to zero.
        return Math.max(1L, Math.round(item.getBasePrice() * effectiveMult * wealthScale * supplyPressure * requestSpike));
    }

    public static long getSellPrice(MinecraftServer server, MarketItem item) {
        // Sell price is 60% of buy price
        return Math.max(1L, Math.round(getBuyPrice(server, item) * 0.60 * (1.0 + ServerRequestManager.get(server).getSellBonus())));
    }

    public static double getEffectiveMultiplier(MinecraftServer server, MarketItem item) {
        MarketPriceData data = MarketPriceData.get(server);
        double base = data.getMultiplier(item.getItemId());
        long gameTime = server.m_129783_().m_46468_();
        if (data.isEventActive(gameTime)) {
            String evItemId = data.getCurrentEventItemId();
            String evCat    = data.getCurrentEventCategory();
            boolean applies;
            // An item-specific event takes precedence; only when no event item is set is the event
            // category checked.
            if (!evItemId.isEmpty()) {
                applies = evItemId.equals(item.getItemId());
            } else {
                // "ALL" matches every item; any other value is compared against the enum constant
                // name.
                applies = evCat.equals("ALL") || evCat.equals(item.getCategory().name());
            }
            if (applies) {
                base *= data.getCurrentEventMultiplier();
                base  = Math.max(MIN_MULT, Math.min(MAX_MULT, base));
            }
        }
        return base;
    }

    public static double getSupplyPressure(MinecraftServer server, MarketItem item) {
        MarketPriceData data = MarketPriceData.get(server);
        double supply      = data.getSupply(item.getItemId());
        double equilibrium = CATEGORY_EQUILIBRIUM.getOrDefault(item.getCategory(), 1.0);
        double exponent    = 1.2 * item.getVolatility();
        // Supply equal to equilibrium gives 1.0; supply at half of equilibrium with volatility 1
        // gives 2^1.2, about 2.30.
        double raw         = Math.pow(equilibrium / supply, exponent);
        return Math.min(raw, SUPPLY_PRICE_CAP);
    }

    /**
     * When the average player balance exceeds WEALTH_SCALE_THRESHOLD,
     * all prices increase slightly.
     */
    public static double getWealthScaleFactor(MinecraftServer server) {
        double avgBalance = getAverageBalance(server);
        // The factor is never below 1.0, so low average wealth never lowers prices.
        if (avgBalance <= WEALTH_SCALE_THRESHOLD) return 1.0;
        
        // Logarithmic curve: 1.0 += log2(ratio) * factor
        // Growth flattens out for very high balances rather than scaling linearly.
        double ratio = avgBalance / WEALTH_SCALE_THRESHOLD;
        double doublings = Math.log(ratio) / Math.log(2.0);
        return 1.0 + doublings * WEALTH_SCALE_FACTOR;
    }

    private static double getAverageBalance(MinecraftServer server) {
        PlayerWealthData wealth = PlayerWealthData.get(server);
        Map<UUID, Long> allBalances = wealth.getAllBalances();
        // An empty balance map returns the threshold itself, which yields a factor of exactly 1.0.
        if (allBalances.isEmpty()) return 500.0; // No balances yet: assume the threshold
        double total = allBalances.values().stream().mapToLong(Long::longValue).sum();
        return total / allBalances.size();
    }

    // ── Price Impact ───────────────────────────────────────────────

    public static void onBuy(MinecraftServer server, MarketItem item, int qty) {
        MarketPriceData data = MarketPriceData.get(server);
        // Quantities above 64 have the same effect as 64.
        int units = Math.min(qty, 64);

        double m     = data.getMultiplier(item.getItemId());
        // Each started group of eight units adds 0.02 to 0.05, times volatility: 20 units gives
        // ceil(2.5) = 3 groups, so 0.06 to 0.15 at volatility 1.
        double push  = (0.02 + RANDOM.nextDouble() * 0.03) * Math.ceil(units / 8.0) * item.getVolatility();
        data.setMultiplier(item.getItemId(), m + push);

        double s     = data.getSupply(item.getItemId());
        double drain = SUPPLY_SHIFT_PER_UNIT * units;
        data.setSupply(item.getItemId(), s - drain);
    }

    public static void onSell(MinecraftServer server, MarketItem item, int qty) {
        MarketPriceData data = MarketPriceData.get(server);
        int units = Math.min(qty, 64);

        double m     = data.getMultiplier(item.getItemId());
        double push  = (0.02 + RANDOM.nextDouble() * 0.03) * Math.ceil(units / 8.0) * item.getVolatility();
        // Mirrors onBuy with the same push formula, but the multiplier moves down and supply moves
        // up.
        data.setMultiplier(item.getItemId(), m - push);

        double s     = data.getSupply(item.getItemId());
        double flood = SUPPLY_SHIFT_PER_UNIT * units;
        data.setSupply(item.getItemId(), s + flood);
    }

    // ── Drift ─────────────────────────────────────────────────────

    public static void driftAll(MinecraftServer server) {
        MarketPriceData data = MarketPriceData.get(server);

        for (MarketItem item : MarketRegistry.getActiveItems()) {
            String id           = item.getItemId();
            ItemCategory cat    = item.getCategory();
            double equilibrium  = CATEGORY_EQUILIBRIUM.getOrDefault(cat, 1.0);

            // Supply
            if (!data.getAllSupplyLevels().containsKey(id)) {
                data.setSupply(id, equilibrium);
            }

            // Continuous inflation: the baseline rises on every drift,
            // regardless of player count.
            double baseline = data.getInflationBaseline(id);
            // The baseline climbs on every drift whether or not the item is traded, so recovery
            // pulls multipliers steadily upward.
            baseline += INFLATION_PER_DRIFT * item.getVolatility();
            data.setInflationBaseline(id, baseline);

            // Multiplier
            double m           = data.getMultiplier(id);
            // The drift is uniform in plus or minus 0.02 × volatility.
            double drift       = (RANDOM.nextDouble() * 2.0 - 1.0) * PASSIVE_DRIFT_RANGE * item.getVolatility();
            double recovery    = (baseline - m) * RECOVERY_RATE;
            // Drift and recovery are both computed from the pre-update multiplier.
            data.setMultiplier(id, m + drift + recovery);

            // Supply
            double s      = data.getSupply(id);
            double trickle = CATEGORY_TRICKLE.getOrDefault(cat, 0.02);
            s += trickle;
            double pull   = (equilibrium - s) * SUPPLY_PULL_RATE;
            // The pull runs after the trickle, so supply settles at equilibrium + 19 × trickle
            // rather than at equilibrium; for FOOD that is 1.20 + 1.14 = 2.34.
            s += pull;
            data.setSupply(id, s);
        }
    }

    // ── Top movers ────────────────────────────────────────────────

    public static List<Object[]> getTopMovers(MinecraftServer server, int n) {
        MarketPriceData data = MarketPriceData.get(server);
        List<Object[]> changes = new ArrayList<>();

        for (MarketItem item : MarketRegistry.getActiveItems()) {
            double current = data.getMultiplier(item.getItemId());
            double snapshot = data.getSnapshotMultiplier(item.getItemId());
            // A zero snapshot would make the percentage divide by zero.
            if (snapshot == 0) continue;
            double pctChange = ((current - snapshot) / snapshot) * 100.0;
            // Each entry holds the id, the display name and the percentage as a boxed Double,
            // which the comparator casts back.
            changes.add(new Object[]{ item.getItemId(), item.getDisplayName(), pctChange });
        }

        // Sorting by absolute change, largest first, ranks falls alongside rises.
        changes.sort((a, b) -> Double.compare(
            Math.abs((double) b[2]), Math.abs((double) a[2])));

        // An n larger than the list size returns every entry.
        return changes.subList(0, Math.min(n, changes.size()));
    }
}
