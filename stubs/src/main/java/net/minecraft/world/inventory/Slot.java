// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.Slot: only the members TelreTro and the host call.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack m_7993_() { return container.m_8020_(slot); }

    /**
     * Unlike Minecraft, no setChanged call follows the write.
     */
    public void m_5852_(ItemStack stack) { container.setItem(slot, stack); }

    public boolean hasItem() { return !m_7993_().m_41619_(); }
}
