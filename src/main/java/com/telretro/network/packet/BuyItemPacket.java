/*
 * Carries an item id and a requested quantity from client to server, and on the server thread
 * turns them into a market purchase. The handler runs a fixed series of guards: loan lockout,
 * market open, registry lookups, inventory space and stock. Each guard messages the player and
 * stops the handler before any money moves. Items are given only after the balance deduction
 * succeeds. The handler then logs the transaction, updates the price model and the per-player
 * activity, and sends fresh balance and market data back to the buyer alone.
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
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Client → Server: player wants to buy a specific amount of an item. */
public class BuyItemPacket {

    /**
     * Looked up both in MarketRegistry and, as a ResourceLocation, in the Forge item registry, so
     * both registries must know it by the same text.
     */
    private final String itemId;
    /**
     * Raw client value; the handler clamps it before any use.
     */
    private final int quantity;

    public BuyItemPacket(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public static void encode(BuyItemPacket pkt, FriendlyByteBuf buf) {
        // Writes the string first and then the int, the same order decode reads them.
        buf.m_130070_(pkt.itemId);
        buf.writeInt(pkt.quantity);
    }

    public static BuyItemPacket decode(FriendlyByteBuf buf) {
        return new BuyItemPacket(buf.m_130277_(), buf.readInt());
    }

    public static void handle(BuyItemPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Queues the work onto the main server thread, so all world and saved-data access below
        // happens there; the packet is marked handled right after queuing, without waiting for the
        // work.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender means no connected player sent the packet, so nothing is done.
            if (player == null) return;

            // Trading locked out while the player has an overdue loan
            if (MarketPriceData.get(player.f_8924_).isLoanLockoutEnabled()
                    && LoanData.get(player.f_8924_).isLockedOut(player.m_20148_())) {
                // The lockout applies only when the server toggle is on and this player is marked
                // as locked out.
                player.m_213846_(Component.m_237113_(
                        "§c[Treasury] Market access locked — you have an overdue loan. Repay at the Treasury block."));
                return;
            }

            // Check if market access is enabled
            if (!MarketPriceData.get(player.f_8924_).isMarketAccessEnabled()) {
                player.m_213846_(Component.m_237113_("§c[Market] The market is currently closed."));
                return;
            }

            // An id unknown to the market registry is rejected before any price or inventory work.
            Optional<MarketItem> opt = MarketRegistry.getById(pkt.itemId);
            if (opt.isEmpty()) {
                player.m_213846_(Component.m_237113_("§cItem not available."));
                return;
            }
            MarketItem item = opt.get();
            long currentTick = player.f_8924_.m_129783_().m_46467_();
            PlayerListingData listingData = PlayerListingData.get(player.f_8924_);
            // Example: a request of 0 or -5 becomes 1, and 200 becomes 64, so a single purchase is
            // always between 1 and 64 items.
            int qty = Math.max(1, Math.min(64, pkt.quantity));

            // Unit buy price times the clamped quantity, read once before the remaining checks.
            // For example, a price of 12 and qty 5 give 60, and that same figure is later deducted
            // and logged.
            long totalCost = PriceManager.getBuyPrice(player.f_8924_, item) * qty;

            // Resolve the Minecraft item from the registry for inventory calls
            Item mcItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(pkt.itemId));
            // The Forge registry is checked on its own. An id it does not know, or one that
            // resolves to Items.f_41852_, is rejected before any money is taken.
            if (mcItem == null || mcItem == Items.f_41852_) {
                player.m_213846_(Component.m_237113_("§cItem not available."));
                return;
            }

            // One stack of qty items is used for the space check, for the insert and for the drop
            // fallback.
            ItemStack purchaseStack = new ItemStack(mcItem, qty);

            // Check inventory space — a free slot OR an existing stack that can absorb the items
            boolean hasSpace = player.m_150109_().m_36062_() != -1
                    || player.m_150109_().m_36050_(purchaseStack) != -1;
            // The space check only looks for one free slot or one stack that can merge. Whatever
            // the insert below cannot place is dropped rather than refused.
            if (!hasSpace) {
                player.m_213846_(Component.m_237113_("§cInventory full! Clear some space to purchase this item."));
                return;
            }

            // Check supply — can't buy what's depleted
            if (PriceManager.isOutOfStock(player.f_8924_, item)) {
                // Checked after the space check and before money is taken, so a depleted item
                // never costs anything.
                player.m_213846_(Component.m_237113_("§cOut of stock! Wait for supply to restock or sell some to the market."));
                return;
            }

            PlayerWealthData data = PlayerWealthData.get(player.f_8924_);
            // deductBalance checks and deducts in one call; false means nothing was taken, so the
            // handler stops here.
            if (!data.deductBalance(player.m_20148_(), totalCost)) {
                player.m_213846_(Component.m_237113_("§cInsufficient funds! Need " + totalCost + " EMD."));
                return;
            }

            // Give items directly to player inventory; what does not fit drops at the player's feet
            if (!player.m_150109_().m_36054_(purchaseStack))
                player.m_36176_(purchaseStack, false);

            // The balance is read again after the deduction, so the transaction entry and the sync
            // packet show the amount after the purchase.
            long newBal = data.getBalance(player.m_20148_());
            // Logged as negative totalCost because the money left the buyer.
            data.addTransaction(player.m_20148_(), new Transaction(
                    System.currentTimeMillis(), Transaction.Type.BUY,
                    "Bought " + qty + "x " + item.getDisplayName(), -totalCost, newBal));
            // Record buy
            PriceManager.onBuy(player.f_8924_, item, qty);
            // Track item action
            listingData.recordPlayerItemAction(player.m_20148_(), pkt.itemId, currentTick);

            // Sends the updated balance and the transaction history to the buyer only.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncBalancePacket(newBal, data.getTransactions(player.m_20148_())));

            // Re-sync market data
            MarketPriceData prices = MarketPriceData.get(player.f_8924_);
            // Three loops over getActiveItems build maps keyed by item id: effective multipliers,
            // the 1-, 3- and 7-day snapshot multipliers, and the 7-day medians.
            Map<String, Double> effectiveMults = new HashMap<>();
            for (MarketItem it : MarketRegistry.getActiveItems()) {
                effectiveMults.put(it.getItemId(), PriceManager.getEffectiveMultiplier(player.f_8924_, it));
            }
            Map<String, Double> snaps1d = new HashMap<>();
            Map<String, Double> snaps3d = new HashMap<>();
            Map<String, Double> snaps7d = new HashMap<>();
            for (MarketItem it : MarketRegistry.getActiveItems()) {
                snaps1d.put(it.getItemId(), prices.get1dSnapshotMultiplier(it.getItemId()));
                snaps3d.put(it.getItemId(), prices.get3dSnapshotMultiplier(it.getItemId()));
                snaps7d.put(it.getItemId(), prices.get7dSnapshotMultiplier(it.getItemId()));
            }
            Map<String, Double> medians = new HashMap<>();
            for (MarketItem it : MarketRegistry.getActiveItems()) {
                medians.put(it.getItemId(), prices.getMedianMultiplier7d(it.getItemId()));
            }
            // Sent after PriceManager.onBuy, so the multipliers and supply levels already include
            // this purchase. An empty map fills the seventh argument.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncMarketDataPacket(effectiveMults, snaps1d, snaps3d, snaps7d, medians,
                            prices.getAllSupplyLevels(), new HashMap<>(), PriceManager.getWealthScaleFactor(player.f_8924_),
                            ServerRequestManager.get(player.f_8924_).getBuySpike(), ServerRequestManager.get(player.f_8924_).getSellBonus()));
        });
        // Runs immediately after the work is queued, whatever the queued work later decides.
        ctx.get().setPacketHandled(true);
    }
}
