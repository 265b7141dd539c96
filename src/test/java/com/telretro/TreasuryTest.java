/*
 * Exercises the treasury through its screen, the /loanrepay command and LoanData called directly.
 * It covers the delayed approval or denial of an application, interest and the overdue lockout,
 * repayment, and the return of collateral. It also covers the amount limits, the 3-loan cap, debt
 * decay, the repayment cooldown and the risk-score formulas. Each loan check reads Alice's first
 * loan afresh through loan().
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.data.LoanApplication;
import com.telretro.data.LoanApplication.Status;
import com.telretro.data.LoanData;
import com.telretro.data.PlayerWealthData;

import java.util.List;

import org.junit.jupiter.api.Test;

class TreasuryTest extends HostTestBase {

    /**
     * Alice's first loan; each test here creates one loan for her before calling this, except the
     * limits test, which reads all of her loans directly.
     */
    private LoanApplication loan() { return LoanData.get(server()).getByPlayer(alice.m_20148_()).get(0); }

    /** Applies for the screen's default loan ($500, 7 days, fixed) and lets it be decided. */
    private void borrow() {
        use(TREASURY_X);
        click("Apply");
        // A decision lands between tick 19 and tick 21 after applying, so 21 ticks is enough.
        host.tick(21);
    }

    /** Applies for the default loan with the inventory's diamonds pledged as collateral. */
    private void applyWithDiamonds() {
        use(TREASURY_X);
        click("Collateral: OFF");
        click("Select Items");
        click("Diamond");
        click("Done");
        click("Apply");
    }

    @Test
    void openShowsBalanceRateAndLimits() {
        use(TREASURY_X);
        String s = screen();
        assertTrue(s.startsWith("screen: Treasury"), s);
        // With Alice's starting balance of $500, the limits are $1000 without collateral and $2000
        // with it, and the rate is 3.00% a day.
        assertTrue(s.contains("\"$500\"") && s.contains("\"Max (no collateral): $1000\"")
                && s.contains("\"Max (with collateral): $2000\"") && s.contains("\"Economy rate: 3.00%/day\""), s);
    }

    @Test
    void applyWithoutCollateralIsApprovedAfterTheDelay() {
        use(TREASURY_X);
        click("Apply");
        assertEquals(Status.PENDING, loan().getStatus());
        assertTrue(lastMessage(alice).startsWith("[Treasury] Loan application submitted for $500"), lastMessage(alice));
        host.tick(19);
        assertEquals(Status.PENDING, loan().getStatus());
        host.tick(2);
        assertEquals(Status.ACTIVE, loan().getStatus());
        // The $500 loan is paid straight into her balance: 500 + 500 = 1000.
        assertEquals(1000, balance(alice));
        assertEquals("[Treasury] Loan of $500 approved and disbursed. Due in 7 days.", lastMessage(alice));
    }

    @Test
    void riskyLoanIsDeniedAndCollateralReturned() {
        host.give("Alice", "minecraft:diamond", 1);
        applyWithDiamonds();
        // The balance is zeroed after applying but before the decision, and the loan is then
        // denied. So the decision uses the balance at decision time.
        setBalance(alice, 0);
        host.tick(21);
        assertEquals(Status.DENIED, loan().getStatus());
        assertTrue(lastMessage(alice).startsWith("[Treasury] Loan application DENIED. Risk too high. Collateral returned"));
        // Denied collateral is held as one pending-collateral entry, not put back into the
        // inventory.
        assertEquals(1, PlayerWealthData.get(server()).getPendingCollateral(alice.m_20148_()).size());
    }

    @Test
    void interestAccruesAndAnOverdueLoanLocksTheMarket() {
        borrow();
        long owed = loan().getOutstandingBalance();
        host.tick(200);
        assertTrue(loan().getOutstandingBalance() > owed);
        // For a loan due in 7 days, 200 + 7 × 200 = 1600 ticks after approval is enough for it to
        // be OVERDUE and for the market lockout to apply.
        host.tick(7 * 200);
        assertEquals(Status.OVERDUE, loan().getStatus());
        assertTrue(alice.getMessages().contains("[Treasury] Loan OVERDUE! Market access locked. Overdue rates apply."));
        assertTrue(LoanData.get(server()).isLockedOut(alice.m_20148_()));
    }

    @Test
    void repayOnTheScreenAndByCommand() {
        borrow();
        click("My Loans");
        click("Pay $100");
        long owed = loan().getOutstandingBalance();
        // Pay $100 takes 1000 down to 900.
        assertEquals(900, balance(alice));
        // The null sender stands for Alice. Paying exactly the outstanding amount marks the loan
        // REPAID and leaves 900 - owed.
        host.command(null, "/loanrepay " + owed);
        assertEquals(Status.REPAID, loan().getStatus());
        assertEquals(900 - owed, balance(alice));
        host.command(null, "/loanrepay 10");
        assertEquals("[Treasury] You have no active loans to repay.", lastMessage(alice));
    }

    @Test
    void collectReturnedCollateral() {
        host.give("Alice", "minecraft:diamond", 1);
        applyWithDiamonds();
        // The pledged diamond leaves the inventory as soon as the application is made.
        assertEquals(0, count(alice, "Diamond"));
        host.tick(21);
        click("My Loans");
        click("Pay Full");
        assertEquals(Status.REPAID, loan().getStatus());
        // The button label counts the collateral waiting to be collected once the loan is repaid.
        click("Collect (1)");
        click("Take");
        assertEquals(1, count(alice, "Diamond"));
    }

    @Test
    void loanLimitsDebtAndCooldown() {
        LoanData loans = LoanData.get(server());
        long now = server().m_129783_().m_46467_();
        // With 0 and false, the limit is the $100 minimum.
        assertEquals(100, LoanData.maxLoanAmount(0, false));
        assertTrue(apply(loans, 99).startsWith("§c[Treasury] Minimum loan amount is $100."));
        assertTrue(apply(loans, 1001).startsWith("§c[Treasury] Amount exceeds your limit of $1000."));
        apply(loans, 100);
        apply(loans, 100);
        apply(loans, 100);
        // Three $100 loans bring the decayed debt to exactly DEBT_CAP. It is halved after half of
        // DEBT_DECAY_PERIOD and reaches 0 after the full period.
        assertEquals(LoanData.DEBT_CAP, loans.getDecayedDebt(alice.m_20148_(), now), 1e-9);
        assertEquals(LoanData.DEBT_CAP / 2, loans.getDecayedDebt(alice.m_20148_(), now + LoanData.DEBT_DECAY_PERIOD / 2), 1e-9);
        assertEquals(0.0, loans.getDecayedDebt(alice.m_20148_(), now + LoanData.DEBT_DECAY_PERIOD), 1e-9);
        // The three applications still pending already count against the 3-loan cap.
        assertTrue(apply(loans, 100).startsWith("§c[Treasury] You already have 3 active loans."));
        loans.getByPlayer(alice.m_20148_()).forEach(l -> l.setStatus(Status.ACTIVE));
        // Each loan is forced ACTIVE and repaid with 1000, more than any of them owes, which
        // starts the repayment cooldown.
        loans.getByPlayer(alice.m_20148_()).forEach(l -> loans.repay(server(), alice.m_20148_(), l.getLoanId(), 1000));
        assertTrue(apply(loans, 100).contains("Repayment cooldown active"));
        host.tick(200);
        // After 200 ticks the cooldown is over, and a null error message means the application was
        // accepted.
        assertEquals(null, apply(loans, 100));
    }

    /**
     * Submits a fixed-rate application at the current game time with no collateral, returning only
     * the error message (null on success).
     */
    private String apply(LoanData loans, long principal) {
        return loans.submitApplication(server(), alice.m_20148_(), "Alice", principal, LoanApplication.RateType.FIXED, 3,
                List.of(), server().m_129783_().m_46467_()).errorMessage();
    }

    @Test
    void riskScoreAndDenialThreshold() {
        // With the first two arguments at 500, 0 and false, the score is 0.25. Raising the third
        // argument to 1 gives 0.45; true as the fourth gives 0.0; a second argument of 0 with a
        // third of 2 reaches 1.0.
        double plain = LoanData.calcRiskScore(500, 500, 0, false, LoanData.BASE_RATE);
        assertEquals(0.25, plain, 1e-9);
        assertEquals(0.45, LoanData.calcRiskScore(500, 500, 1, false, LoanData.BASE_RATE), 1e-9);
        assertEquals(0.0, LoanData.calcRiskScore(500, 500, 0, true, LoanData.BASE_RATE), 1e-9);
        assertEquals(1.0, LoanData.calcRiskScore(500, 0, 2, false, LoanData.BASE_RATE), 1e-9);
        // Variable rates are offered below a risk of 0.35: 0.34 qualifies and 0.35 does not.
        assertTrue(LoanData.canOfferVariable(0.34) && !LoanData.canOfferVariable(0.35));
        // A first argument equal to the second gives -0.40, while 10 against 500 gives -0.04.
        assertEquals(-0.40, LoanData.calcCollateralBonus(500, 500), 1e-9);
        assertEquals(-0.04, LoanData.calcCollateralBonus(10, 500), 1e-9);
    }
}
