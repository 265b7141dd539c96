/*
 * Makes a block with its own block entity that, when a server-side player uses it, opens the
 * market screen and then sends that player three things. First goes a balance packet with the
 * transaction history. Then a market packet holds effective, snapshot and median multipliers per
 * active item, plus supply, decayed demand, wealth scale and request values. Last come all player
 * listings. Each active-item map is keyed by item id.
 */
package com.telretro.block;

import com.telretro.block.entity.MarketBlockEntity;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.SyncBalancePacket;
import com.telretro.network.packet.SyncMarketDataPacket;
import com.telretro.request.ServerRequestManager;

import java.util.HashMap;
import java.util.Map;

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

public class MarketBlock extends BaseEntityBlock {

    public MarketBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MarketBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so MODEL is needed for the block
        // to be drawn from its model.
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                 Player player, InteractionHand hand, BlockHitResult hit) {
        // Everything inside needs server data reached through sp.f_8924_, so it runs only when
        // m_5776_ is false and the player is a ServerPlayer. Otherwise control falls straight to
        // the return.
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            if (level.m_7702_(pos) instanceof MarketBlockEntity be) {
                // The open request goes out before any sync packet, and pos is written as the
                // screen's extra data.
                NetworkHooks.openScreen(sp, be, pos);

                PlayerWealthData    wealth    = PlayerWealthData.get(sp.f_8924_);
                MarketPriceData     prices    = MarketPriceData.get(sp.f_8924_);

                // Build effective multiplier map for the player
                Map<String, Double> effectiveMults = new HashMap<>();
                for (MarketItem item : MarketRegistry.getActiveItems()) {
                    // Keyed by item id, so if two active items shared an id, only the later item's
                    // multiplier would be kept.
                    effectiveMults.put(item.getItemId(),
                            PriceManager.getEffectiveMultiplier(sp.f_8924_, item));
                }

                // Snapshot multipliers for the 3 windows displayed to the player
                Map<String, Double> snaps1d = new HashMap<>();
                Map<String, Double> snaps3d = new HashMap<>();
                Map<String, Double> snaps7d = new HashMap<>();
                for (MarketItem item : MarketRegistry.getActiveItems()) {
                    String id = item.getItemId();
                    // These window values come straight from the stored price data and do not
                    // depend on the effective multipliers computed above.
                    snaps1d.put(id, prices.get1dSnapshotMultiplier(id));
                    snaps3d.put(id, prices.get3dSnapshotMultiplier(id));
                    snaps7d.put(id, prices.get7dSnapshotMultiplier(id));
                }

                // Push balance
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncBalancePacket(wealth.getBalance(sp.m_20148_()), wealth.getTransactions(sp.m_20148_())));

                // Build 7-day median map
                Map<String, Double> medians = new HashMap<>();
                for (MarketItem item : MarketRegistry.getActiveItems()) {
                    // Active items are walked a third time here, so all of these maps share the
                    // same key set while the registry is unchanged.
                    medians.put(item.getItemId(), prices.getMedianMultiplier7d(item.getItemId()));
                }

                // Gather supply, demand, and wealth scale
                double wealthScale = PriceManager.getWealthScaleFactor(sp.f_8924_);
                Map<String, Double> supplySnapshot = prices.getAllSupplyLevels();
                // The tick read here is passed to getAllDecayedModifiers, so demand modifiers are
                // decayed as of this interaction.
                long currentTick = sp.f_8924_.m_129783_().m_46467_();
                Map<String, Double> demandSnapshot = PlayerListingData.get(sp.f_8924_).getAllDecayedModifiers(currentTick);

                // Push market data (all three windows + 7d median + wealth scale + supply + demand)
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncMarketDataPacket(effectiveMults, snaps1d, snaps3d, snaps7d, medians,
                                supplySnapshot, demandSnapshot, wealthScale,
                                ServerRequestManager.get(sp.f_8924_).getBuySpike(), ServerRequestManager.get(sp.f_8924_).getSellBonus()));

                // Push all player listings
                PlayerListingData.syncToPlayer(sp.f_8924_, sp);
            }
        }
        // The result depends only on m_5776_, so it is the same whether or not a MarketBlockEntity
        // was found and a screen opened.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
