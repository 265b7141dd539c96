/*
 * Holds one immutable history entry (time, type, description, amount and resulting balance) and
 * converts it to and from a CompoundTag under the short keys ts, type, desc, amt and bal, which
 * save and load must keep in step.
 */
package com.telretro.data;

import net.minecraft.nbt.CompoundTag;

public class Transaction {

    /**
     * load restores the type by constant name, so renaming a constant changes how earlier saved
     * entries read back.
     */
    public enum Type { BUY, SELL, TRANSFER_SENT, TRANSFER_RECEIVED, LOAN_RECEIVED, LOAN_REPAYMENT }

    private final long timestamp;
    private final Type type;
    private final String description;
    private final long amount;
    private final long balanceAfter;

    public Transaction(long timestamp, Type type, String description, long amount, long balanceAfter) {
        this.timestamp = timestamp;
        this.type = type;
        this.description = description;
        this.amount = amount;
        this.balanceAfter = balanceAfter;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("ts", timestamp);
        tag.m_128359_("type", type.name());
        tag.m_128359_("desc", description);
        tag.m_128356_("amt", amount);
        tag.m_128356_("bal", balanceAfter);
        return tag;
    }

    public static Transaction load(CompoundTag tag) {
        Type type;
        try {
            type = Type.valueOf(tag.m_128461_("type"));
        } catch (IllegalArgumentException e) {
            // An unknown or missing type name becomes BUY instead of failing the whole load.
            type = Type.BUY;
        }
        return new Transaction(
                tag.m_128454_("ts"),
                type,
                tag.m_128461_("desc"),
                tag.m_128454_("amt"),
                tag.m_128454_("bal"));
    }

    public long getTimestamp() { return timestamp; }
    public Type getType() { return type; }
    public String getDescription() { return description; }
    public long getAmount() { return amount; }
    public long getBalanceAfter() { return balanceAfter; }
}
