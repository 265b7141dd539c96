/*
 * Covers the server request cycle from ServerRequestManager. A request starts after a tick with
 * two players online, shows a boss bar, warns near the end, penalises on expiry and pays out when
 * the contribution block fills it. Prices are compared with plainBuy, a buy price rebuilt from
 * PriceManager's parts without any request effect, to measure the request's markup and its
 * removal.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;
import com.telretro.request.ServerRequestManager;

import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class RequestTest extends HostTestBase {

    private ServerRequestManager requests() { return ServerRequestManager.get(server()); }

    private MarketItem diamond() { return MarketRegistry.getById("minecraft:diamond").get(); }

    /** Buy price without any request effect, from the parts PriceManager multiplies. */
    private long plainBuy(MarketItem item) {
        return Math.max(1L, Math.round(item.getBasePrice() * PriceManager.getEffectiveMultiplier(server(), item)
                * PriceManager.getWealthScaleFactor(server()) * PriceManager.getSupplyPressure(server(), item)));
    }

    /**
     * Contribution slots are drawn with text starting "#index ". The click lands 8 pixels in from
     * the slot's corner.
     */
    private void clickSlot(int index) {
        Drawn slot = host.render().stream().filter(d -> d.text().startsWith("#" + index + " ")).findFirst().orElseThrow();
        host.click(slot.x() + 8, slot.y() + 8);
    }

    @Test
    void requestFiresWithTwoPlayersWarnsAndPenalisesOnExpiry() {
        // One tick with Alice and Bob online is enough to start a request and its single boss bar.
        host.tick(1);
        assertTrue(requests().isRequestActive());
        assertTrue(lastMessage(bob).startsWith("[Exchange] "));
        assertEquals(1, alice.getBossBars().size());
        // After 108000 ticks the 30-minute warning has appeared, and another 36000 ticks end the
        // request.
        host.tick(72000 * 3 / 2);
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.startsWith("[Exchange] [30 MIN WARNING] Still need")));
        host.tick(72000 / 2);
        assertFalse(requests().isRequestActive());
        assertTrue(alice.getBossBars().isEmpty());
        // On expiry Alice's balance drops to 0 and diamond's buy price rises to about 1.25 times
        // plainBuy.
        assertEquals(0, balance(alice));
        assertEquals(Math.round(plainBuy(diamond()) * 1.25), PriceManager.getBuyPrice(server(), diamond()), 1);
        setBalance(alice, 500);
        use(MARKET_X);
        fill(0, "golden apple");
        click("Buy");
        // The regex pulls N out of the drawn "Total: $N" line, so the test checks the quoted total
        // against the actual charge.
        long quoted = Long.parseLong(screen().replaceAll("(?s).*\"Total: \\$(\\d+)\".*", "$1"));
        click("Confirm");
        assertEquals(500 - quoted, balance(alice));
        host.tick(72000);
        // A further 72000 ticks remove the markup, and the buy price equals plainBuy again.
        assertEquals(plainBuy(diamond()), PriceManager.getBuyPrice(server(), diamond()));
    }

    @Test
    void noRequestWithOnePlayer() {
        host.leave("Bob");
        host.tick(10);
        assertFalse(requests().isRequestActive());
        use(CONTRIBUTION_X);
        assertEquals("[Exchange] No active server request right now.", lastMessage(alice));
        assertEquals(null, host.openScreen());
    }

    @Test
    void contributeOnTheScreenAndByClosingIt() {
        host.tick(1);
        String id = requests().getRequestItemId();
        int qty = requests().getRequestQty();
        host.give("Alice", id, qty);
        host.give("Alice", "minecraft:stick", 1);
        use(CONTRIBUTION_X);
        assertTrue(screen().contains("\"Contribution Block\""));
        // The requested items start at slot 28, with a second stack at 29 when qty exceeds 64.
        // Clicking 28 then 0 moves that stack into the contribution slot.
        clickSlot(28);
        clickSlot(0);
        click("Contribute");
        int first = Math.min(qty, 64);
        assertEquals(first, requests().getContributed());
        if (qty > first) {
            clickSlot(29);
            clickSlot(0);
            // Closing the screen contributes what is left in the slot, which completes the
            // request.
            host.close();
        }
        assertFalse(requests().isRequestActive());
        // The payout pool is qty × base price × 1.5, rounded, and it goes entirely to Alice as the
        // only contributor.
        long pool = Math.round(qty * MarketRegistry.getById(id).get().getBasePrice() * 1.5);
        assertEquals(500 + pool, balance(alice));
        host.tick(72000 / 2 + 1);
        assertFalse(requests().isRequestActive());
        // After the request ends, diamond sells at 0.6 × 1.25 of its buy price.
        assertEquals(Math.round(PriceManager.getBuyPrice(server(), diamond()) * 0.6 * 1.25),
                PriceManager.getSellPrice(server(), diamond()), 1);
    }

    @Test
    void wrongItemLeftInTheSlotIsReturnedOnClose() {
        host.tick(1);
        host.give("Alice", "minecraft:stick", 3);
        use(CONTRIBUTION_X);
        clickSlot(28);
        clickSlot(0);
        // The sticks leave the inventory while in the slot and come back with a refusal message
        // only when the screen closes.
        assertEquals(0, count(alice, "Stick"));
        host.close();
        assertEquals("[Exchange] That item isn't what's being requested right now.", lastMessage(alice));
        assertEquals(3, count(alice, "Stick"));
        assertEquals(0, requests().getContributed());
    }

    @Test
    void joiningPlayersSeeTheBarAndStoppingClearsTheCache() {
        host.tick(1);
        ServerPlayer carol = host.join("Carol");
        assertEquals(1, carol.getBossBars().size());
        host.leave("Carol");
        assertTrue(carol.getBossBars().isEmpty());
        ServerRequestManager before = requests();
        restart();
        // restart() yields a new manager instance, yet the request is still active and the bar
        // reappears after one tick.
        assertNotSame(before, requests());
        assertTrue(requests().isRequestActive());
        host.tick(1);
        assertEquals(1, alice.getBossBars().size());
    }
}
