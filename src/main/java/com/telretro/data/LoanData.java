package com.telretro.data;

import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.SyncLoansPacket;
import com.telretro.network.packet.SyncPendingCollateralPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Persistent loan registry and finance engine.
 *
 * RATE SOURCE: the national interest rate is derived from the total player wealth
 * scale reported by PriceManager. Players don't set it directly.
 *
 * STACKING: up to MAX_LOANS concurrent loans (pending, active or overdue) per player.
 *   Each submitted application adds to the player's applied-debt risk.
 *
 * COOLDOWN: after fully repaying a loan, the player cannot apply
 *   for a new one until REPAY_COOLDOWN_TICKS (1 in-game day = 200 ticks) has elapsed.
 *
 * APPROVAL TIMING: pending loans are evaluated after a uniform delay of 20 ticks.
 *
 * DENIAL: risk > DENY_THRESHOLD (0.75) at evaluation time → denied.
 */
public class LoanData extends SavedData {

    /**
     * This key names the stored data, so changing it starts with an empty registry.
     */
    public static final String KEY = "telretro_loans";

    // ── Rate constants ────────────────────────────────────────────────────────

    public static final double BASE_RATE         = 0.03;
    public static final double OVERDUE_MULTIPLIER = 1.5;

    public static final long APPROVAL_DELAY_LOW  = 20L;
    public static final long APPROVAL_DELAY_MED  = 20L;
    public static final long APPROVAL_DELAY_HIGH = 20L;

    public static final int  MAX_LOANS       = 3;    // cap on concurrent loans
    public static final double BASE_LIMIT_MULT  = 2.0;  // max loan = wealth × this (no collateral)
    public static final double COLLATERAL_LIMIT_MULT = 4.0; // with collateral: wealth × this
    public static final long TICKS_PER_DAY   = 200;  // ticks per in-game loan day
    public static final double DENY_THRESHOLD = 0.75;

    // ── Debt-decay constants ──────────────────────────────────────────────────

    /** Risk contribution added per submitted application. */
    public static final double DEBT_PER_LOAN = 0.08;
    /** Cap on the total accumulated applied debt risk. */
    public static final double DEBT_CAP      = 0.20;
    /** Ticks for accumulated debt to fully decay to zero (~7 in-game days). */
    public static final long DEBT_DECAY_PERIOD = 1400L;
    /** Repayment cooldown before next application is allowed (~1 in-game day). */
    public static final long REPAY_COOLDOWN_TICKS = 200L;

    // ── Data ─────────────────────────────────────────────────────────────────

    private final List<LoanApplication> loans   = new ArrayList<>();
    /**
     * Persisted so the daily accrual cadence survives restarts.
     */
    private long lastInterestTick = 0;

    /**
     * Per-player applied-debt tracker: UUID → {debtAmount, tickApplied}.
     * Each submitted loan adds DEBT_PER_LOAN (capped at DEBT_CAP).
     * Debt decays linearly to 0 over DEBT_DECAY_PERIOD ticks.
     */
    private final Map<UUID, double[]> loanDebt = new HashMap<>();

    /**
     * Per-player repayment cooldown: UUID → tick when their last loan was repaid.
     * After repayment, they cannot apply for REPAY_COOLDOWN_TICKS.
     */
    private final Map<UUID, Long> lastRepaidTick = new HashMap<>();

    // ── Load / Save ──────────────────────────────────────────────────────────

