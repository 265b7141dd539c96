package com.telretro.menu;

import com.telretro.registry.ModMenuTypes;
import com.telretro.request.ServerRequestManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * ContributionMenu — bridge to ServerRequestManager.
 *
 * This menu holds a single "deposit slot". When the player closes the menu,
 * the item in the deposit slot is passed to ServerRequestManager.contribute().
 * The player is told how many were accepted; rejected or excess items are
 * returned to the player's inventory.
 */
public class ContributionMenu extends AbstractContainerMenu {

    private final BlockPos pos;

    /** One-slot handler acting as the physical input for this menu. */
    private final ItemStackHandler depositHandler = new ItemStackHandler(1);

    public ContributionMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenuTypes.CONTRIBUTION_MENU.get(), id);
        this.pos = pos;

        // Single deposit slot
        this.m_38897_(new SlotItemHandler(depositHandler, 0, 80, 44));

        // Player inventory
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 102 + row * 18));
        for (int col = 0; col < 9; col++)
            this.m_38897_(new Slot(inv, col, 8 + col * 18, 160));
    }

    public ContributionMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130135_());
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (player.m_9236_().m_5776_() || !(player instanceof ServerPlayer sp)) return;

        // Grab whatever is in the deposit slot when the menu closes
        ItemStack deposit = depositHandler.getStackInSlot(0);
        if (deposit.m_41619_()) return;

        processDeposit(sp, deposit);
    }

    public void processDeposit(ServerPlayer player, ItemStack stack) {
        ServerRequestManager mgr = ServerRequestManager.get(player.f_8924_);
        if (!mgr.isRequestActive()) {
            // No active request — return the items
            player.m_150109_().m_150079_(stack);
            depositHandler.setStackInSlot(0, ItemStack.f_41583_);
            return;
        }

        int received = mgr.contribute(player.f_8924_, player,
                stack.m_41720_(), stack.m_41613_());

        if (received <= 0) {
            // Wrong item — return everything
            player.m_150109_().m_150079_(stack);
            player.m_213846_(
                Component.m_237113_(
                    "§c[Exchange] That item isn't what's being requested right now."));
        } else {
            int excess = stack.m_41613_() - received;
            if (excess > 0) {
                // Quota met — return excess
                ItemStack ret = stack.m_41777_();
                ret.m_41764_(excess);
                player.m_150109_().m_150079_(ret);
                player.m_213846_(
                    Component.m_237113_(
                        "§a[Exchange] Contributed §f" + received + "§a. §f" + excess
                        + " §areturned (quota met)."));
            } else {
                player.m_213846_(
                    Component.m_237113_(
                        "§a[Exchange] Contributed §f" + received + "§a. Thanks."));
            }
        }

        depositHandler.setStackInSlot(0, ItemStack.f_41583_);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    public BlockPos getPos() { return pos; }
}
