/*
 * Drives the trade post through screen clicks, the /tradelist command and ticks, checking listings
 * in the saved listing data after each step. It covers listing from the inventory with a fee,
 * buying another player's listing while the market is closed and then open, and delisting into a
 * full inventory. It also covers listings expiring to the bank, a system buyer eventually
 * purchasing a cheap listing, and the rules that reject a listing.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;

import java.util.List;

import org.junit.jupiter.api.Test;

class TradePostTest extends HostTestBase {

    /**
     * Reads the listings fresh from the saved data on each call, so assertions see the state after
     * the last action.
     */
    private List<PlayerListing> listings() { return PlayerListingData.get(server()).getAll(); }

    @Test
    void listFromInventoryTakesItemsAndFee() {
        host.give("Alice", "minecraft:wheat", 20);
        use(MARKET_X);
        click("Trade Post");
        click("+ List from Inventory");
        click("Wheat");
        click("List It");
        assertEquals(1, listings().size());
        assertEquals(20, listings().get(0).getQuantity());
        assertEquals(0, count(alice, "Wheat"));
        // Alice starts at 500 (the buy test ends at 500 - 30 = 470), so any listing fee leaves her
        // below 500.
        assertTrue(balance(alice) < 500);
        assertTrue(lastMessage(alice).startsWith("[Trade Post] Listed 20x Wheat"), lastMessage(alice));
        assertTrue(screen().contains("[Delist]"));
    }

    @Test
    void buyAnotherPlayersListing() {
        host.give("Bob", "minecraft:wheat", 10);
        host.command("Bob", "/tradelist wheat 10 3");
        // Bob's balance is read after his listing fee has been taken, so the payout check later is
        // exactly +30.
        long bobAfterFee = balance(bob);
        use(MARKET_X);
        click("Trade Post");
        host.console("markettoggle marketaccess off");
        // With the market closed, Confirm is rejected with the closed message and the listing is
        // left untouched.
        click("Buy");
        click("Confirm");
        assertEquals("[Trade Post] The market is currently closed.", lastMessage(alice));
        host.console("markettoggle marketaccess on");
        // Bob's pending-item list is filled to its limit. The next buy still succeeds (the listing
        // drops to 9), so a full seller list does not block a purchase.
        for (int i = 0; i < PlayerWealthData.MAX_PENDING_ITEMS; i++)
            PlayerWealthData.get(server()).addPendingItem(bob.m_20148_(), stack("minecraft:stone", 1));
        click("Buy");
        click("Confirm");
        assertEquals(9, listings().get(0).getQuantity());
        click("Buy");
        // MAX buys the remaining 9. The total is 10 items at 3 = 30, so Alice goes from 500 to 470
        // and Bob gains 30.
        click("MAX");
        click("Confirm");
        assertEquals(470, balance(alice));
        assertEquals(bobAfterFee + 30, balance(bob));
        // Each purchase adds its own pending entry for Alice; index 1 is the second purchase of 9.
        assertEquals(9, PlayerWealthData.get(server()).getPendingItems(alice.m_20148_()).get(1).m_41613_());
        assertTrue(listings().isEmpty());
    }

    @Test
    void delistReturnsTheItems() {
        host.give("Alice", "minecraft:wheat", 10);
        host.command("Alice", "/tradelist wheat 10 3");
        assertEquals(0, count(alice, "Wheat"));
        // 35 stacks of stone plus the 60 wheat fill the 36 inventory slots. Of the 10 delisted
        // wheat, 4 top the stack up to 64 and the other 6 are dropped.
        host.give("Alice", "minecraft:stone", 35 * 64);
        host.give("Alice", "minecraft:wheat", 60);
        use(MARKET_X);
        click("Trade Post");
        click("Delist");
        assertEquals(64, count(alice, "Wheat"));
        assertTrue(out.contains("[drop] Alice: Wheat x6"));
        assertTrue(listings().isEmpty());
    }

    @Test
    void listingsExpireToTheBankOrAreBoughtBySystem() {
        host.give("Bob", "minecraft:wheat", 10);
        host.command("Bob", "/tradelist wheat 10 50");
        PlayerListing expensive = listings().get(0);
        // Ticks from the current game time up to the expiry tick, plus one, so the expiry tick is
        // passed.
        host.tick((int) (expensive.getExpiryTick() - server().m_129783_().m_46467_()) + 1);
        assertTrue(listings().isEmpty());
        // All 10 expired items go to Bob's pending bank items rather than his inventory.
        assertEquals(10, PlayerWealthData.get(server()).getPendingItems(bob.m_20148_()).get(0).m_41613_());
        assertEquals("[Trade Post] Your Wheat listing expired. Collect from Bank.", lastMessage(bob));

        host.leave("Bob"); // no server requests (and their penalties) with one player online
        // Runs at most 400 rounds of 7200 ticks each, stopping at the first "purchased for $"
        // message. Whenever the listing is gone, Alice's balance is reset to 500 and 64 wheat are
        // relisted at price 1.
        for (int i = 0; i < 400 && alice.getMessages().stream().noneMatch(m -> m.contains("purchased for $")); i++) {
            if (listings().isEmpty()) {
                setBalance(alice, 500);
                host.give("Alice", "minecraft:wheat", 64);
                host.command("Alice", "/tradelist wheat 64 1");
            }
            host.tick(7200);
        }
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.startsWith("[Trade Post] ") && m.contains("purchased for $")));
    }

    /**
     * Picks an item on the list-from-inventory screen and confirms; the result is read from
     * Alice's last message.
     */
    private void listFromScreen(String itemName) {
        click("+ List from Inventory");
        click(itemName);
        click("List It");
    }

    @Test
    void listingRulesAndFee() {
        host.give("Alice", "minecraft:bread", 3);
        use(MARKET_X);
        click("Trade Post");
        listFromScreen("Bread");
        // Three bread is below the minimum listing quantity of 4, so nothing is listed.
        assertTrue(lastMessage(alice).startsWith("[Trade Post] Minimum listing quantity is 4"), lastMessage(alice));
        host.give("Alice", "minecraft:wheat", 20);
        listFromScreen("Wheat");
        assertTrue(lastMessage(alice).contains("Fee: $1 (3%)"), lastMessage(alice));
        host.give("Alice", "minecraft:wheat", 10);
        listFromScreen("Wheat");
        // A second Wheat listing straight after the first is refused.
        assertTrue(lastMessage(alice).startsWith("[Trade Post] You recently traded Wheat"), lastMessage(alice));
        host.command("Alice", "/tradelist stick 10 2");
        assertTrue(lastMessage(alice).contains("Unknown item 'stick'"), lastMessage(alice));
        // Only the first Wheat listing was created; the bread, second wheat and stick attempts all
        // failed.
        assertEquals(1, listings().size());
    }
}
