/*
 * Drives the bank block's screen through HostTestBase. Each test opens the screen with
 * use(BANK_X), acts by filling edit boxes and clicking labels, then checks three things: the drawn
 * screen text, the balances held in PlayerWealthData and the players' last messages. Alice and Bob
 * both start at 500 EMD, so every expected balance is an offset from that.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.data.PlayerWealthData;

import org.junit.jupiter.api.Test;

class BankTest extends HostTestBase {

    /**
     * Edit box 0 takes the recipient and box 1 the amount, counted in draw order. Send only opens
     * a confirmation step, so money moves only after a later Confirm click.
     */
    private void transfer(String name, String amount) {
        fill(0, name);
        fill(1, amount);
        click("Send");
    }

    @Test
    void openShowsBalanceTransactionsAndPendingItems() {
        PlayerWealthData.get(server()).addPendingItem(alice.m_20148_(), stack("minecraft:diamond", 3));
        use(BANK_X);
        String s = screen();
        assertTrue(s.startsWith("screen: Bank"), s);
        assertTrue(s.contains("\"Balance: 500 EMD\""), s);
        assertTrue(s.contains("\"Pending Items (1)\""), s);
        assertTrue(s.contains("\"Diamond x3\""), s);
    }

    @Test
    void transferAfterConfirmMovesMoney() {
        use(BANK_X);
        transfer("Bob", "120");
        assertTrue(screen().contains("\"Send 120 EMD to\""));
        click("Confirm");
        // 120 taken from 500 leaves Alice with 380 and lifts Bob from 500 to 620.
        assertEquals(380, balance(alice));
        assertEquals(620, balance(bob));
        assertTrue(screen().contains("\"Sent to Bob\""));
        assertEquals("Alice sent you 120 EMD.", lastMessage(bob));
    }

    @Test
    void takeMovesPendingItemToInventoryAndDropsWhatDoesNotFit() {
        PlayerWealthData.get(server()).addPendingItem(alice.m_20148_(), stack("minecraft:wheat", 10));
        // The 35 stacks of stone leave room for one wheat stack of 64, as the assertions expect.
        // 60 wheat given plus 10 pending makes 70, so 6 must go to the drop line in out.
        host.give("Alice", "minecraft:stone", 35 * 64);
        host.give("Alice", "minecraft:wheat", 60);
        use(BANK_X);
        click("Take");
        assertEquals(64, count(alice, "Wheat"));
        assertEquals("[drop] Alice: Wheat x6", out.get(out.size() - 1));
        // Taking clears the pending list entirely, and the Take button is no longer drawn.
        assertTrue(PlayerWealthData.get(server()).getPendingItems(alice.m_20148_()).isEmpty());
        assertTrue(!screen().contains("[Take]"));
    }

    @Test
    void transferRefusals() {
        use(BANK_X);
        // Each refusal is seen only through Alice's last message, and her balance is still 500
        // after all three.
        transfer("Alice", "10");
        click("Confirm");
        assertEquals("You cannot transfer to yourself.", lastMessage(alice));
        transfer("Carol", "10");
        click("Confirm");
        assertEquals("Player 'Carol' is not online.", lastMessage(alice));
        transfer("Bob", "9999");
        click("Confirm");
        assertEquals("Insufficient funds.", lastMessage(alice));
        assertEquals(500, balance(alice));
    }

    @Test
    void emptyOrNonNumericAmountOpensNoConfirmation() {
        use(BANK_X);
        // Neither an empty amount nor a non-numeric one may reach the Confirm step, so no money
        // moves.
        transfer("Bob", "");
        transfer("Bob", "abc");
        assertTrue(!screen().contains("Confirm"));
        assertEquals(500, balance(alice));
    }
}
