/*
 * Handles a client request to cancel one of the sender's own listings and get its items back. On
 * the server thread, it parses the listing id, confirms the listing exists and belongs to the
 * sender, and requires inventory room before changing anything. It then removes the listing, puts
 * the stack into the inventory or hands it to a fallback call, and syncs listings to every client.
 */
package com.telretro.network.packet;

import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class DelistPacket {
    private final String listingId;

    public DelistPacket(String listingId) { this.listingId = listingId; }

    public static void encode(DelistPacket pkt, FriendlyByteBuf buf) { buf.m_130070_(pkt.listingId); }
    /**
     * Reads the single string that encode wrote; the id arrives as text and is only parsed as a
     * UUID in handle.
     */
    public static DelistPacket decode(FriendlyByteBuf buf) { return new DelistPacket(buf.m_130277_()); }

    public static void handle(DelistPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            UUID listingUUID;
            try {
                // A malformed id string throws here and is answered with an error message instead
                // of failing the handler.
                listingUUID = UUID.fromString(pkt.listingId);
            } catch (IllegalArgumentException e) {
                player.m_213846_(Component.m_237113_("§c[Trade Post] Invalid listing ID."));
                return;
            }

            PlayerListingData pld = PlayerListingData.get(player.f_8924_);
            Optional<PlayerListing> opt = pld.getById(listingUUID);

            // A missing listing and a listing owned by someone else get the same reply.
            if (opt.isEmpty() || !opt.get().getSellerUUID().equals(player.m_20148_())) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Listing not found or you don't own it."));
                return;
            }

            PlayerListing listing = opt.get();
            ItemStack returnStack = listing.getItemStack();

            // Check space first
            boolean hasSpace = player.m_150109_().m_36062_() != -1 ||
                player.m_150109_().m_36050_(returnStack) != -1;
            // If neither space check passes, the request stops here and the listing stays active.
            if (!hasSpace) {
                player.m_213846_(Component.m_237113_(
                    "§c[Trade Post] Your inventory is full. Clear some space before delisting."));
                return;
            }

            // Read the name before adding, since adding empties the stack
            String itemName = returnStack.m_41786_().getString();
            // The listing is removed before the items are handed out, using the sender's UUID as
            // well as the listing id.
            pld.removeListing(listingUUID, player.m_20148_());
            // If adding to the inventory reports failure, the stack goes to the second call
            // instead.
            if (!player.m_150109_().m_36054_(returnStack))
                player.m_36176_(returnStack, false);

            player.m_213846_(Component.m_237113_(
                "§a[Trade Post] Listing cancelled. " +
                itemName + " returned to your inventory."));
            // All clients are resynced so the cancelled listing disappears everywhere.
            PlayerListingData.syncToAll(player.f_8924_, pld);
        });
        ctx.get().setPacketHandled(true);
    }
}
