// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    private static final int SIZE = MAIN_SIZE + 4 + 1;

    public final Player player;
    private final ItemStack[] slots = new ItemStack[SIZE];
    public int selected = 0;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() { return SIZE; }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= SIZE) return ItemStack.f_41583_;
        if (slots[slot].m_41619_() && slots[slot] != ItemStack.f_41583_) slots[slot] = ItemStack.f_41583_;
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack; }

    private boolean canTakeMore(ItemStack inSlot, ItemStack stack) {
        return !inSlot.m_41619_() && ItemStack.isSameItem(inSlot, stack) && inSlot.m_41613_() < inSlot.getMaxStackSize();
    }

    /** The selected hotbar slot, the offhand, then the main slots, that can absorb the stack; else -1. */
    public int m_36050_(ItemStack stack) {
        if (canTakeMore(m_8020_(selected), stack)) return selected;
        if (canTakeMore(m_8020_(SIZE - 1), stack)) return SIZE - 1;
        for (int i = 0; i < MAIN_SIZE; i++) if (canTakeMore(m_8020_(i), stack)) return i;
        return -1;
    }

    /** The first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < MAIN_SIZE; i++) if (m_8020_(i).m_41619_()) return i;
        return -1;
    }

    /** Moves as much of the stack as fits into the inventory (shrinking it); true if all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        // There is no creative or damaged-item case. Minecraft discards the rest for a creative
        // player and puts a damaged stack whole into a free slot.
        if (stack.m_41619_()) return false;
        while (!stack.m_41619_()) {
            int slot = m_36050_(stack);
            if (slot == -1) slot = m_36062_();
            if (slot == -1) break;
            ItemStack target = m_8020_(slot);
            if (target.m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.getMaxStackSize());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(n);
                slots[slot] = placed;
                stack.m_41774_(n);
            } else {
                int n = Math.min(stack.m_41613_(), target.getMaxStackSize() - target.m_41613_());
                target.grow(n);
                stack.m_41774_(n);
            }
        }
        return stack.m_41619_();
    }

    /** Adds the stack and drops whatever does not fit. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) player.m_36176_(stack, false);
    }
}
