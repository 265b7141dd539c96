/*
 * Handles a client's request to sell a quantity of a market item out of the player's inventory.
 * handle runs as queued work and checks, in order, the loan lockout, whether the item is
 * tradeable, the per-player item cooldown and whether the player holds any of the item. On success
 * it removes the items, credits the balance, logs a SELL transaction, moves the price through
 * PriceManager.onSell and starts the item cooldown. It then pushes the new balance and a rebuilt
 * market snapshot to that player only.
 */
package com.telretro.network.packet;

import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;
import com.telretro.data.Transaction;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;
import com.telretro.network.ModNetwork;
import com.telretro.request.ServerRequestManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class SellItemPacket {
    private final String itemId;
    private final int quantity;

    public SellItemPacket(String itemId, int quantity) {
        this.itemId = itemId; this.quantity = quantity;
    }

    public static void encode(SellItemPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.itemId); buf.writeInt(pkt.quantity);
    }
    public static SellItemPacket decode(FriendlyByteBuf buf) {
        return new SellItemPacket(buf.m_130277_(), buf.readInt());
    }

    public static void handle(SellItemPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // ── Gate: loan lockout ──────────────────────────────────────────
            if (MarketPriceData.get(player.f_8924_).isLoanLockoutEnabled() &&
                    LoanData.get(player.f_8924_).isLockedOut(player.m_20148_())) {
                // Selling is blocked only when the lockout setting is on and LoanData reports this
                // player as locked out; if either is false the sale continues.
                player.m_213846_(Component.m_237113_(
                    "§c[Treasury] Market access locked — you have an overdue loan. Repay at the Treasury block."));
                return;
            }

            // pkt.itemId must be registered in MarketRegistry; any other id stops here with the
            // "not tradeable" text.
            Optional<MarketItem> opt = MarketRegistry.getById(pkt.itemId);
            if (opt.isEmpty()) { player.m_213846_(Component.m_237113_("§cItem not tradeable.")); return; }
            MarketItem marketItem = opt.get();

            // The same tick value feeds the cooldown check and, after a sale, the cooldown record.
            long currentTick = player.f_8924_.m_129783_().m_46467_();

            // ── Gate: per-player item cooldown ──────────────────────────────
            PlayerListingData listingData = PlayerListingData.get(player.f_8924_);
            long cooldownRemaining = listingData.getPlayerItemCooldownRemaining(
                player.m_20148_(), pkt.itemId, currentTick);
            if (cooldownRemaining > 0) {
                // Converts ticks to whole seconds at 20 per second, truncating: 45 ticks left
                // shows as 2s.
                long secs = cooldownRemaining / 20;
                player.m_213846_(Component.m_237113_(
                    "§c[Market] You recently traded " + marketItem.getDisplayName() +
                    ". Wait " + secs + "s before selling again."));
                return;
            }

            // Clamps the request into 1..64: 0 or a negative value becomes 1, and 200 becomes 64.
            int qty = Math.max(1, Math.min(64, pkt.quantity));
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(pkt.itemId));
            // A market id with no item behind it in ForgeRegistries.ITEMS ends the request with no
            // message.
            if (item == null) return;

            // Totals the held amount by matching each slot's m_41720_() against item by reference,
            // so all matching stacks count together.
            int available = 0;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack s = player.m_150109_().m_8020_(i);
                if (s.m_41720_() == item) available += s.m_41613_();
            }
            // Sells at most what is held: asking for 64 while holding 10 sells 10.
            int actualQty = Math.min(qty, available);
            if (actualQty <= 0) {
                player.m_213846_(Component.m_237113_("§cYou don't have any " + marketItem.getDisplayName() + "."));
                return;
            }

            int toRemove = actualQty;
            // Shrinks matching stacks in slot order until actualQty items are gone. Because
            // actualQty never exceeds the total counted above, the loop removes the full amount.
            for (int i = 0; i < player.m_150109_().m_6643_() && toRemove > 0; i++) {
                ItemStack s = player.m_150109_().m_8020_(i);
                if (s.m_41720_() == item) {
                    int take = Math.min(toRemove, s.m_41613_());
                    s.m_41774_(take); toRemove -= take;
                }
            }

            // Priced before onSell runs, so the whole batch sells at the pre-sale price.
            long earnings = PriceManager.getSellPrice(player.f_8924_, marketItem) * actualQty;
            PlayerWealthData wealth = PlayerWealthData.get(player.f_8924_);
            wealth.addBalance(player.m_20148_(), earnings);
            // Read back after the credit, so the transaction record and the balance packet both
            // carry the post-sale balance.
            long newBal = wealth.getBalance(player.m_20148_());
            wealth.addTransaction(player.m_20148_(), new Transaction(
                System.currentTimeMillis(), Transaction.Type.SELL,
                "Sold " + actualQty + "x " + marketItem.getDisplayName(), earnings, newBal));

            // Price movement and the cooldown are recorded only after a completed sale, so
            // rejected attempts never start a cooldown.
            PriceManager.onSell(player.f_8924_, marketItem, actualQty);
            listingData.recordPlayerItemAction(player.m_20148_(), pkt.itemId, currentTick);

            player.m_213846_(Component.m_237113_(
                "§aSold " + actualQty + "x " + marketItem.getDisplayName() +
                " for " + earnings + " EMD."));

            // The balance update goes to the seller alone, together with their full transaction
            // list.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncBalancePacket(newBal, wealth.getTransactions(player.m_20148_())));

            MarketPriceData prices = MarketPriceData.get(player.f_8924_);
            // Effective multipliers are computed after onSell, so the snapshot sent below already
            // reflects this sale.
            Map<String, Double> effectiveMults = new HashMap<>();
            for (MarketItem it : MarketRegistry.getActiveItems())
                effectiveMults.put(it.getItemId(), PriceManager.getEffectiveMultiplier(player.f_8924_, it));
            // The 1-, 3- and 7-day snapshot multipliers are read from MarketPriceData for each
            // active item id.
            Map<String, Double> snaps1d = new HashMap<>();
            Map<String, Double> snaps3d = new HashMap<>();
            Map<String, Double> snaps7d = new HashMap<>();
            for (MarketItem it : MarketRegistry.getActiveItems()) {
                snaps1d.put(it.getItemId(), prices.get1dSnapshotMultiplier(it.getItemId()));
                snaps3d.put(it.getItemId(), prices.get3dSnapshotMultiplier(it.getItemId()));
                snaps7d.put(it.getItemId(), prices.get7dSnapshotMultiplier(it.getItemId()));
            }
            Map<String, Double> medians = new HashMap<>();
            for (MarketItem it : MarketRegistry.getActiveItems())
                medians.put(it.getItemId(), prices.getMedianMultiplier7d(it.getItemId()));
            // Only the seller receives the refreshed market data; this handler sends nothing to
            // other players.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncMarketDataPacket(effectiveMults, snaps1d, snaps3d, snaps7d, medians,
                    prices.getAllSupplyLevels(), new HashMap<>(), PriceManager.getWealthScaleFactor(player.f_8924_),
                    ServerRequestManager.get(player.f_8924_).getBuySpike(), ServerRequestManager.get(player.f_8924_).getSellBonus()));
        });
        ctx.get().setPacketHandled(true);
    }
}
