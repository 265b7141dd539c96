/*
 * Runs chat and console commands against the running server and checks each reply. The replies are
 * read as Alice's latest message, and the effects are read from PlayerWealthData, MarketPriceData,
 * PlayerListingData and LoanData. Operator-only commands are first shown failing, then run again
 * after host.op grants Alice the rights. Several tests flip /markettoggle features and then
 * exercise the screen path each feature guards.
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
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CommandsTest extends HostTestBase {

    /**
     * The null sender runs the line as Alice, the local client. The result is her newest message,
     * or "" if she has none.
     */
    private String run(String line) {
        host.command(null, line);
        return lastMessage(alice);
    }

    private boolean said(String text) { return alice.getMessages().contains(text); }

    @Test
    void balanceCommands() {
        assertEquals("Your balance: 500 EMD", run("/bal"));
        assertEquals("Your balance: 500 EMD", run("/balance"));
    }

    @Test
    void payMovesMoneyAndChecksItsArguments() {
        assertEquals("Sent 50 EMD to Bob.", run("/pay Bob 50"));
        assertEquals(550, balance(bob));
        // An amount of 0 is refused by the argument's minimum of 1 and an offline name is refused
        // too, so only the first 50 leaves Alice, giving 450.
        assertEquals("Long must not be less than 1, found 0", run("/pay Bob 0"));
        assertEquals("Player 'Carol' is not online.", run("/pay Carol 5"));
        assertEquals(450, balance(alice));
    }

    @Test
    void operatorBalanceCommands() {
        // Before Alice is an operator, /balanceof does not parse at all, so the generic parse
        // error comes back.
        assertEquals("Unknown or incomplete command", run("/balanceof Bob"));
        host.op("Alice");
        assertEquals("Bob's balance: 500 EMD", run("/balanceof Bob"));
        assertEquals("Set Bob's balance to 1000 EMD", run("/setbal Bob 1000"));
        assertEquals(1000, balance(bob));
        assertEquals("Your balance has been set to 1000 EMD.", lastMessage(bob));
    }

    @Test
    void marketEventCommand() {
        host.op("Alice");
        // Bare /marketevent lists the event names, and gold_rush must be among them.
        assertTrue(run("/marketevent").contains("gold_rush"));
        double gold = MarketPriceData.get(server()).getMultiplier("minecraft:gold_ingot");
        assertEquals("Forced market event: gold_rush", run("/marketevent gold_rush"));
        assertTrue(said("[Market] Gold rush fever! Gold prices skyrocket!"));
        // Forcing gold_rush raises the gold ingot multiplier above the value read before the
        // event.
        assertTrue(MarketPriceData.get(server()).getMultiplier("minecraft:gold_ingot") > gold);
        assertEquals("Unknown event: \"nosuch\". Use /marketevent list.", run("/marketevent nosuch"));
        assertEquals("Active market event cleared.", run("/marketevent clear"));
    }

    @Test
    void marketDriftAndPrices() {
        host.op("Alice");
        MarketPriceData data = MarketPriceData.get(server());
        assertEquals("Drift tick applied.", run("/marketdrift"));
        assertTrue(data.getInflationBaseline("minecraft:diamond") > 1.0);
        run("/marketprices ore");
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.contains("Iron Ingot") && m.contains("buy:")));
        // The ore category lists Iron Ingot with a buy price and leaves out Wheat.
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("Wheat ")));
    }

    @Test
    void marketToggleSwitchesFeaturesThatTheCodeChecks() {
        host.op("Alice");
        run("/markettoggle");
        assertTrue(said("[ON]  Player market access (marketaccess)"));
        assertEquals("[OFF] Player market access", run("/markettoggle marketaccess off"));
        assertEquals("Unknown feature: nosuch. Use /markettoggle to list all.", run("/markettoggle nosuch on"));
        // With marketaccess off, a buy still reaches Confirm but is refused with the closed-market
        // message.
        use(MARKET_X);
        click("Buy");
        click("Confirm");
        assertEquals("[Market] The market is currently closed.", lastMessage(alice));
        run("/markettoggle morningreport off");
        // With morningreport off, 3000 ticks pass and no message mentions the morning report.
        host.tick(3000);
        assertFalse(alice.getMessages().stream().anyMatch(m -> m.contains("MORNING REPORT")));
    }

    /**
     * Lists a stack from the inventory after raising the price once with +50. With the price
     * warning on, that raised price draws the warning seen at the first listing.
     */
    private void listAtPremium(String itemName) {
        click("+ List from Inventory");
        click(itemName);
        click("+50");
        click("List It");
    }

    @Test
    void otherTogglesSwitchTheirChecks() {
        host.op("Alice");
        host.give("Alice", "minecraft:wheat", 10);
        host.give("Alice", "minecraft:bread", 10);
        use(MARKET_X);
        click("Trade Post");
        listAtPremium("Wheat");
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.startsWith("[Trade Post] Warning: market price is")));
        run("/markettoggle pricewarning off");
        run("/markettoggle listingcreation off");
        listAtPremium("Bread");
        assertEquals("[Trade Post] Listing creation is currently disabled.", lastMessage(alice));
        run("/markettoggle listingcreation on");
        listAtPremium("Bread");
        List<String> m = alice.getMessages();
        // The newest message is the listing and the one before it carries no warning, so turning
        // pricewarning off removed the warning message.
        assertTrue(m.get(m.size() - 1).startsWith("[Trade Post] Listed 10x Bread") && !m.get(m.size() - 2).contains("Warning"));

        run("/markettoggle tradepostbroadcast off");
        host.give("Bob", "minecraft:carrot", 10);
        host.command("Bob", "/tradelist carrot 10 1");
        click("Buy");
        click("Confirm");
        // With tradepostbroadcast off, the seller still gets the direct message naming the buyer.
        assertTrue(lastMessage(bob).startsWith("[Trade Post] Alice bought your Carrot listing"), lastMessage(bob));

        run("/markettoggle expirynotify off");
        host.leave("Bob");
        // Bob is offline, and 144_001 ticks later his listing is gone with no expiry note in
        // Alice's messages while expirynotify is off.
        host.tick(144_001);
        assertTrue(PlayerListingData.get(server()).getAll().isEmpty());
        assertTrue(alice.getMessages().stream().noneMatch(s -> s.contains("listing expired")));
    }

    @Test
    void marketPriceAndSupplyCommands() {
        run("/marketprice wheat");
        assertTrue(said("--- Wheat ---"));
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.startsWith("Live buy: $")));
        // /supplyset is hidden from non-operators, so it fails to parse.
        assertEquals("Unknown or incomplete command", run("/supplyset wheat 0.5"));
        host.op("Alice");
        MarketItem wheat = MarketRegistry.getById("minecraft:wheat").get();
        long before = PriceManager.getBuyPrice(server(), wheat);
        assertEquals("Set supply of minecraft:wheat to 0.50", run("/supplyset wheat 0.5"));
        assertEquals("Supply for minecraft:wheat: 0.500", run("/supplyget wheat"));
        // Halving wheat supply to 0.5 raises its buy price. The argument's upper bound of 4.0 then
        // refuses 9.
        assertTrue(PriceManager.getBuyPrice(server(), wheat) > before);
        assertEquals("Double must not be more than 4.0, found 9.0", run("/supplyset wheat 9"));
    }

    @Test
    void tradeCommands() {
        host.give("Alice", "minecraft:wheat", 10);
        // Listing 10 wheat at 2 each charges a fee of 1 and takes all 10 from the inventory, so a
        // second identical listing finds 0.
        assertTrue(run("/tradelist wheat 10 2").startsWith("[Trade Post] Listed 10x Wheat at $2/unit. Fee: $1."));
        // Everything from " — " onward is cut off, leaving only the seller, quantity and unit
        // price.
        assertEquals("- Alice: 10x Wheat at $2/u", run("/tradelistings").replaceAll(" — .*", ""));
        assertEquals("[Trade Post] You only have 0x Wheat in your inventory.", run("/tradelist wheat 10 2"));
        host.op("Alice");
        assertEquals("[Trade Post] Cleared 1 listing(s). Items returned to sellers.", run("/tradeclear"));
        assertTrue(PlayerListingData.get(server()).getAll().isEmpty());
        // /tradeclear hands the 10 wheat back as Alice's first pending item rather than into her
        // inventory.
        assertEquals(10, PlayerWealthData.get(server()).getPendingItems(alice.m_20148_()).get(0).m_41613_());
        assertEquals("[Trade Post] No active listings.", run("/tradelistings"));
    }

    @Test
    void loanStatusCommands() {
        assertEquals("Alice has no active loans.", run("/loanstatus"));
        // Bob applies for 200 at a FIXED rate over 3 with no collateral, which leaves a PENDING
        // loan.
        LoanData.get(server()).submitApplication(server(), bob.m_20148_(), "Bob", 200,
                LoanApplication.RateType.FIXED, 3, List.of(), 0);
        assertEquals("Unknown or incomplete command", run("/loanstatusof Bob"));
        host.op("Alice");
        run("/loanstatusof Bob");
        assertTrue(alice.getMessages().stream().anyMatch(m -> m.contains("PENDING $200")));
    }

    @Test
    void loanDebtAndCooldownCommands() {
        LoanData.get(server()).submitApplication(server(), alice.m_20148_(), "Alice", 200,
                LoanApplication.RateType.FIXED, 3, List.of(), 0);
        run("/loandebt");
        // One submitted application puts Alice's debt at 0.080 against a 0.20 cap.
        assertTrue(said("[Loan Debt] Alice: debt=0.080/0.20 cap | decays over 7 days"));
        assertEquals("[Loan Cooldown] Alice: None active", run("/loancooldown"));
        // Before operator rights, the clear argument is rejected as incorrect.
        assertEquals("Incorrect argument for command", run("/loandebt clear Alice"));
        host.op("Alice");
        assertEquals("[Treasury] Cleared loan debt for Alice.", run("/loandebt clear Alice"));
        assertEquals(0.0, LoanData.get(server()).getDecayedDebt(alice.m_20148_(), 0));
        assertEquals("[Treasury] Cleared loan cooldown for Bob.", run("/loancooldown clear Bob"));
    }

    @Test
    void loanForceAndRisk() {
        host.op("Alice");
        LoanData loans = LoanData.get(server());
        loans.submitApplication(server(), bob.m_20148_(), "Bob", 200, LoanApplication.RateType.FIXED, 3, List.of(), 0);
        assertEquals("[Treasury] Force-approved all pending loans for Bob.", run("/loanforce approve Bob"));
        assertEquals(LoanApplication.Status.ACTIVE, loans.getByPlayer(bob.m_20148_()).get(0).getStatus());
        // Force-approval makes the loan ACTIVE and pays its 200 onto Bob's 500, giving 700.
        assertEquals(700, balance(bob));
        run("/loanrisk Bob 500");
        // For 500, collateral lowers the risk from 0.468 to 0.068, and both stay under the 0.75
        // deny line.
        assertTrue(said("  No collateral: 0.468 | With collateral: 0.068 (deny > 0.75)"), String.join("\n", alice.getMessages()));
        assertEquals("Player not online.", run("/loanrisk Carol 500"));
    }

    private void pledge(String itemId) {
        LoanData.get(server()).submitApplication(server(), bob.m_20148_(), "Bob", 100, LoanApplication.RateType.FIXED, 3,
                List.of(stack(itemId, 5)), 0);
    }

    /**
     * Bob's iron pledge is denied and his diamond pledge approved. Carol then joins with 2000 and
     * leaves, so the reset's ranking covers an offline player above Bob's 900.
     */
    @Test
    void seasonResetNeedsConfirmAndReturnsEachPledgeOnce() {
        host.op("Alice");
        pledge("minecraft:iron_ingot");
        run("/loanforce deny Bob");
        pledge("minecraft:diamond");
        run("/loanforce approve Bob");
        setBalance(bob, 900);
        ServerPlayer carol = host.join("Carol");
        setBalance(carol, 2000);
        host.leave("Carol");
        assertEquals("Unknown or incomplete command", run("/seasonreset"));
        assertEquals("[Season Reset] Done. Balances, listings, and prices reset.", run("/seasonreset confirm"));
        // The offline player is listed by carol.m_20148_() instead of by name.
        assertTrue(said("#1 " + carol.m_20148_() + " — $2000"));
        assertTrue(said("#2 Bob — $900"));
        // The reset puts every balance back to 500, offline players included.
        assertEquals(500, balance(bob));
        assertEquals(500, balance(carol));
        // Index 1 is the approved application. Repaying it after the reset must leave exactly two
        // pending collateral entries, one per pledge.
        LoanApplication active = LoanData.get(server()).getByPlayer(bob.m_20148_()).get(1);
        LoanData.get(server()).repay(server(), bob.m_20148_(), active.getLoanId(), 500);
        assertEquals(2, PlayerWealthData.get(server()).getPendingCollateral(bob.m_20148_()).size());
    }

    @Test
    void tabSuggestions() {
        // raw_gold is suggested for "gold", so matching is not limited to the start of the id's
        // path.
        assertEquals(List.of("gold_ingot", "gold_nugget", "golden_apple", "raw_gold"), host.suggest("/marketprice gold"));
        assertEquals(List.of("diamond"), host.suggest("/tradelist diam"));
        // The feature names are suggested only to operators.
        assertEquals(List.of(), host.suggest("/markettoggle ev"));
        host.op("Alice");
        assertTrue(host.suggest("/markettoggle ev").contains("events"));
    }

    @Test
    void consoleHasNoPlayer() {
        // /bal needs a player and fails from the console, while /setbal runs from the console
        // without one.
        host.console("bal");
        assertEquals("[Server] Must be a player.", out.get(out.size() - 1));
        host.console("setbal Alice 42");
        assertEquals(42, balance(alice));
    }
}
