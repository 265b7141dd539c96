/*
 * Handles a client request to put items from the sender's inventory up for sale on the player
 * market. On the server thread, a chain of checks runs first: loan lockout, market switches, item
 * registration, price floor, per-item cooldown, minimum quantity, listing cap, fee affordability
 * and inventory stock. Any failed check messages the player and returns before anything changes.
 * Once all pass, it removes the items, charges and logs a price-scaled fee, stores a listing with
 * an expiry tick, starts the item cooldown and syncs listings to every client.
 */
package com.telretro.network.packet;

import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;
import com.telretro.data.Transaction;
import com.telretro.market.ItemCategory;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class CreateListingPacket {
    private final String itemId;
    private final int quantity;
    private final long pricePerUnit;

    public CreateListingPacket(String itemId, int quantity, long pricePerUnit) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.pricePerUnit = pricePerUnit;
    }

    /**
     * Writes the fields as string, int, long; decode must read them back in exactly this order or
     * the fields will be misread.
     */
    public static void encode(CreateListingPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.itemId);
        buf.writeInt(pkt.quantity);
        buf.writeLong(pkt.pricePerUnit);
    }

    public static CreateListingPacket decode(FriendlyByteBuf buf) {
        return new CreateListingPacket(buf.m_130277_(), buf.readInt(), buf.readLong());
    }

    /**
     * The work is queued to run on the server thread, and the packet is marked handled right after
     * queuing, before that work has run.
     */
    public static void handle(CreateListingPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no inventory or balance to act on, so the request
            // is dropped silently.
            if (player == null) return;

            // ── Gate: loan lockout ──────────────────────────────────────────
            if (MarketPriceData.get(player.f_8924_).isLoanLockoutEnabled() &&
                    LoanData.get(player.f_8924_).isLockedOut(player.m_20148_())) {
                player.m_213846_(Component.m_237113_(
                    "§c[Treasury] Market access locked — you have an overdue loan. Repay at the Treasury block."));
                return;
            }

            // ── Gate: market access / listing creation switches ─────────────
            if (!MarketPriceData.get(player.f_8924_).isMarketAccessEnabled()) {
                player.m_213846_(Component.m_237113_("§c[Trade Post] The market is currently closed."));
                return;
            }
            if (!MarketPriceData.get(player.f_8924_).isListingCreationEnabled()) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Listing creation is currently disabled."));
                return;
            }

            // ── Gate: item must be in MarketRegistry ───────────────────────
            Optional<MarketItem> opt = MarketRegistry.getById(pkt.itemId);
            if (opt.isEmpty()) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Only market-registered items can be listed."));
                return;
            }

            // ── Gate: minimum price $1 per unit ────────────────────────────
            if (pkt.pricePerUnit < 1) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Price must be at least $1 per unit."));
                return;
            }

            MarketItem marketItem = opt.get();
            // This one tick value is used for the cooldown check, the listing's creation time, its
            // expiry and the new cooldown record, so they all agree.
            long currentTick = player.f_8924_.m_129783_().m_46467_();

            // ── Gate: per-player per-item listing cooldown ──────────────────
            PlayerListingData pld = PlayerListingData.get(player.f_8924_);
            long listCooldownRemaining = pld.getPlayerItemCooldownRemaining(
                player.m_20148_(), pkt.itemId, currentTick);
            if (listCooldownRemaining > 0) {
                // Ticks are turned into whole seconds at 20 per second, truncating; 250 ticks
                // remaining shows as 12s.
                long secs = listCooldownRemaining / 20;
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] You recently traded " + marketItem.getDisplayName() +
                    ". Wait " + secs + "s before listing it again."));
                return;
            }

            // ── Price warning ───────────────────────────────────────────────
            long refPrice = PriceManager.getBuyPrice(player.f_8924_, marketItem);
            // The median reference price drives the warning threshold, the fee ratio and the
            // expiry, while the separate buy price only appears in the warning text.
            long medianRefPrice = PlayerListingData.getMedianRefPrice(
                player.f_8924_, marketItem);
            // With a median of 100 the threshold is 200, so a price of 200 or more warns; the
            // warning is advisory and the listing still goes ahead.
            long neverSellThreshold = medianRefPrice * 2;
            if (pkt.pricePerUnit >= neverSellThreshold &&
                    MarketPriceData.get(player.f_8924_).isPriceWarningEnabled()) {
                player.m_213846_(Component.m_237113_(
                    "§e[Trade Post] Warning: market price is $" + refPrice + "/unit. " +
                    "At $" + pkt.pricePerUnit + "/unit this listing will never sell — " +
                    "lower it below $" + neverSellThreshold + " to have any chance."));
            }

            // ── Gate: minimum quantity ──────────────────────────────────────
            int qty = Math.max(1, pkt.quantity);
            // A quantity of zero or less was already raised to 1, so for a non-rare item it then
            // fails this minimum check; rare items may be listed singly.
            boolean isRareItem = marketItem.getCategory() == ItemCategory.RARE;
            if (!isRareItem && qty < PlayerListingData.MIN_LISTING_QTY) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Minimum listing quantity is 4 for this item category. " +
                    "Use the market to sell smaller amounts."));
                return;
            }

            // ── Gate: max active listings ───────────────────────────────────
            if (pld.countByPlayer(player.m_20148_()) >= PlayerListingData.MAX_LISTINGS_PER_PLAYER) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] You already have 10 active listings. Delist one first."));
                return;
            }

            // ── Listing fee: 3% base, scaling up to 12% for premium pricing ─
            // premiumRatio = listing price / median reference price.
            // Fee = 3% × (1 + max(0, premiumRatio - 1)), capped at 12%.
            // Undercutting (ratio ≤ 1) = 3% fee. List at 2× = 6% fee.
            // List at 5× = 12% fee (cap).
            double premiumRatio = medianRefPrice > 0
                ? (double) pkt.pricePerUnit / medianRefPrice : 1.0;
            // The rate grows linearly with the premium above the median; prices at or below the
            // median add nothing, leaving the base rate.
            double feeRate = PlayerListingData.LISTING_FEE_RATE * (1.0 + Math.max(0, premiumRatio - 1.0));
            feeRate = Math.min(feeRate, 0.12);
            long listingValue;
            try {
                // Overflowing the total value is rejected here rather than letting the fee wrap
                // around.
                listingValue = Math.multiplyExact(pkt.pricePerUnit, (long) qty);
            } catch (ArithmeticException e) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Listing value is too large. Lower the price or quantity."));
                return;
            }
            // The fee is at least 1 even when rounding gives 0; a total value of 10 at 3% rounds
            // 0.3 down to 0, so the fee becomes 1.
            long fee = Math.max(1, Math.round(listingValue * feeRate));
            PlayerWealthData wealth = PlayerWealthData.get(player.f_8924_);
            long playerBal = wealth.getBalance(player.m_20148_());
            // Affordability is checked before any items are removed, so a failed check leaves the
            // inventory untouched.
            if (playerBal < fee) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Listing fee is $" + fee +
                    " (" + Math.round(feeRate * 100) + "% of listing value). Insufficient funds."));
                return;
            }

            // ── Remove items from inventory ─────────────────────────────────
            Item mcItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(pkt.itemId));
            if (mcItem == null) {
                player.m_213846_(Component.m_237113_("§c[Trade Post] Item not found."));
                return;
            }

            // Stock is counted over every slot before anything is taken, so the request never ends
            // with only part of the items removed.
            int available = 0;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack s = player.m_150109_().m_8020_(i);
                if (s.m_41720_() == mcItem) available += s.m_41613_();
            }
            if (available < qty) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] You only have " + available + "x " +
                    opt.get().getDisplayName() + " in your inventory."));
                return;
            }

            // Deduct items
            int toRemove = qty;
            // Since the count above is at least qty, this pass always takes the full amount and
            // stops once toRemove reaches 0.
            for (int i = 0; i < player.m_150109_().m_6643_() && toRemove > 0; i++) {
                ItemStack s = player.m_150109_().m_8020_(i);
                if (s.m_41720_() == mcItem) {
                    int take = Math.min(toRemove, s.m_41613_());
                    s.m_41774_(take);
                    toRemove -= take;
                }
            }

            // ── Deduct listing fee ──────────────────────────────────────────
            wealth.deductBalance(player.m_20148_(), fee);
            // The entry records the fee as a negative amount together with the balance read after
            // the deduction.
            wealth.addTransaction(player.m_20148_(), new Transaction(
                System.currentTimeMillis(),
                Transaction.Type.BUY,
                "Listing fee: " + qty + "x " + opt.get().getDisplayName(),
                -fee,
                wealth.getBalance(player.m_20148_())
            ));

            // Uses the same price-to-median ratio as the fee, with 1.0 when the median is 0 to
            // avoid dividing by zero.
            long expiryTick = PlayerListingData.randomExpiryTick(
                currentTick, medianRefPrice > 0 ? (double) pkt.pricePerUnit / medianRefPrice : 1.0);

            // The listing holds a new stack of qty units of the item, not the stacks that were
            // taken from the inventory.
            ItemStack listingStack = new ItemStack(mcItem, qty);
            PlayerListing listing = new PlayerListing(
                UUID.randomUUID(),
                player.m_20148_(),
                player.m_36316_().getName(),
                pkt.itemId,
                listingStack,
                pkt.pricePerUnit,
                currentTick,
                expiryTick
            );
            pld.addListing(listing);
            // Starts the per-item cooldown that the earlier gate checks, so the same player cannot
            // list this item again until it runs out.
            pld.recordPlayerItemAction(player.m_20148_(), pkt.itemId, currentTick);

            // Ticks become whole minutes, truncating; a span of 72000 ticks shows as 60 min.
            long minsRemaining = (expiryTick - currentTick) / 20 / 60;
            player.m_213846_(Component.m_237113_(
                "§a[Trade Post] Listed " + qty + "x " + opt.get().getDisplayName() +
                " at $" + pkt.pricePerUnit + "/unit. " +
                "Fee: $" + fee + " (" + Math.round(feeRate * 100) + "%)." +
                " Expires in ~" + minsRemaining + " min."));
            // Broadcast only after the listing is added and the cooldown recorded, so clients
            // receive the final state.
            PlayerListingData.syncToAll(player.f_8924_, pld);
        });
        ctx.get().setPacketHandled(true);
    }
}
