/*
 * Block whose right-click opens the bank screen of its BankBlockEntity and then pushes the
 * player's stored balance, transaction list and pending items to that player. All wealth data
 * comes from PlayerWealthData for that server and is keyed by the value of sp.m_20148_().
 */
package com.telretro.block;

import com.telretro.block.entity.BankBlockEntity;
import com.telretro.data.PlayerWealthData;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.SyncBalancePacket;
import com.telretro.network.packet.SyncPendingItemsPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class BankBlock extends BaseEntityBlock {

    public BankBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed bank gets its own BankBlockEntity, which the screen-opening code below looks
        // up at the same position.
        return new BankBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        // Nothing is opened or sent unless level.m_5776_() is false and the player is a
        // ServerPlayer, but the return value below still depends on m_5776_ either way.
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            if (level.m_7702_(pos) instanceof BankBlockEntity be) {
                NetworkHooks.openScreen(sp, be, pos);
                // push current data
                PlayerWealthData wealth = PlayerWealthData.get(sp.f_8924_);
                // Both packets go only to the interacting player, and the data is re-read on every
                // click, so each visit sends changes made since the last one.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncBalancePacket(wealth.getBalance(sp.m_20148_()), wealth.getTransactions(sp.m_20148_())));
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncPendingItemsPacket(wealth.getPendingItems(sp.m_20148_())));
            }
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
