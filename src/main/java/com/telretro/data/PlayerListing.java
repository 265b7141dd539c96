/*
 * Represents one item offered for sale by a player: the seller, the item, a unit price, and the
 * ticks at which it was listed and expires, all fixed at construction. save and load convert it to
 * and from a tag, with the UUIDs stored as strings.
 */
package com.telretro.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * A single player-to-player market listing.
 */
public class PlayerListing {

    private final UUID listingId;
    private final UUID sellerUUID;
    private final String sellerName;
    private final String itemId;
    private final ItemStack itemStack;
    /**
     * Price per unit as a long; nothing here multiplies it by the quantity.
     */
    private final long pricePerUnit;
    /**
     * Both ticks are compared with a caller-supplied current tick in ticksRemaining and isExpired.
     */
    private final long listedAtTick;
    private final long expiryTick;

    public PlayerListing(UUID listingId, UUID sellerUUID, String sellerName,
                         String itemId, ItemStack itemStack,
                         long pricePerUnit, long listedAtTick, long expiryTick) {
        this.listingId    = listingId;
        this.sellerUUID   = sellerUUID;
        this.sellerName   = sellerName;
        this.itemId       = itemId;
        this.itemStack    = itemStack.m_41777_();
        this.pricePerUnit = pricePerUnit;
        this.listedAtTick = listedAtTick;
        this.expiryTick   = expiryTick;
    }

    public UUID getListingId()     { return listingId; }
    public UUID getSellerUUID()    { return sellerUUID; }
    public String getSellerName()  { return sellerName; }
    public String getItemId()      { return itemId; }
    public ItemStack getItemStack(){ return itemStack.m_41777_(); }
    public int getQuantity()       { return itemStack.m_41613_(); }
    public long getPricePerUnit()  { return pricePerUnit; }
    public long getListedAtTick()  { return listedAtTick; }
    public long getExpiryTick()    { return expiryTick; }

    /**
     * Goes negative once the listing has expired: expiryTick 1200 at tick 1500 gives -300.
     */
    public long ticksRemaining(long currentTick) {
        return expiryTick - currentTick;
    }

    /**
     * Expiry is inclusive: at a tick equal to expiryTick the listing is already expired, while
     * ticksRemaining returns 0.
     */
    public boolean isExpired(long currentTick) {
        return currentTick >= expiryTick;
    }

    // ── Serialization ──────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The keys here must match those load reads.
        tag.m_128359_("listingId",    listingId.toString());
        tag.m_128359_("sellerUUID",   sellerUUID.toString());
        tag.m_128359_("sellerName",   sellerName);
        tag.m_128359_("itemId",       itemId);
        tag.m_128365_("itemStack",    itemStack.m_41739_(new CompoundTag()));
        tag.m_128356_("pricePerUnit", pricePerUnit);
        tag.m_128356_("listedAtTick", listedAtTick);
        tag.m_128356_("expiryTick",   expiryTick);
        return tag;
    }

    public static PlayerListing load(CompoundTag tag) {
        // UUID.fromString throws IllegalArgumentException if the stored text is not a UUID, so one
        // bad entry stops this load.
        UUID listingId  = UUID.fromString(tag.m_128461_("listingId"));
        UUID sellerUUID = UUID.fromString(tag.m_128461_("sellerUUID"));
        String sellerName = tag.m_128461_("sellerName");
        String itemId   = tag.m_128461_("itemId");
        ItemStack itemStack = ItemStack.m_41712_(tag.m_128469_("itemStack"));
        long pricePerUnit = tag.m_128454_("pricePerUnit");
        long listedAtTick = tag.m_128454_("listedAtTick");
        long expiryTick   = tag.m_128454_("expiryTick");
        return new PlayerListing(listingId, sellerUUID, sellerName, itemId,
            itemStack, pricePerUnit, listedAtTick, expiryTick);
    }
}
