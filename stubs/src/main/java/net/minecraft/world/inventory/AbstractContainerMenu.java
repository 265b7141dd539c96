// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.AbstractContainerMenu: slots, the carried stack and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot m_38897_(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) { return slots.get(index); }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    /** On the server, a stack still carried goes back to the inventory. */
    public void m_6877_(Player player) {
        if (player instanceof ServerPlayer && !carried.m_41619_()) {
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    public ItemStack getCarried() { return carried; }

    /** A left (0) or right (1) click on a slot: pick up, place, merge or swap with the carried stack. */
    public void clicked(int slotIndex, int button) {
        Slot slot = slots.get(slotIndex);
        ItemStack inSlot = slot.m_7993_();
        if (carried.m_41619_()) {
            if (inSlot.m_41619_()) return;
            int take = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
            carried = inSlot.m_41777_();
            carried.m_41764_(take);
            inSlot.m_41774_(take);
            slot.m_5852_(inSlot.m_41619_() ? ItemStack.f_41583_ : inSlot);
        } else if (inSlot.m_41619_() || ItemStack.isSameItem(inSlot, carried)) {
            int room = carried.getMaxStackSize() - inSlot.m_41613_();
            int put = Math.min(room, button == 0 ? carried.m_41613_() : 1);
            ItemStack placed = carried.m_41777_();
            placed.m_41764_(inSlot.m_41613_() + put);
            slot.m_5852_(placed);
            carried.m_41774_(put);
            if (carried.m_41619_()) carried = ItemStack.f_41583_;
        } else {
            slot.m_5852_(carried);
            carried = inSlot;
        }
    }

    /** Copies the slot contents and the carried stack to the other side's menu, as the container sync does. */
    public void sendAllDataToRemote(AbstractContainerMenu remote) {
        for (int i = 0; i < slots.size() && i < remote.slots.size(); i++) {
            ItemStack here = slots.get(i).m_7993_();
            if (remote.slots.get(i).m_7993_() != here) remote.slots.get(i).m_5852_(here.m_41777_());
        }
        remote.carried = carried.m_41777_();
    }
}
