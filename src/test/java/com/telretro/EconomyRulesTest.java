/*
 * Calls PriceManager and PlayerListingData directly against the running server's MarketPriceData
 * and checks the numbers they derive. Supply, multiplier and demand values are set by hand first,
 * so each expected figure can be traced from those inputs rather than from the screens.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The price engine and the Trade Post's system-buy rules, on a running server. */
class EconomyRulesTest extends HostTestBase {

    private MarketItem item(String id) { return MarketRegistry.getById(id).get(); }

    /**
     * Builds a listing of qty of the item by Bob at the given unit price. A fresh random UUID
     * keeps each call's listing distinct.
     */
    private PlayerListing listing(String id, int qty, long price) {
        return new PlayerListing(UUID.randomUUID(), bob.m_20148_(), "Bob", id,
                stack(id, qty), price, 0, 100_000);
    }

    @Test
    void supplyPressureWealthScaleAndStock() {
        MarketItem diamond = item("minecraft:diamond");
        MarketPriceData data = MarketPriceData.get(server());
        data.setSupply("minecraft:diamond", 0.5);
        // At supply 0.5 the expected pressure is 1.0 raised to a power, which is exactly 1. At
        // 0.05 it is 20, that is 1 / 0.05, and that low supply also counts as out of stock.
        assertEquals(Math.pow(1.0, 1.2 * diamond.getVolatility()), PriceManager.getSupplyPressure(server(), diamond), 1e-9);
        data.setSupply("minecraft:diamond", 0.05);
        assertEquals(20.0, PriceManager.getSupplyPressure(server(), diamond), 1e-9);
        assertTrue(PriceManager.isOutOfStock(server(), diamond));
        data.setSupply("minecraft:diamond", 1.0);
        assertFalse(PriceManager.isOutOfStock(server(), diamond));
        assertEquals(1.0, PriceManager.getWealthScaleFactor(server()), 1e-9);
        setBalance(alice, 1500);
        setBalance(bob, 500);
        // Balances of 1500 and 500 give a wealth scale of 1.12, against 1.0 when both are at 500.
        // The sell price is the buy price times 0.6, rounded.
        assertEquals(1.12, PriceManager.getWealthScaleFactor(server()), 1e-9);
        assertEquals(Math.round(PriceManager.getBuyPrice(server(), diamond) * 0.6), PriceManager.getSellPrice(server(), diamond));
    }

    @Test
    void buyingPushesPriceUpAndSupplyDownSellingTheReverse() {
        MarketItem iron = item("minecraft:iron_ingot");
        MarketPriceData data = MarketPriceData.get(server());
        PriceManager.onBuy(server(), iron, 16);
        assertTrue(data.getMultiplier("minecraft:iron_ingot") > 1.0);
        // Buying 16 takes 0.16 off supply, 0.01 per unit. Selling 100 then adds 0.64, 0.0064 per
        // unit, yet leaves the multiplier under 1.1.
        assertEquals(1.0 - 0.16, data.getSupply("minecraft:iron_ingot"), 1e-9);
        PriceManager.onSell(server(), iron, 100);
        assertEquals(1.0 - 0.16 + 0.64, data.getSupply("minecraft:iron_ingot"), 1e-9);
        assertTrue(data.getMultiplier("minecraft:iron_ingot") < 1.0 + 0.1);
    }

    @Test
    void driftPullsTowardsTheBaselineAndEquilibrium() {
        MarketPriceData data = MarketPriceData.get(server());
        data.setMultiplier("minecraft:diamond", 3.0);
        data.setSupply("minecraft:wheat", 0.2);
        PriceManager.driftAll(server());
        double m = data.getMultiplier("minecraft:diamond");
        assertTrue(m < 3.0 && m > 2.5, "recovery is a sixth of the gap: " + m);
        // Wheat supply 0.2 gains 0.06 plus 5% of the gap to 1.2 measured from 0.26: 0.2 + 0.06 +
        // 0.94 × 0.05 = 0.307.
        assertEquals(0.2 + 0.06 + (1.2 - 0.26) * 0.05, data.getSupply("minecraft:wheat"), 1e-9);
    }

    @Test
    void autoBuyChanceFollowsPriceSupplyAndDemand() {
        PlayerListingData tp = PlayerListingData.get(server());
        long ref = PlayerListingData.getMedianRefPrice(server(), item("minecraft:diamond"));
        // A listing at the median reference price has chance 0.0511, and at three times that price
        // the chance is zero.
        assertEquals(0.0511, PlayerListingData.calcAutoBuyChance(server(), listing("minecraft:diamond", 8, ref), tp, 0), 1e-9);
        assertEquals(0.0, PlayerListingData.calcAutoBuyChance(server(), listing("minecraft:diamond", 8, ref * 3), tp, 0));
        MarketPriceData.get(server()).setSupply("minecraft:diamond", 2.0);
        // With supply doubled to 2.0, even a unit price of 1 gets only 0.02.
        assertEquals(0.02, PlayerListingData.calcAutoBuyChance(server(), listing("minecraft:diamond", 8, 1), tp, 0), 1e-9);
        tp.applyDemandModifier("minecraft:diamond", 5.0, 0);
        // A modifier of 5.0 reads 0.75 at time 0, 0.375 at 12_000 and 0 at 24_000. At time 0 it
        // lifts the chance to 0.02 × 1.375 = 0.0275.
        assertEquals(0.75, tp.getItemDemandModifier("minecraft:diamond", 0), 1e-9);
        assertEquals(0.375, tp.getItemDemandModifier("minecraft:diamond", 12_000), 1e-9);
        assertEquals(0.0, tp.getItemDemandModifier("minecraft:diamond", 24_000), 1e-9);
        assertEquals(0.02 * 1.375, PlayerListingData.calcAutoBuyChance(server(), listing("minecraft:diamond", 8, 1), tp, 0), 1e-9);
    }

    @Test
    void autoBuyQuantityNeverExceedsTheListing() {
        // Quantity is drawn at random, so 50 draws check that it stays within 1..5. An empty
        // listing gives 0.
        for (int i = 0; i < 50; i++) {
            int q = PlayerListingData.calcBuyQuantity(listing("minecraft:diamond", 5, 1), 0.5);
            assertTrue(q >= 1 && q <= 5, "bought " + q);
        }
        assertEquals(0, PlayerListingData.calcBuyQuantity(listing("minecraft:diamond", 0, 1), 0.5));
    }
}
