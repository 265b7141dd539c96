/*
 * Holds one loan from application to repayment. It keeps the borrower, principal, rate kind, term,
 * tick stamps, status and copied collateral stacks. Callers move the status along and set the
 * approval and due ticks through setters, since this class checks no transitions. accrueInterest
 * and repay change the outstanding balance. save and load turn the whole record into a CompoundTag
 * and back, with load rebuilding through the constructor and then overwriting the mutable fields.
 */
package com.telretro.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a single loan application/contract at a bank.
 * Fixed-rate loans use the rate given when the application is created.
 * Variable-rate loans use the economy rate passed in at each accrual.
 */
public class LoanApplication {

    /**
     * Every status is stored by its name in save, so renaming a constant stops older saved loans
     * from loading.
     */
    public enum Status {
        /** Application submitted, awaiting a decision */
        PENDING,
        /** Application approved */
        APPROVED,
        /** Loan running */
        ACTIVE,
        /** Loan past its due date */
        OVERDUE,
        /** Fully repaid */
        REPAID,
        /** Application denied */
        DENIED
    }

    public enum RateType {
        FIXED,
        VARIABLE
    }

    private final UUID loanId;
    private final UUID borrowerUUID;
    private final String borrowerName;
    private final long principal;
    /**
     * Starts equal to principal, goes up with each accrual and down with each repayment.
     */
    private long outstandingBalance;
    private final RateType rateType;
    private final double fixedRate;   // only meaningful if FIXED
    private final int termDays;
    private final long appliedAtTick;
    private long approvalTick;
    private long dueTick;
    private Status status;
    private final List<ItemStack> collateral;
    /**
     * Set once at creation and only carried along and saved here; nothing in this class reads it
     * for decisions.
     */
    private final double riskScore;

    public LoanApplication(UUID loanId, UUID borrowerUUID, String borrowerName, long principal,
                           RateType rateType, double fixedRate, int termDays, long appliedAtTick,
                           double riskScore, List<ItemStack> collateral) {
        this.loanId = loanId;
        this.borrowerUUID = borrowerUUID;
        this.borrowerName = borrowerName;
        this.principal = principal;
        this.outstandingBalance = principal;
        this.rateType = rateType;
        this.fixedRate = fixedRate;
        this.termDays = termDays;
        this.appliedAtTick = appliedAtTick;
        // -1 marks a tick that has not been set yet; both stay -1 until a caller uses the setters.
        this.approvalTick = -1;
        this.dueTick = -1;
        this.status = Status.PENDING;
        this.riskScore = riskScore;
        // Copies the caller's list into a new ArrayList, so later changes to that list do not
        // reach this loan. The stacks themselves are shared.
        this.collateral = new ArrayList<>(collateral);
    }

    public UUID getLoanId() { return loanId; }
    public UUID getBorrowerUUID() { return borrowerUUID; }
    public String getBorrowerName() { return borrowerName; }
    public long getPrincipal() { return principal; }
    public long getOutstandingBalance() { return outstandingBalance; }
    public RateType getRateType() { return rateType; }
    public double getFixedRate() { return fixedRate; }
    public int getTermDays() { return termDays; }
    public long getAppliedAtTick() { return appliedAtTick; }
    public long getApprovalTick() { return approvalTick; }
    public long getDueTick() { return dueTick; }
    public Status getStatus() { return status; }
    public double getRiskScore() { return riskScore; }
    /**
     * Returns the internal list itself, so callers that change it change what save writes.
     */
    public List<ItemStack> getCollateral() { return collateral; }

    public void setStatus(Status s) { this.status = s; }
    public void setApprovalTick(long t) { this.approvalTick = t; }
    public void setDueTick(long t) { this.dueTick = t; }
    public void setOutstandingBalance(long b) { this.outstandingBalance = b; }

    /**
     * Accrues interest once, at least 1.
     * Variable-rate loans use the provided currentEconomyRate.
     * Fixed-rate loans use their fixedRate.
     * @return interest added
     */
    public long accrueInterest(double currentEconomyRate) {
        // A fixed loan ignores the argument, while a variable loan uses only the argument.
        double rate = (rateType == RateType.FIXED) ? fixedRate : currentEconomyRate;
        // Example: a balance of 1000 at a rate of 0.05 adds 50. A balance of 10 at 0.01 rounds 0.1
        // to 0 and is raised to the minimum of 1. A zero rate still adds 1 on each call.
        long interest = Math.max(1, Math.round(outstandingBalance * rate));
        outstandingBalance += interest;
        return interest;
    }

    /**
     * Records a repayment. Returns actual amount applied (capped at outstanding).
     */
    public long repay(long amount) {
        // Example: a balance of 300 with a payment of 500 applies 300 and leaves 0. The caller
        // learns of the unapplied 200 only from the returned value.
        long actual = Math.min(amount, outstandingBalance);
        outstandingBalance -= actual;
        return actual;
    }

    public boolean isFullyRepaid() {
        // Uses <= rather than == so any balance at or below zero counts as repaid.
        return outstandingBalance <= 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("loanId", loanId.toString());
        tag.m_128359_("borrowerUUID", borrowerUUID.toString());
        tag.m_128359_("borrowerName", borrowerName);
        tag.m_128356_("principal", principal);
        tag.m_128356_("outstandingBalance", outstandingBalance);
        tag.m_128359_("rateType", rateType.name());
        tag.m_128347_("fixedRate", fixedRate);
        tag.m_128405_("termDays", termDays);
        tag.m_128356_("appliedAtTick", appliedAtTick);
        tag.m_128356_("approvalTick", approvalTick);
        tag.m_128356_("dueTick", dueTick);
        tag.m_128359_("status", status.name());
        tag.m_128347_("riskScore", riskScore);
        ListTag colTag = new ListTag();
        // Each stack is written into its own new CompoundTag, keeping list order so load restores
        // the stacks in the same order.
        for (ItemStack stack : collateral) colTag.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("collateral", colTag);
        return tag;
    }

    public static LoanApplication load(CompoundTag tag) {
        List<ItemStack> collateral = new ArrayList<>();
        // A missing collateral key, or one holding the wrong element type, gives an empty list, so
        // the loan loads with no collateral.
        ListTag colTag = tag.m_128437_("collateral", 10);
        for (int i = 0; i < colTag.size(); i++) collateral.add(ItemStack.m_41712_(colTag.m_128728_(i)));
        LoanApplication loan = new LoanApplication(
                UUID.fromString(tag.m_128461_("loanId")),
                UUID.fromString(tag.m_128461_("borrowerUUID")),
                tag.m_128461_("borrowerName"),
                tag.m_128454_("principal"),
                RateType.valueOf(tag.m_128461_("rateType")),
                tag.m_128459_("fixedRate"),
                tag.m_128451_("termDays"),
                tag.m_128454_("appliedAtTick"),
                tag.m_128459_("riskScore"),
                collateral
        );
        // The constructor reset these to principal, -1, -1 and PENDING, so the saved values must
        // be written over them afterwards.
        loan.outstandingBalance = tag.m_128454_("outstandingBalance");
        loan.approvalTick = tag.m_128454_("approvalTick");
        loan.dueTick = tag.m_128454_("dueTick");
        // valueOf throws if the stored name matches no Status constant.
        loan.status = Status.valueOf(tag.m_128461_("status"));
        return loan;
    }
}
