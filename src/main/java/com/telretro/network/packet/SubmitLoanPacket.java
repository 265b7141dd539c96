/*
 * Carries a player's loan request from client to server, then on the server checks it, takes
 * collateral out of the player's inventory and hands it to LoanData. encode and decode move the
 * principal, the rate type name, the term and the collateral pairs in one fixed order, with the
 * pair count written ahead of the pairs. handle checks amount and term, then resolves each
 * collateral entry. Whenever a later entry or the submission fails, it gives back everything taken
 * so far. On success it reports the review delay and syncs loan data to the player.
 */
package com.telretro.network.packet;

import com.telretro.data.LoanApplication;
import com.telretro.data.LoanData;
import com.telretro.market.MarketRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * C2S: submit a loan application.
 * Collateral items are described by item ID + quantity so the server can look
 * up and consume them from the player's inventory.
 */
public class SubmitLoanPacket {

    /**
     * Requested amount; handle refuses anything below 100.
     */
    private final long principal;
    private final String rateType;
    private final int termDays;
    private final List<String> collateralItemIds; // parallel with collateralQtys
    private final List<Integer> collateralQtys;

    public SubmitLoanPacket(long principal, String rateType, int termDays,
                            List<String> collateralItemIds, List<Integer> collateralQtys) {
        this.principal          = principal;
        this.rateType           = rateType;
        this.termDays           = termDays;
        // Both lists are copied, so later changes to the caller's lists do not reach the packet;
        // entry i of each list forms one collateral pair.
        this.collateralItemIds  = new ArrayList<>(collateralItemIds);
        this.collateralQtys     = new ArrayList<>(collateralQtys);
    }

    public static void encode(SubmitLoanPacket pkt, FriendlyByteBuf buf) {
        buf.writeLong(pkt.principal);
        buf.m_130070_(pkt.rateType);
        buf.writeInt(pkt.termDays);
        // The count comes from the id list, and each quantity is written right after the id at the
        // same index, so decode can rebuild the pairs one at a time.
        buf.writeInt(pkt.collateralItemIds.size());
        for (int i = 0; i < pkt.collateralItemIds.size(); i++) {
            buf.m_130070_(pkt.collateralItemIds.get(i));
            buf.writeInt(pkt.collateralQtys.get(i));
        }
    }

    /**
     * Reads the fields in exactly the order encode wrote them, so a change to one method needs the
     * same change in the other.
     */
    public static SubmitLoanPacket decode(FriendlyByteBuf buf) {
        long principal = buf.readLong();
        String rateType = buf.m_130277_();
        int termDays = buf.readInt();
        int collSize = buf.readInt();
        List<String> ids = new ArrayList<>();
        List<Integer> qtys = new ArrayList<>();
        for (int i = 0; i < collSize; i++) {
            ids.add(buf.m_130277_());
            qtys.add(buf.readInt());
        }
        return new SubmitLoanPacket(principal, rateType, termDays, ids, qtys);
    }

