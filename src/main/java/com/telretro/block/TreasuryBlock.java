/*
 * Block whose right-click opens the TreasuryBlockEntity screen and then sends the player three
 * snapshots. These are the loan terms computed from their current balance and the economy rate,
 * the loans LoanData holds for them, and their pending collateral from PlayerWealthData. Loan
 * limits and the variable-rate flag are recomputed on every click, so they follow balance changes.
 */
package com.telretro.block;

import com.telretro.block.entity.TreasuryBlockEntity;
import com.telretro.data.LoanData;
import com.telretro.data.PlayerWealthData;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.SyncLoansPacket;
import com.telretro.network.packet.SyncPendingCollateralPacket;
import com.telretro.network.packet.SyncTreasuryDataPacket;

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

public class TreasuryBlock extends BaseEntityBlock {

    public TreasuryBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TreasuryBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            if (level.m_7702_(pos) instanceof TreasuryBlockEntity be) {
                NetworkHooks.openScreen(sp, be, pos);

                PlayerWealthData wealth   = PlayerWealthData.get(sp.f_8924_);
                // Balance drives both loan ceilings: maxLoanAmount is called once without
                // collateral and once with it, and both limits are sent to the client.
                long             balance  = wealth.getBalance(sp.m_20148_());
                double           econRate = LoanData.currentEconomyRate(sp.f_8924_);
                long             maxNoColl = LoanData.maxLoanAmount(balance, false);
                long             maxColl   = LoanData.maxLoanAmount(balance, true);

                // Check whether a variable rate can be offered
                LoanData ldata = LoanData.get(sp.f_8924_);
                int activeCount = ldata.getActiveByPlayer(sp.m_20148_()).size();
                // Variable-rate eligibility is probed with a hypothetical uncollateralised loan of
                // half the no-collateral limit, using integer division, so a limit of 1001 gives a
                // probe of 500. The player's count of active loans and the economy rate also feed
                // the score.
                double tentativeRisk = LoanData.calcRiskScore(maxNoColl / 2, balance, activeCount, false, econRate);
                boolean canVariable = LoanData.canOfferVariable(tentativeRisk);

                // Sent after the screen is opened, and like the next two packets only to the
                // interacting player.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncTreasuryDataPacket(balance, econRate, maxNoColl, maxColl, canVariable));
                // getByPlayer is used here rather than the active-only list counted above.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncLoansPacket(ldata.getByPlayer(sp.m_20148_())));
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncPendingCollateralPacket(wealth.getPendingCollateral(sp.m_20148_())));
            }
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