    public static LoanData load(CompoundTag tag) {
        LoanData data = new LoanData();
        // Type id 10 selects a list of compound tags.
        ListTag list = tag.m_128437_("loans", 10);
        for (int i = 0; i < list.size(); i++) {
            // A malformed loan entry is skipped on its own instead of aborting the load.
            try { data.loans.add(LoanApplication.load(list.m_128728_(i))); }
            catch (Exception ignored) {}
        }
        data.lastInterestTick = tag.m_128454_("lastInterestTick");
        // Restore applied-debt map
        CompoundTag debtTag = tag.m_128469_("loanDebt");
        for (String key : debtTag.m_128431_()) {
            CompoundTag entry = debtTag.m_128469_(key);
            try {
                // Keys that are not valid UUIDs are dropped.
                UUID uuid = UUID.fromString(key);
                // The tick is stored as a double alongside the debt, which is exact for ticks up
                // to 2^53.
                data.loanDebt.put(uuid, new double[]{entry.m_128459_("debt"), entry.m_128459_("tick")});
            } catch (Exception ignored) {}
        }
        // Restore repayment cooldowns
        CompoundTag cooldownTag = tag.m_128469_("repayCooldowns");
        for (String key : cooldownTag.m_128431_()) {
            try { data.lastRepaidTick.put(UUID.fromString(key), cooldownTag.m_128454_(key)); }
            catch (Exception ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (LoanApplication loan : loans) list.add(loan.save());
        tag.m_128365_("loans", list);
        tag.m_128356_("lastInterestTick", lastInterestTick);
        // Persist applied-debt map
        CompoundTag debtTag = new CompoundTag();
        loanDebt.forEach((uuid, arr) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128347_("debt", arr[0]);
            entry.m_128347_("tick", arr[1]);
            debtTag.m_128365_(uuid.toString(), entry);
        });
        tag.m_128365_("loanDebt", debtTag);
        // Persist repayment cooldowns
        CompoundTag cooldownTag = new CompoundTag();
        lastRepaidTick.forEach((uuid, tick) -> cooldownTag.m_128356_(uuid.toString(), tick));
        tag.m_128365_("repayCooldowns", cooldownTag);
        return tag;
    }

    public static LoanData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(LoanData::load, LoanData::new, KEY);
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    public List<LoanApplication> getAll() {
        // A read-only view. Changes go through this class's methods.
        return Collections.unmodifiableList(loans);
    }

    public Optional<LoanApplication> getById(UUID id) {
        return loans.stream().filter(l -> l.getLoanId().equals(id)).findFirst();
    }

    public List<LoanApplication> getByPlayer(UUID uuid) {
        return loans.stream().filter(l -> l.getBorrowerUUID().equals(uuid))
                .collect(Collectors.toList());
    }

    public List<LoanApplication> getActiveByPlayer(UUID uuid) {
        return loans.stream().filter(l ->
                l.getBorrowerUUID().equals(uuid) &&
                (l.getStatus() == LoanApplication.Status.ACTIVE ||
                 l.getStatus() == LoanApplication.Status.OVERDUE ||
                 l.getStatus() == LoanApplication.Status.PENDING))
                .collect(Collectors.toList());
    }

    /**
     * Only OVERDUE loans lock a player out; ACTIVE and PENDING loans do not.
     */
    public boolean isLockedOut(UUID uuid) {
        return loans.stream().anyMatch(l ->
                l.getBorrowerUUID().equals(uuid) && l.getStatus() == LoanApplication.Status.OVERDUE);
    }

    /**
     * Returns the current applied-debt amount for a player.
     * Decays linearly from accumulated value to 0 over DEBT_DECAY_PERIOD ticks.
     */
    public double getDecayedDebt(UUID uuid, long currentTick) {
        double[] entry = loanDebt.get(uuid);
        if (entry == null) return 0.0;
        double debt    = entry[0];
        double appliedTick = entry[1];
        double elapsed = currentTick - appliedTick;
        // The fraction is clamped at 1, so debt never goes below 0. Example: 0.16 stored at tick
        // 1000, read at tick 1700: 700/1400 = 0.5, giving 0.08.
        double decayFrac = Math.min(1.0, elapsed / DEBT_DECAY_PERIOD);
        return debt * (1.0 - decayFrac);
    }

    /**
     * Adds DEBT_PER_LOAN to the player's tracked debt (capped at DEBT_CAP).
     * Reapplying before previous debt has decayed accumulates additively.
     */
    private void incrementDebt(UUID uuid, long currentTick) {
        // This re-bases the debt. The decayed remainder plus the new increment is stored with the
        // current tick, so the whole sum decays again from now. Example: 0.08 at tick 0, reapplied
        // at tick 700: 0.04 + 0.08 = 0.12, stamped at 700. A third quick application is capped at
        // 0.20.
        double current = getDecayedDebt(uuid, currentTick);
        double newDebt = Math.min(DEBT_CAP, current + DEBT_PER_LOAN);
        loanDebt.put(uuid, new double[]{newDebt, currentTick});
        m_77762_();
    }

    /** Returns true if the player repaid a loan recently and cannot apply yet. */
    public boolean isInCooldown(UUID uuid, long currentTick) {
        Long lastRepaid = lastRepaidTick.get(uuid);
        if (lastRepaid == null) return false;
        // Strict comparison: once a full REPAY_COOLDOWN_TICKS has elapsed, the player may apply
        // again.
        return (currentTick - lastRepaid) < REPAY_COOLDOWN_TICKS;
    }

    /** Remaining cooldown ticks (0 if none). */
    public long cooldownTicksRemaining(UUID uuid, long currentTick) {
        Long lastRepaid = lastRepaidTick.get(uuid);
        if (lastRepaid == null) return 0;
        long remaining = REPAY_COOLDOWN_TICKS - (currentTick - lastRepaid);
        // Clamped so an expired cooldown reports 0, not a negative value.
        return Math.max(0, remaining);
    }

    // ── Economy rate ──────────────────────────────────────────────────────────

    /**
     * Current national interest rate.
     * Sourced from total player wealth vs baseline — rises with inflation.
     * Floors at BASE_RATE.
     */
    public static double currentEconomyRate(MinecraftServer server) {
        double wealthScale = PriceManager.getWealthScaleFactor(server);
        // Wealth scales at or below 1.0 add nothing. Example: scale 3.0 gives 0.10, so the rate is
        // 0.13.
        double inflationAdj = Math.max(0, (wealthScale - 1.0) * 0.05);
        return Math.max(BASE_RATE, BASE_RATE + inflationAdj);
    }

    // ── Collateral helpers ───────────────────────────────────────────────────

    /**
     * Returns the risk-score reduction granted by posted collateral.
     * Based on the ratio of collateral value to principal on a sliding scale.
     *
     *   ratio >= 2.0  → -0.50   (2× over-collateralised, best case)
     *   ratio >= 1.0  → -0.40   (at-par)
     *   ratio >= 0.5  → -0.25   (50–100% of principal)
     *   ratio >= 0.25 → -0.12   (25–50% of principal)
     *   ratio < 0.25  → -0.04   (token only — marginal benefit)
     *   no value      →  0.00
     */
    public static double calcCollateralBonus(long collateralValue, long principal) {
        // Zero or negative inputs return no bonus. This also keeps the division below from using a
        // zero principal.
        if (collateralValue <= 0 || principal <= 0) return 0.0;
        // Example: collateral 150 against principal 100 gives ratio 1.5, which falls in the −0.40
        // band.
        double ratio = (double) collateralValue / (double) principal;
        if (ratio >= 2.0) return -0.50;
        if (ratio >= 1.0) return -0.40;
        if (ratio >= 0.5) return -0.25;
        if (ratio >= 0.25) return -0.12;
        return -0.04;
    }

    /** Server-side: value collateral from real market prices via PriceManager. */
    public static long calcCollateralValue(MinecraftServer server, List<ItemStack> collateral) {
        long total = 0;
        for (ItemStack stack : collateral) {
            ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (rl == null) continue;
            Optional<MarketItem> opt =
                    MarketRegistry.getById(rl.toString());
            if (opt.isEmpty()) continue; // not a market item — not valid collateral
            // Valued at the market buy price times the stack count. Stacks that are not market
            // items add nothing, so they do not raise the loan limit either.
            total += PriceManager.getBuyPrice(server, opt.get())
                    * stack.m_41613_();
        }
        return total;
    }

    /** Client-side: value collateral using a supplied price lookup. */
    public static long calcCollateralValueClient(
            List<ItemStack> collateral,
            BiFunction<String, Integer, Long> priceProvider) {
        long total = 0;
        for (ItemStack stack : collateral) {
            ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (rl == null) continue;
            String itemId = rl.toString();
            // The provider receives the item id and the count, but its result is multiplied by the
            // count again. It must therefore return a per-unit price.
            long pricePerUnit = priceProvider.apply(itemId, stack.m_41613_());
            total += pricePerUnit * stack.m_41613_();
        }
        return total;
    }

    // ── Risk scoring ──────────────────────────────────────────────────────────

    /**
     * Risk score using the posted collateral items.
     *
     * @param collateral posted collateral stacks (empty if none)
     * @param server     used to value the collateral; if null, collateral is valued at 0
     */
    public static double calcRiskScore(long principal, long balance, int existingLoans,
                                        List<ItemStack> collateral,
                                        double econRate, double debtRisk,
                                        MinecraftServer server) {
        // Without a server the value is 0. Non-empty collateral then gets calcCollateralBonus(0,
        // …) = 0, so it gives no reduction.
        long collateralValue = (server != null) ? calcCollateralValue(server, collateral) : 0L;
        double collBonus = collateral.isEmpty() ? 0.0
                : calcCollateralBonus(collateralValue, principal);
        return calcRiskScoreRaw(principal, balance, existingLoans, collBonus, econRate, debtRisk);
    }

    /**
     * Overload that accepts the collateral bonus directly (no server needed).
     */
    public static double calcRiskScore(long principal, long balance, int existingLoans,
                                        double collateralBonus, double econRate, double debtRisk) {
        return calcRiskScoreRaw(principal, balance, existingLoans, collateralBonus, econRate, debtRisk);
    }

    private static double calcRiskScoreRaw(long principal, long balance, int existingLoans,
                                            double collBonus, double econRate, double debtRisk) {
        // The loan-to-wealth risk is principal / balance / 4, capped at 1. A zero or negative
        // balance counts as maximum risk. Example: principal 400 on balance 200 gives 0.5.
        double ltvRisk        = Math.min(1.0, balance > 0 ? (double) principal / balance / 4.0 : 1.0);
        double loanCountRisk  = existingLoans * 0.20;
        // This term only adds risk above BASE_RATE. Example: econ 0.06 gives (0.03/0.03)×0.10 =
        // 0.10.
        double econRisk       = Math.max(0, (econRate - BASE_RATE) / BASE_RATE) * 0.10;
        // The sum is clamped to [0, 1]. Example: 0.5 + 0.2 (one loan) − 0.40 + 0.10 + 0.08 = 0.48.
        return Math.max(0.0, Math.min(1.0, ltvRisk + loanCountRisk + collBonus + econRisk + debtRisk));
    }

    /**
     * Boolean-collateral overload: any collateral counts as a flat -0.40 bonus.
     */
    public static double calcRiskScore(long principal, long balance, int existingLoans,
                                        boolean hasCollateral, double econRate) {
        // Any collateral counts the same regardless of value, and this overload adds no debt risk.
        double collBonus = hasCollateral ? -0.40 : 0.0;
        return calcRiskScoreRaw(principal, balance, existingLoans, collBonus, econRate, 0.0);
    }

    /** Boolean-collateral overload with debt risk. */
    public static double calcRiskScore(long principal, long balance, int activeCount,
                                        boolean hasCollateral, double econRate, double debtRisk) {
        double collBonus = hasCollateral ? -0.40 : 0.0;
        return calcRiskScoreRaw(principal, balance, activeCount, collBonus, econRate, debtRisk);
    }

    /**
     * Returns true if VARIABLE rates are available at this risk level.
     * Variable rate requires a risk score below 0.35.
     */
    public static boolean canOfferVariable(double riskScore) {
        // Strict: a score of exactly 0.35 gets FIXED only.
        return riskScore < 0.35;
    }

    public static double calcOfferedRate(double riskScore, double econRate) {
        // Example: risk 0.5 with econ 0.05 gives 0.065. The result never drops below BASE_RATE.
        return Math.max(BASE_RATE, econRate + riskScore * 0.03);
    }

    /** Projected total repayment including compound interest over the full term. */
    public static long projectedTotalRepayment(long principal, double dailyRate, int termDays) {
        double balance = principal;
        for (int i = 0; i < termDays; i++) {
            // Compounds once per day. Example: 1000 at 0.03 over 3 days gives 1092.73, rounded to
            // 1093. A termDays of 0 or less returns the principal unchanged.
            balance *= (1.0 + dailyRate);
        }
        return Math.round(balance);
    }

    /** Ticks to approval — uniform delay regardless of risk level. */
    public static long approvalDelay(double riskScore) {
        // The bands share the 0.35 cutoff with canOfferVariable. All three constants are 20, so
        // every band currently waits the same time.
        if (riskScore < 0.35) return APPROVAL_DELAY_LOW;
        if (riskScore < 0.65) return APPROVAL_DELAY_MED;
        return APPROVAL_DELAY_HIGH;
    }

    /**
     * Maximum loan principal a player may borrow.
     * Without collateral: wealth × BASE_LIMIT_MULT (2×).
     * With collateral:    wealth × COLLATERAL_LIMIT_MULT (4×).
     */
    public static long maxLoanAmount(long balance, boolean hasCollateral) {
        double mult = hasCollateral ? COLLATERAL_LIMIT_MULT : BASE_LIMIT_MULT;
        // The floor of 100 matches the minimum principal check, so even a zero balance allows a
        // $100 loan. Example: balance 300 with collateral gives 1200.
        return Math.max(100L, Math.round(balance * mult));
    }

    // ── Loan application OUTCOME ─────────────────────────────────────────────

    public record LoanResult(LoanApplication loan, String errorMessage) {
        public boolean success() { return loan != null; }
        public static LoanResult fail(String msg) { return new LoanResult(null, msg); }
        public static LoanResult ok(LoanApplication loan) { return new LoanResult(loan, null); }
    }

    // ── Application submission ───────────────────────────────────────────────

    /**
     * Submits a new loan application. If later approved, the loan amount
     * is added to the borrower's balance.
     */
    public LoanResult submitApplication(
            MinecraftServer server,
            UUID borrowerUUID, String borrowerName,
            long principal, LoanApplication.RateType rateType,
            int termDays, List<ItemStack> collateral,
            long currentTick) {

        PlayerWealthData wealth = PlayerWealthData.get(server);
        long balance = wealth.getBalance(borrowerUUID);
        // Only collateral with a positive market value switches to the 4× limit.
        boolean hasColl = calcCollateralValue(server, collateral) > 0;

        // Max loan check (collateral raises the limit from 2× to 4× wealth)
        int activeCount = getActiveByPlayer(borrowerUUID).size();
        // This count includes PENDING applications, so a waiting application takes one of the
        // MAX_LOANS slots. It also adds 0.20 each to the risk below.
        if (activeCount >= MAX_LOANS)
            return LoanResult.fail("§c[Treasury] You already have " + MAX_LOANS + " active loans.");

        long maxAmount = maxLoanAmount(balance, hasColl);

        // Checks run in this order: loan count, amount bounds, then cooldown. Each failure returns
        // before any state changes.
        if (principal < 100)
            return LoanResult.fail("§c[Treasury] Minimum loan amount is $100.");
        if (principal > maxAmount)
            return LoanResult.fail("§c[Treasury] Amount exceeds your limit of $" + maxAmount + ".");

        // Enforce 1-day repayment cooldown
        if (isInCooldown(borrowerUUID, currentTick)) {
            // Converted at 20 ticks per second.
            long secsLeft = cooldownTicksRemaining(borrowerUUID, currentTick) / 20;
            return LoanResult.fail("§c[Treasury] Repayment cooldown active. Try again in ~" + secsLeft + " s.");
        }

        // Risk evaluation — includes decayed applied-debt risk
        double econRate = currentEconomyRate(server);
        double debtRisk = getDecayedDebt(borrowerUUID, currentTick);
        // At submission activeCount includes PENDING loans, while the re-score in tick excludes
        // them. The stored score can therefore be higher than the one used for the decision.
        double riskScore = calcRiskScore(principal, balance, activeCount, collateral, econRate, debtRisk, server);

        // Variable rate requires a low risk score.
        // Silently fall back to FIXED rather than denying the whole application.
        if (rateType == LoanApplication.RateType.VARIABLE && !canOfferVariable(riskScore))
            rateType = LoanApplication.RateType.FIXED;

        double rate = calcOfferedRate(riskScore, econRate);

        LoanApplication loan = new LoanApplication(
                UUID.randomUUID(), borrowerUUID, borrowerName,
                principal, rateType, rate, termDays,
                currentTick, riskScore, collateral);

        loans.add(loan);
        // Record applied debt — raises future risk score
        incrementDebt(borrowerUUID, currentTick);
        m_77762_();
        return LoanResult.ok(loan);
    }

    // ── Per-tick processing ──────────────────────────────────────────────────

    /**
     * Processes:
     * - PENDING loan approvals
     * - Periodic interest accrual (every 200 ticks = 1 in-game day)
     * - Overdue detection
     */
    public static void tick(MinecraftServer server) {
        long currentTick = server.m_129783_().m_46467_();
        LoanData data = get(server);

        // Process PENDING approvals — re-run risk score at approval time
        // in case the borrower's LTV changed since application
        for (LoanApplication loan : data.loans) {
            if (loan.getStatus() != LoanApplication.Status.PENDING) continue;
            // The delay band uses the risk stored at submission, not the re-evaluated score.
            if (currentTick - loan.getAppliedAtTick() < approvalDelay(loan.getRiskScore())) continue;

            // Deferred risk re-evaluation — uses current balance, updated debt decay,
            // and latest market rate. Server-side: collateral value is computed live.
            PlayerWealthData wealth = PlayerWealthData.get(server);
            long balance = wealth.getBalance(loan.getBorrowerUUID());
            double econRate = currentEconomyRate(server);
            double debtRisk = data.getDecayedDebt(loan.getBorrowerUUID(), currentTick);
            // Count only committed (ACTIVE/OVERDUE) loans, excluding this one and other pending
            int activeCount = (int) data.loans.stream()
                    .filter(l -> l.getBorrowerUUID().equals(loan.getBorrowerUUID())
                            && (l.getStatus() == LoanApplication.Status.ACTIVE
                                || l.getStatus() == LoanApplication.Status.OVERDUE))
                    .count();
            double currentRisk = calcRiskScore(loan.getPrincipal(), balance, activeCount,
                    loan.getCollateral(), econRate, debtRisk, server);

            // The comparison is strict: a score of exactly 0.75 is approved.
            if (currentRisk > DENY_THRESHOLD) {
                denyLoan(server, loan, data);
            } else {
                approveLoan(server, loan, currentTick);
            }
            // Saved once per processed pending loan.
            data.m_77762_();
        }

        // Periodic interest — daily rate compounding on outstanding balance
        if (currentTick - data.lastInterestTick >= TICKS_PER_DAY) {
            // The timestamp is set before accrual. Each call accrues at most one day, so a tick
            // jump of several days is not made up.
            data.lastInterestTick = currentTick;
            accrueAllInterest(server, data, currentTick);
            data.m_77762_();
        }
    }

    private static void denyLoan(MinecraftServer server, LoanApplication loan, LoanData data) {
        loan.setStatus(LoanApplication.Status.DENIED);
        // Collateral goes to the pending-collateral queue rather than the inventory, so an offline
        // borrower still gets it back. Only online players are messaged.
        if (!loan.getCollateral().isEmpty()) {
            PlayerWealthData wealth = PlayerWealthData.get(server);
            for (ItemStack stack : loan.getCollateral()) {
                wealth.addPendingCollateral(loan.getBorrowerUUID(), stack);
            }
        }
        ServerPlayer player = server.m_6846_()
                .m_11259_(loan.getBorrowerUUID());
        if (player != null) {
            player.m_213846_(Component.m_237113_(
                    "§c[Treasury] Loan application DENIED. Risk too high."
                    + (loan.getCollateral().isEmpty() ? "" : " Collateral returned — collect from the Treasury.")));
            syncToPlayer(server, player);
        }
    }

    private static void approveLoan(MinecraftServer server,
                                     LoanApplication loan, long currentTick) {
        PlayerWealthData wealth = PlayerWealthData.get(server);
        loan.setStatus(LoanApplication.Status.ACTIVE);
        loan.setApprovalTick(currentTick);
        // Example: a 5-day term approved at tick 1000 is due at tick 2000.
        loan.setDueTick(currentTick + (loan.getTermDays() * TICKS_PER_DAY));

        // Disburse the principal to the borrower
        wealth.addBalance(loan.getBorrowerUUID(), loan.getPrincipal());
        // The balance is read after the disbursement above, so the transaction records the
        // post-loan balance.
        wealth.addTransaction(loan.getBorrowerUUID(), new Transaction(
                System.currentTimeMillis(), Transaction.Type.LOAN_RECEIVED,
                "Loan approved: $" + loan.getPrincipal()
                + " (" + (loan.getRateType() == LoanApplication.RateType.FIXED ? "Fixed" : "Variable")
                + ", " + loan.getTermDays() + "d)",
                loan.getPrincipal(),
                wealth.getBalance(loan.getBorrowerUUID())));

        ServerPlayer player = server.m_6846_()
                .m_11259_(loan.getBorrowerUUID());
        if (player != null) {
            player.m_213846_(Component.m_237113_(
                    "§a[Treasury] Loan of $" + loan.getPrincipal() + " approved and disbursed."
                    + " Due in " + loan.getTermDays() + " days."));
            syncToPlayer(server, player);
        }
    }

    private static void accrueAllInterest(MinecraftServer server,
                                           LoanData data, long currentTick) {
        double econRate = currentEconomyRate(server);

        for (LoanApplication loan : data.loans) {
            if (loan.getStatus() != LoanApplication.Status.ACTIVE
                    && loan.getStatus() != LoanApplication.Status.OVERDUE) continue;

            // Overdue check
            if (loan.getStatus() == LoanApplication.Status.ACTIVE
                    && currentTick > loan.getDueTick()) {
                loan.setStatus(LoanApplication.Status.OVERDUE);
                ServerPlayer p =
                        server.m_6846_().m_11259_(loan.getBorrowerUUID());
                if (p != null) p.m_213846_(
                        Component.m_237113_(
                                "§c[Treasury] Loan OVERDUE! Market access locked. "
                                + "Overdue rates apply."));
            }

            // Accrual uses the current national rate, not the rate stored on the loan. Because the
            // status may have just flipped above, a loan that turns overdue this day already pays
            // 1.5×. Example: econ 0.04 gives an overdue rate of 0.06.
            double rate = (loan.getStatus() == LoanApplication.Status.OVERDUE)
                    ? econRate * OVERDUE_MULTIPLIER : econRate;

            long interest = loan.accrueInterest(rate);

            ServerPlayer p =
                    server.m_6846_().m_11259_(loan.getBorrowerUUID());
            if (p != null) {
                p.m_213846_(Component.m_237113_(
                        "§e[Treasury] Interest $" + interest + " accrued. Outstanding: $"
                        + loan.getOutstandingBalance()));
                syncToPlayer(server, p);
            }
        }
    }

    // ── Repayment ─────────────────────────────────────────────────────────────

    public long repay(MinecraftServer server,
                      UUID borrowerUUID, UUID loanId, long amount) {
        Optional<LoanApplication> opt = getById(loanId);
        // −1 means wrong id, wrong borrower or a loan not ACTIVE/OVERDUE. 0 means nothing could be
        // paid.
        if (opt.isEmpty()) return -1;
        LoanApplication loan = opt.get();
        if (!loan.getBorrowerUUID().equals(borrowerUUID)) return -1;
        if (loan.getStatus() != LoanApplication.Status.ACTIVE
                && loan.getStatus() != LoanApplication.Status.OVERDUE) return -1;

        PlayerWealthData wealth = PlayerWealthData.get(server);
        long balance = wealth.getBalance(borrowerUUID);
        // Limited by the requested amount, the wallet and the outstanding balance. Example:
        // request 500, balance 300, outstanding 200 pays 200.
        long actualRepay = Math.min(amount, Math.min(balance, loan.getOutstandingBalance()));
        if (actualRepay <= 0) return 0;

        wealth.deductBalance(borrowerUUID, actualRepay);
        long repaid = loan.repay(actualRepay);

        // Logs the amount loan.repay reports, with the balance after the deduction.
        wealth.addTransaction(borrowerUUID, new Transaction(
                System.currentTimeMillis(), Transaction.Type.LOAN_REPAYMENT,
                "Loan repayment: $" + repaid
                + " (remaining $" + loan.getOutstandingBalance() + ")",
                -repaid, wealth.getBalance(borrowerUUID)));

        if (loan.isFullyRepaid()) {
            loan.setStatus(LoanApplication.Status.REPAID);
            // Start the repayment cooldown — borrower cannot apply for 1 in-game day
            long currentTick = server.m_129783_().m_46467_();
            // The cooldown starts only on full repayment and uses the overworld game tick, the
            // same clock as the tick method.
            lastRepaidTick.put(borrowerUUID, currentTick);
            // On full repayment all collateral is queued for collection.
            for (ItemStack stack : loan.getCollateral()) {
                wealth.addPendingCollateral(borrowerUUID, stack);
            }
            ServerPlayer p =
                    server.m_6846_().m_11259_(borrowerUUID);
            if (p != null) p.m_213846_(Component.m_237113_(
                    "§a[Treasury] Loan fully repaid!"
                    + (loan.getCollateral().isEmpty() ? "" : " Collateral returned — collect from the Treasury.")
                    + " §7(New applications available in 1 in-game day.)"));
        }

        m_77762_();
        return repaid;
    }

    /** Sells the loan's collateral at market value and applies the proceeds to the loan. */
    public void liquidateCollateral(MinecraftServer server, LoanApplication loan) {
        if (loan.getCollateral().isEmpty()) return;
        PlayerWealthData wealth = PlayerWealthData.get(server);
        // Collateral valued at the current market buy price
        long proceeds = calcCollateralValue(server, loan.getCollateral());
        // The collateral list is emptied before the proceeds are applied. If this pays the loan
        // off, no collateral is queued for return, and no repayment cooldown starts.
        loan.getCollateral().clear();
        // The surplus is the proceeds minus what loan.repay reports as applied. Example: proceeds
        // 500 with 300 applied credits 200 back to the borrower.
        long surplus = proceeds - loan.repay(proceeds);
        if (surplus > 0) wealth.addBalance(loan.getBorrowerUUID(), surplus);
        if (loan.isFullyRepaid()) loan.setStatus(LoanApplication.Status.REPAID);
        m_77762_();
    }

    // ── Admin helpers ─────────────────────────────────────────────────────────

    /** Clears the applied-debt risk for a player (full debt decay reset). */
    public void clearDebt(UUID uuid) {
        loanDebt.remove(uuid);
        m_77762_();
    }

    /** Clears the repayment cooldown for a player (allows immediate reapplication). */
    public void clearCooldown(UUID uuid) {
        lastRepaidTick.remove(uuid);
        m_77762_();
    }

    /** Immediately approves all PENDING loans for a player (skips delay). */
    public void forceApprovePending(MinecraftServer server, UUID uuid) {
        long currentTick = server.m_129783_().m_46467_();
        for (LoanApplication l : loans) {
            if (!l.getBorrowerUUID().equals(uuid)) continue;
            if (l.getStatus() == LoanApplication.Status.PENDING) {
                // Skips the delay and the risk re-evaluation entirely.
                approveLoan(server, l, currentTick);
            }
        }
        m_77762_();
    }

    /** Denies all PENDING loans for a player (returns collateral). */
    public void forceDenyPending(MinecraftServer server, UUID uuid) {
        for (LoanApplication l : loans) {
            if (!l.getBorrowerUUID().equals(uuid)) continue;
            if (l.getStatus() == LoanApplication.Status.PENDING) {
                denyLoan(server, l, this);
            }
        }
        m_77762_();
    }

    // ── Sync ─────────────────────────────────────────────────────────────────

    public static void syncToPlayer(MinecraftServer server,
                                     ServerPlayer player) {
        // Sends every loan of the player, including DENIED and REPAID ones.
        List<LoanApplication> playerLoans = get(server).getByPlayer(player.m_20148_());
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncLoansPacket(playerLoans));
        // Also sync pending collateral so client knows what's waiting to be collected
        PlayerWealthData wealth = PlayerWealthData.get(server);
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncPendingCollateralPacket(wealth.getPendingCollateral(player.m_20148_())));
    }
}
