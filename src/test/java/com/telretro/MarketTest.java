/*
 * Exercises the market block's screen end to end: browsing by tab, search and page, buying and
 * selling with quantities, refusals, and the overdue-loan lockout. Prices are read from
 * PriceManager before a trade, so the checks on money use the price that was quoted at the time.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.data.LoanApplication;
import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class MarketTest extends HostTestBase {

    /**
     * These helpers read wheat's current buy and sell price through its MarketRegistry entry.
     */
    private long wheatBuy() { return PriceManager.getBuyPrice(server(), MarketRegistry.getById("minecraft:wheat").get()); }

    private long wheatSell() { return PriceManager.getSellPrice(server(), MarketRegistry.getById("minecraft:wheat").get()); }

    @Test
    void browseTabsSearchAndPages() {
        use(MARKET_X);
        String all = screen();
        assertTrue(all.contains("\"Wheat\"") && all.contains("\"Page 1/"), all);
        assertTrue(all.contains("[Food]") && all.contains("[Ore]") && all.contains("[Mob Drops]") && all.contains("[Rare]"));
        click("Ore");
        String ore = screen();
        assertFalse(ore.contains("\"Wheat\""), ore);
        assertTrue(ore.contains("\"Iron Ingot\""), ore);
        click("All");
        fill(0, "diamond");
        String found = screen();
        assertTrue(found.contains("\"Diamond\"") && !found.contains("\"Wheat\""), found);
        fill(0, "");
        // ">" steps to the next page once the search is cleared.
        click(">");
        assertTrue(screen().contains("\"Page 2/"));
    }

    @Test
    void buyWithQuantityMovesMoneyAndItems() {
        long price = wheatBuy();
        use(MARKET_X);
        // Buy acts on the first listed item, Wheat, and each "+" adds one unit, taking x1 to x3.
        click("Buy");
        click("+");
        click("+");
        assertTrue(screen().contains("\"x3\""));
        click("Confirm");
        assertEquals(3, count(alice, "Wheat"));
        // The price is read before buying, so the total is exactly three times the pre-trade
        // price.
        assertEquals(500 - 3 * price, balance(alice));
        assertTrue(MarketPriceData.get(server()).getSupply("minecraft:wheat") < 1.0);
        host.give("Alice", "minecraft:stone", 35 * 64);
        host.give("Alice", "minecraft:wheat", 60);
        click("Buy");
        click("+");
        click("+");
        click("Confirm");
        // 3 + 60 = 63 wheat with one free stack slot, so buying 3 more fills the stack to 64 and 2
        // are dropped.
        assertEquals(64, count(alice, "Wheat"));
        assertEquals("[drop] Alice: Wheat x2", out.get(out.size() - 1));
    }

    @Test
    void sellMovesItemsAndMoney() {
        host.give("Alice", "minecraft:wheat", 10);
        long price = wheatSell();
        use(MARKET_X);
        click("Sell");
        click("Confirm");
        // Selling without changing the quantity sells one wheat for one sell price.
        assertEquals(9, count(alice, "Wheat"));
        assertEquals(500 + price, balance(alice));
    }

    @Test
    void refusedTrades() {
        setBalance(alice, 0);
        use(MARKET_X);
        click("Buy");
        click("Confirm");
        assertTrue(lastMessage(alice).startsWith("Insufficient funds! Need"), lastMessage(alice));
        assertEquals(0, count(alice, "Wheat"));
        click("Sell");
        click("Confirm");
        assertEquals("You don't have any Wheat.", lastMessage(alice));
        // Supply 0.05 counts as out of stock. The screen is closed and reopened so that Buy is
        // redrawn as inactive.
        MarketPriceData.get(server()).setSupply("minecraft:wheat", 0.05);
        setBalance(alice, 500);
        host.close();
        use(MARKET_X);
        assertTrue(screen().contains("[Buy] [inactive]"));
    }

    @Test
    void overdueLoanLocksTheMarketUnlessTheToggleIsOff() {
        LoanData loans = LoanData.get(server());
        // Marking Alice's loan OVERDUE blocks both market buys and Trade Post buys.
        loans.submitApplication(server(), alice.m_20148_(), "Alice", 100, LoanApplication.RateType.FIXED, 3, List.of(), 0);
        loans.getByPlayer(alice.m_20148_()).get(0).setStatus(LoanApplication.Status.OVERDUE);
        use(MARKET_X);
        click("Buy");
        click("Confirm");
        assertTrue(lastMessage(alice).contains("Market access locked"), lastMessage(alice));
        assertEquals(0, count(alice, "Wheat"));
        host.give("Bob", "minecraft:wheat", 10);
        host.command("Bob", "/tradelist wheat 10 3");
        click("Trade Post");
        click("Buy");
        click("Confirm");
        assertTrue(lastMessage(alice).contains("Market access locked"), lastMessage(alice));
        click("All");
        // The toggle is switched from the console, and the next buy goes through, giving one
        // wheat.
        host.console("markettoggle loanlockout off");
        click("Buy");
        click("Confirm");
        assertEquals(1, count(alice, "Wheat"));
    }
}