    public static void handle(SubmitLoanPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The body runs later on the game's main thread; setPacketHandled below marks the packet
        // consumed straight away, before that work runs.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is ignored.
            if (player == null) return;

            // 1. Basic parameter validation
            if (pkt.principal < 100) {
                // 99 or less is refused; 100 is the smallest principal accepted.
                player.m_213846_(Component.m_237113_("§c[Treasury] Minimum loan amount is $100."));
                return;
            }
            // Both bounds are inclusive: a term of 3 or 14 passes, while 2 or 15 is refused.
            if (pkt.termDays < 3 || pkt.termDays > 14) {
                player.m_213846_(Component.m_237113_("§c[Treasury] Invalid term."));
                return;
            }

            LoanApplication.RateType rateType;
            // A name that matches no enum constant, or a null name, falls back to FIXED instead of
            // refusing the request.
            try { rateType = LoanApplication.RateType.valueOf(pkt.rateType); }
            catch (Exception e) { rateType = LoanApplication.RateType.FIXED; }

            // 2. Resolve and consume collateral
            List<ItemStack> collateral = new ArrayList<>();
            // Each entry is taken from the inventory before the next is checked, so the collateral
            // list holds exactly what has been removed so far and can be given back on any early
            // exit.
            for (int i = 0; i < pkt.collateralItemIds.size(); i++) {
                String itemId = pkt.collateralItemIds.get(i);
                int qty = pkt.collateralQtys.get(i);
                // Zero or negative quantities are skipped and add nothing to the collateral.
                if (qty <= 0) continue;

                // Check item is market-registered
                if (MarketRegistry.getById(itemId).isEmpty()) {
                    player.m_213846_(Component.m_237113_("§c[Treasury] Collateral item " + itemId + " is not market-registered."));
                    // Return already consumed items
                    for (ItemStack s : collateral) player.m_150109_().m_36054_(s);
                    return;
                }

                // Consume from inventory
                Item registryItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
                // An id with no registered item is skipped without a message, and the application
                // goes on without it.
                if (registryItem == null) continue;

                // Sums the count of every slot holding this item. With a repeated id, the second
                // entry sees the inventory as already reduced by the first.
                int available = 0;
                for (int j = 0; j < player.m_150109_().m_6643_(); j++) {
                    ItemStack slot = player.m_150109_().m_8020_(j);
                    if (slot.m_41720_() == registryItem) available += slot.m_41613_();
                }
                // For example, 10 requested with 6 in the inventory gives available 6 < 10, so
                // nothing of this entry is taken and earlier entries are handed back.
                if (available < qty) {
                    player.m_213846_(Component.m_237113_("§c[Treasury] Not enough " + itemId + " for collateral."));
                    for (ItemStack s : collateral) player.m_150109_().m_36054_(s);
                    return;
                }
                // Consume
                int toRemove = qty;
                // Walks the slots in index order, taking at most each slot's count, and stops once
                // toRemove reaches zero, which the check above ensures it will.
                for (int j = 0; j < player.m_150109_().m_6643_() && toRemove > 0; j++) {
                    ItemStack slot = player.m_150109_().m_8020_(j);
                    if (slot.m_41720_() == registryItem) {
                        int take = Math.min(toRemove, slot.m_41613_());
                        slot.m_41774_(take);
                        toRemove -= take;
                    }
                }
                // One stack per entry is recorded, built from the item and quantity alone.
                collateral.add(new ItemStack(registryItem, qty));
            }

            // 3. Submit and check for failure
            long currentTick = player.f_8924_.m_129783_().m_46467_();
            LoanData data = LoanData.get(player.f_8924_);
            LoanData.LoanResult result = data.submitApplication(
                    player.f_8924_, player.m_20148_(), player.m_36316_().getName(),
                    pkt.principal, rateType, pkt.termDays, collateral, currentTick);

            // On failure the collateral goes back, and the player sees the error text that
            // LoanData returned.
            if (!result.success()) {
                // Return collateral to inventory
                for (ItemStack s : collateral) player.m_150109_().m_36054_(s);
                player.m_213846_(Component.m_237113_(result.errorMessage()));
                return;
            }

            // The risk score sets the delay in ticks. At 20 ticks per second, 3600 ticks gives
            // 3600/20/60 = 3 minutes, and integer division turns anything under 1200 ticks into 0.
            long delayTicks  = LoanData.approvalDelay(result.loan().getRiskScore());
            long delayMinutes = delayTicks / 20 / 60;
            player.m_213846_(Component.m_237113_(
                "§e[Treasury] Loan application submitted for $" + pkt.principal +
                ". Under review — decision in ~" + delayMinutes + " min."));

            // Reached only on the success path, after submitApplication has returned.
            LoanData.syncToPlayer(player.f_8924_, player);
        });
        ctx.get().setPacketHandled(true);
    }
}
