/*
 * Carries a listing id and a requested quantity from client to server, and carries out a purchase
 * from another player's trade-post listing. The handler first validates the id, the lockout, the
 * market state, the listing, its ownership, its expiry, the buyer's funds and the buyer's Bank
 * capacity. It then removes the listing, moves the money from buyer to seller with a transaction
 * on each side, and puts the bought items into the buyer's pending items rather than the
 * inventory. A partial buy splits the stack and sends the rest to the seller's pending items, or
 * back to the board. Both parties get messages and syncs, and the listings are re-synced to
 * everyone.
 */
package com.telretro.network.packet;

import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;
import com.telretro.data.Transaction;
import com.telretro.network.ModNetwork;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Client → Server: buy some or all of a player listing. */
public class BuyListingPacket {

    /**
     * Sent as text and parsed into a UUID on the server.
     */
    private final String listingId;
    private final int quantity; // requested quantity (server may cap at listing qty)

    public BuyListingPacket(String listingId, int quantity) {
        this.listingId = listingId;
        this.quantity = quantity;
    }

    /**
     * Field order here must match decode.
     */
    public static void encode(BuyListingPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.listingId);
        buf.writeInt(pkt.quantity);
    }

    public static BuyListingPacket decode(FriendlyByteBuf buf) {
        return new BuyListingPacket(buf.m_130277_(), buf.readInt());
    }

    public static void handle(BuyListingPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // All listing and wealth changes below run on the main server thread, one packet after
        // another.
        ctx.get().enqueueWork(() -> {
            ServerPlayer buyer = ctx.get().getSender();
            if (buyer == null) return;

            UUID listingUUID;
            // UUID.fromString throws IllegalArgumentException on malformed text; the catch turns
            // that into a chat message and stops the handler.
            try {
                listingUUID = UUID.fromString(pkt.listingId);
            } catch (IllegalArgumentException e) {
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] Invalid listing."));
                return;
            }

            // Same lockout rule as direct market buys: the toggle and the player's lockout must
            // both hold.
            if (MarketPriceData.get(buyer.f_8924_).isLoanLockoutEnabled()
                    && LoanData.get(buyer.f_8924_).isLockedOut(buyer.m_20148_())) {
                buyer.m_213846_(Component.m_237113_(
                    "§c[Treasury] Market access locked — you have an overdue loan. Repay at the Treasury block."));
                return;
            }
            if (!MarketPriceData.get(buyer.f_8924_).isMarketAccessEnabled()) {
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] The market is currently closed."));
                return;
            }

            PlayerListingData data = PlayerListingData.get(buyer.f_8924_);
            // Empty when the id matches no current listing, for example when someone else already
            // bought it.
            Optional<PlayerListing> opt = data.getById(listingUUID);
            if (opt.isEmpty()) {
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] That listing is no longer available."));
                return;
            }

            PlayerListing listing = opt.get();

            // Can't buy own listing
            if (listing.getSellerUUID().equals(buyer.m_20148_())) {
                // Ownership is compared by UUID, not by name.
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] You can't buy your own listing."));
                return;
            }

            // Check expiry
            long currentTick = buyer.f_8924_.m_129783_().m_46467_();
            // Expiry is checked against currentTick, which is also used for both activity records
            // below.
            if (listing.isExpired(currentTick)) {
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] That listing has expired."));
                return;
            }

            // Validate quantity — buyer may request less than full stack
            int qty = Math.max(1, Math.min(listing.getQuantity(), pkt.quantity));
            // Example: 3 units at 25 each cost 75.
            long totalCost = listing.getPricePerUnit() * qty;

            PlayerWealthData wealth = PlayerWealthData.get(buyer.f_8924_);
            // Funds are checked here with getBalance, so the deduction further down runs only once
            // the balance already covers the cost.
            if (wealth.getBalance(buyer.m_20148_()) < totalCost) {
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] Insufficient funds. Need $" + totalCost + "."));
                return;
            }

            // Check buyer's Bank isn't full before any balances are touched
            int buyerPendingCount = wealth.getPendingItems(buyer.m_20148_()).size();
            // Only the buyer's Bank is checked here. The seller's capacity matters only for the
            // remainder of a partial buy, which is handled below.
            if (buyerPendingCount >= PlayerWealthData.MAX_PENDING_ITEMS) {
                buyer.m_213846_(Component.m_237113_("§c[Trade Post] Your Bank is full (50 items). Collect your pending items before buying more."));
                return;
            }

            // Execute: remove listing, deduct buyer, add to seller
            data.forceRemoveListing(listingUUID);
            wealth.deductBalance(buyer.m_20148_(), totalCost);
            // The recorded balance is read after the deduction.
            wealth.addTransaction(buyer.m_20148_(), new Transaction(
                    System.currentTimeMillis(),
                    Transaction.Type.BUY,
                    "Bought " + qty + "x " + listing.getItemStack().m_41786_().getString()
                            + " from " + listing.getSellerName(),
                    -totalCost,
                    wealth.getBalance(buyer.m_20148_())));

            // Full amount goes to seller
            wealth.addBalance(listing.getSellerUUID(), totalCost);
            // The seller's entry is positive and names the buyer by profile name.
            wealth.addTransaction(listing.getSellerUUID(), new Transaction(
                    System.currentTimeMillis(),
                    Transaction.Type.SELL,
                    buyer.m_36316_().getName() + " bought "
                            + qty + "x " + listing.getItemStack().m_41786_().getString(),
                    totalCost,
                    wealth.getBalance(listing.getSellerUUID())));

            // Give buyer the items (split if partial)
            if (qty < listing.getQuantity()) {
                // Partial buy — give buyer `qty` units; return (listingQty - qty) units to seller
                ItemStack buyerStack = listing.getItemStack().m_41777_();
                // The two copies are sized so that buyer plus remainder equal the original count:
                // a listing of 10 with qty 3 gives 3 to the buyer and 7 back.
                buyerStack.m_41764_(qty);
                // The buyer's Bank was checked above, so this insert is expected to have room.
                wealth.addPendingItem(buyer.m_20148_(), buyerStack);
                // Return remainder to seller — addPendingItem returns false if seller's Bank is full,
                // and the remainder then stays listed
                ItemStack returnStack = listing.getItemStack().m_41777_();
                returnStack.m_41764_(listing.getQuantity() - qty);
                boolean returned = wealth.addPendingItem(listing.getSellerUUID(), returnStack);
                // The relisted remainder keeps the same listing id, seller, price, listing tick
                // and expiry tick, so it gets no fresh lifetime.
                if (!returned) data.addListing(new PlayerListing(listing.getListingId(), listing.getSellerUUID(),
                        listing.getSellerName(), listing.getItemId(), returnStack, listing.getPricePerUnit(),
                        listing.getListedAtTick(), listing.getExpiryTick()));
                // Looked up by UUID; null when the seller is offline, in which case no notice is
                // sent.
                ServerPlayer sellerOnline = buyer.f_8924_.m_6846_().m_11259_(listing.getSellerUUID());
                if (!returned && sellerOnline != null) {
                    sellerOnline.m_213846_(Component.m_237113_(
                            "§c[Trade Post] Your Bank is full — " + returnStack.m_41613_()
                                    + "x " + returnStack.m_41786_().getString()
                                    + " remainder stays listed. Collect pending items."));
                }
            } else {
                // On a full buy the listing's stack goes to the buyer's pending items with no
                // split.
                wealth.addPendingItem(buyer.m_20148_(), listing.getItemStack());
            }

            // Record audit
            data.recordPlayerItemAction(buyer.m_20148_(), listing.getItemId(), currentTick);
            // Buyer and seller each get an activity record for the item at the same tick.
            data.recordPlayerItemAction(listing.getSellerUUID(), listing.getItemId(), currentTick);

            // The message points the buyer to the Market because the items went to pending items,
            // not the inventory.
            buyer.m_213846_(Component.m_237113_("§a[Trade Post] Purchased "
                    + qty + "x " + listing.getItemStack().m_41786_().getString()
                    + " from " + listing.getSellerName()
                    + " for $" + totalCost + "."
                    + " Collect from Market."));

            // Only an online seller gets the sale message and a balance sync; an offline seller
            // gets neither here.
            ServerPlayer seller = buyer.f_8924_.m_6846_().m_11259_(listing.getSellerUUID());
            if (seller != null) {
                seller.m_213846_(Component.m_237113_("§a[Trade Post] "
                        + buyer.m_36316_().getName() + " bought your "
                        + listing.getItemStack().m_41786_().getString()
                        + " listing for $" + totalCost
                        + "."));
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> seller),
                        new SyncBalancePacket(wealth.getBalance(listing.getSellerUUID()),
                                wealth.getTransactions(listing.getSellerUUID())));
            }

            // The buyer gets both the new balance and the updated pending list, since the purchase
            // landed in pending items.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> buyer),
                    new SyncBalancePacket(wealth.getBalance(buyer.m_20148_()), wealth.getTransactions(buyer.m_20148_())));
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> buyer),
                    new SyncPendingItemsPacket(wealth.getPendingItems(buyer.m_20148_())));

            // Announcing the trade is optional and controlled by a MarketPriceData toggle.
            if (MarketPriceData.get(buyer.f_8924_).isTradePostBroadcastEnabled()) {
                PlayerListingData.broadcastPlayerBuy(buyer.f_8924_,
                        buyer.m_36316_().getName(),
                        listing.getSellerName(),
                        listing.getItemStack().m_41786_().getString(),
                        qty, totalCost);
            }

            // Every purchase removes a listing or relists a remainder, so the full listing data is
            // pushed to all players.
            PlayerListingData.syncToAll(buyer.f_8924_, data);
        });
        ctx.get().setPacketHandled(true);
    }
}
