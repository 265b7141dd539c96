/*
 * Advances the server tick by tick and across a restart to check the market's timed events and
 * that saved state comes back. The first test checks when the price drift, the morning report, the
 * daily announcement and the insider tip happen. The second test writes a balance, a pending item,
 * a transfer, a supply value, a listing, a loan and the current request item. It then restarts and
 * reads each of them back, ending on the Bank screen.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.data.LoanApplication;
import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;
import com.telretro.request.ServerRequestManager;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServerLifeTest extends HostTestBase {

    @Test
    void pricesDriftEachMinuteAndTheMorningReportComesAtNine() {
        MarketPriceData data = MarketPriceData.get(server());
        // After 1199 ticks no drift has run yet. The 1200th tick records game time 1200, so the
        // drift fires when game time reaches 1200 and not earlier.
        host.tick(1199);
        assertEquals(0, data.getLastDriftGameTime());
        host.tick(1);
        assertEquals(1200, data.getLastDriftGameTime());
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("MORNING REPORT")));
        // 3000 - 1200 - 200 = 1600 more ticks, which brings the total to 2800 ticks. The morning
        // report must have been sent by then.
        host.tick(3000 - 1200 - 200);
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.startsWith("[Market] 📈 MARKET MORNING REPORT")));
        // The first report counts as day 0, so the announcement-day counter is still 0.
        assertEquals(0, data.getLastDailyAnnouncementDay());
        // 24000 + 2900 puts the day time 2900 ticks into the next 24000-tick day. A single tick
        // then moves the announcement day to 1.
        server().m_129783_().setDayTime(24000 + 2900); // slept through the night
        host.tick(1);
        assertEquals(1, data.getLastDailyAnnouncementDay());
        // The insider tip arrives within 1200 ticks of the second day's announcement.
        host.tick(1200);
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.startsWith("[Market] [Insider Tip] ")));
    }

    @Test
    void everythingSurvivesARestart() {
        PlayerWealthData.get(server()).setBalance(alice.m_20148_(), 777);
        PlayerWealthData.get(server()).addPendingItem(alice.m_20148_(), stack("minecraft:emerald", 4));
        // A null sender acts as Alice here: after the restart her balance is expected to be 777 -
        // 7 = 770, with a "Sent to Bob" entry.
        host.command(null, "/pay Bob 7");
        MarketPriceData.get(server()).setSupply("minecraft:wheat", 0.4);
        host.give("Bob", "minecraft:wheat", 10);
        host.command("Bob", "/tradelist wheat 10 3");
        LoanData.get(server()).submitApplication(server(), alice.m_20148_(), "Alice", 300, LoanApplication.RateType.FIXED, 3, List.of(), 0);
        host.tick(1);
        // The request item is read after one tick so it can be compared with the value read after
        // the restart.
        String requestItem = ServerRequestManager.get(server()).getRequestItemId();
        restart();
        assertEquals(770, PlayerWealthData.get(server()).getBalance(alice.m_20148_()));
        assertEquals("Sent to Bob", PlayerWealthData.get(server()).getTransactions(alice.m_20148_()).get(0).getDescription());
        assertEquals(4, PlayerWealthData.get(server()).getPendingItems(alice.m_20148_()).get(0).m_41613_());
        assertEquals(0.4, MarketPriceData.get(server()).getSupply("minecraft:wheat"), 1e-9);
        assertEquals(10, PlayerListingData.get(server()).getAll().get(0).getQuantity());
        assertEquals(300, LoanData.get(server()).getByPlayer(alice.m_20148_()).get(0).getPrincipal());
        assertEquals(requestItem, ServerRequestManager.get(server()).getRequestItemId());
        // The Bank screen shows the restored 770 balance, not only the data store.
        use(BANK_X);
        assertTrue(screen().contains("\"Balance: 770 EMD\""));
    }
}
