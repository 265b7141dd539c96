/*
 * Block that opens its ContributionBlockEntity screen only while the server-wide
 * ServerRequestManager reports an active request; otherwise the player is told in chat that none
 * is running. Every path after the m_5776_ check returns CONSUME.
 */
package com.telretro.block;

import com.telretro.block.entity.ContributionBlockEntity;
import com.telretro.request.ServerRequestManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

import org.jetbrains.annotations.Nullable;

public class ContributionBlock extends BaseEntityBlock {

    public ContributionBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ContributionBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_5776_ is true the click counts as SUCCESS straight away, before any request state
        // is looked up.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;

        ServerRequestManager mgr = ServerRequestManager.get(sp.f_8924_);
        // The request check comes before the block-entity lookup, so with no active request no
        // screen opens even if the entity exists.
        if (!mgr.isRequestActive()) {
            sp.m_213846_(Component.m_237113_(
                    "\u00a77[Exchange] \u00a7rNo active server request right now."));
            return InteractionResult.CONSUME;
        }

        // If the position holds no ContributionBlockEntity, the click is still consumed, just with
        // nothing shown.
        if (level.m_7702_(pos) instanceof ContributionBlockEntity be) {
            NetworkHooks.openScreen(sp, be, pos);
        }
        return InteractionResult.CONSUME;
    }
}
