/*
 * Keeps the server-wide list of player sale listings in world saved data, along with per-item
 * system-buy cooldowns, per player-and-item action cooldowns and decaying demand modifiers, and
 * reads and writes all of them as NBT. The static tick method drives it. Tick sorts listings by
 * price relative to a median reference price, returns expired listings to the seller's pending
 * items and rolls random system purchases on a fixed interval. It then pays sellers, shrinks or
 * removes bought listings, and syncs the listings to clients. The auto-buy chance comes from a
 * piecewise price-ratio curve capped by supply and demand, and the bought quantity from
 * ratio-weighted tiers. Methods that change the stored state call m_77762_ afterwards.
 */
package com.telretro.data;

import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.SyncDemandPacket;
import com.telretro.network.packet.SyncListingsPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;

/**
 * Obtained through get, which loads the instance stored under KEY with load, or makes an empty one
 * with the no-argument constructor.
 */
public class PlayerListingData extends SavedData {
    public static final String KEY = "telretro_player_listings";
    /**
     * MAX_LISTING_TICKS is exactly twice MIN_LISTING_TICKS. The price-sensitive randomExpiryTick
     * relies on this so that adding up to MIN_LISTING_TICKS more keeps its longest window at
     * MAX_LISTING_TICKS.
     */
    public static final long MIN_LISTING_TICKS  = 72_000L;
    public static final long MAX_LISTING_TICKS  = 144_000L;
    public static final int  MAX_LISTINGS_PER_PLAYER = 10;
    public static final int  MIN_LISTING_QTY = 4;
    public static final double LISTING_FEE_RATE = 0.03;

    /** Auto-buy system — how often to roll for purchases (in ticks). 7200 = 6 minutes. */
    private static final int AUTO_BUY_CHECK_INTERVAL = 7_200;

    /**
     * Cooldown per ITEM TYPE between system buys — stored so it survives restarts.
     * 6000 ticks = 5 real-time minutes.
     */
    private static final long SYSTEM_BUY_COOLDOWN_TICKS = 6_000L;

    /**
     * Length of the per player-and-item cooldown tracked by playerItemCooldown and reported by
     * getPlayerItemCooldownRemaining.
     */
    public static final long PLAYER_ITEM_COOLDOWN_TICKS = 4_800L;

    /** Demand modifier decays back to 0 over this many ticks (~20 min). */
    private static final long DEMAND_DECAY_PERIOD = 24_000L;

    /**
     * Both bounds clamp each stored modifier in applyDemandModifier and also the summed item,
     * category and "ALL" modifier in getItemDemandModifier.
     */
    public static final double DEMAND_MOD_CAP = 0.75;
    public static final double DEMAND_MOD_FLOOR = -0.5;

    /**
     * Single shared generator for auto-buy rolls, quantity tiers, flavour messages and expiry
     * windows.
     */
    private static final Random RANDOM = new Random();

    /**
     * One of these is picked uniformly at random for each system purchase and appended to the
     * broadcast.
     */
    private static final String[] SYSTEM_BUY_MESSAGES = {
            "A mysterious merchant passing through snapped that up immediately.",
            "The server economy absorbed that listing. Make of that what you will.",
            "An anonymous buyer — sources say it was a hooded figure — paid full price.",
            "Gone. No buyer name. No trace. Just gone.",
            "The market gods smiled upon that listing.",
            "A wealthy traveller purchased that before anyone else could blink.",
            "Rumour has it the bank needed that item urgently. Your timing was perfect.",
            "An NPC wandering trader reportedly overpaid. Lucky seller.",
            "That listing was bought by an entity not listed on the player roster. Spooky.",
            "Demand from the shadows — someone very interested bought that quietly.",
            "The invisible hand of the market reached out and took it.",
            "A courier arrived, paid, and left without a word.",
            "Bought by a buyer who refused to identify themselves. Classic.",
            "Liquidated by market forces. The seller won't complain.",
            "A supply chain somewhere urgently needed that. Sold.",
            "Phantom demand? Whatever it was, that listing didn't last long.",
            "The market has been known to self-correct. That listing is proof.",
            "Price was right. The market agreed. Transaction complete.",
            "An off-the-books buyer closed that deal before sunrise.",
            "Nobody saw who bought it. The money appeared anyway."
    };

    /**
     * Listing order matters only for reads and syncing, because tick re-sorts a copy by price
     * ratio before processing, and partly bought listings are re-added at the end.
     */
    private final List<PlayerListing> listings = new ArrayList<>();

    /**
     * Game tick of the last auto-buy roll. Tick compares it against AUTO_BUY_CHECK_INTERVAL and
     * stamps it whenever a roll happens, whether or not anything is bought.
     */
    private long lastAutoCheckTick = 0;

    /**
     * Keyed by item id only, so one system buy puts every listing of that item on cooldown, not
     * just the listing that was bought.
     */
    private final Map<String, Long> lastSystemBuyTick = new HashMap<>();

    /**
     * Keyed by cooldownKey, the player UUID and item id joined with a colon. The value is the tick
     * of the player's last recorded action on that item.
     */
    private final Map<String, Long> playerItemCooldown = new HashMap<>();

    /**
     * Keys are item ids, category names or "ALL". Each value is {modifier, tick it was applied},
     * and the tick is kept as a double so the pair fits in one array.
     */
    private final Map<String, double[]> demandModifiers = new HashMap<>();

    /**
     * Supply values at or below the critical threshold, or at or above the flooded threshold, get
     * a fixed cap in calcAutoBuyChance. Values between them are interpolated through NORMAL_CAP,
     * which applies at exactly 1.0.
     */
    private static final double CRITICAL_SUPPLY_THRESHOLD = 0.35;
    private static final double FLOODED_SUPPLY_THRESHOLD = 1.8;
    private static final double CRITICAL_CAP = 0.08;   // 8% per roll at critical
    private static final double NORMAL_CAP   = 0.06;   // 6% ceiling
    private static final double FLOODED_CAP  = 0.02;   // 2% floor (still possible)

    public static PlayerListingData load(CompoundTag tag) {
        PlayerListingData data = new PlayerListingData();
        // Any listing entry that throws while loading is skipped, so one bad entry does not stop
        // the rest of the saved data from loading.
        ListTag list = tag.m_128437_("listings", 10);
        for (int i = 0; i < list.size(); i++) {
            try { data.listings.add(PlayerListing.load(list.m_128728_(i))); }
            catch (Exception ignored) {}
        }
        // Tags missing from older or empty saves read back as empty compounds, so every map below
        // simply stays empty.
        data.lastAutoCheckTick = tag.m_128454_("lastAutoCheckTick");

        CompoundTag cooldowns = tag.m_128469_("cooldowns");
        for (String key : cooldowns.m_128431_())
            data.lastSystemBuyTick.put(key, cooldowns.m_128454_(key));

        CompoundTag playerCooldowns = tag.m_128469_("playerItemCooldowns");
        for (String key : playerCooldowns.m_128431_())
            data.playerItemCooldown.put(key, playerCooldowns.m_128454_(key));

        // Load demand modifiers
        CompoundTag mods = tag.m_128469_("demandMods");
        for (String key : mods.m_128431_()) {
            CompoundTag entry = mods.m_128469_(key);
            // Restores the {mod, tick} pair in the same order that getDecayedModifier reads it.
            data.demandModifiers.put(key, new double[]{
                    entry.m_128459_("mod"),
                    entry.m_128459_("tick")
            });
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PlayerListing l : listings) list.add(l.save());
        tag.m_128365_("listings", list);
        tag.m_128356_("lastAutoCheckTick", lastAutoCheckTick);

        CompoundTag cooldowns = new CompoundTag();
        lastSystemBuyTick.forEach(cooldowns::m_128356_);
        tag.m_128365_("cooldowns", cooldowns);

        CompoundTag playerCooldowns = new CompoundTag();
        playerItemCooldown.forEach(playerCooldowns::m_128356_);
        tag.m_128365_("playerItemCooldowns", playerCooldowns);

        // Save demand modifiers
        CompoundTag mods = new CompoundTag();
        // Each modifier is stored as a small compound with "mod" and "tick" rather than a raw
        // array, matching the layout load expects.
        demandModifiers.forEach((k, v) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128347_("mod",  v[0]);
            entry.m_128347_("tick", v[1]);
            mods.m_128365_(k, entry);
        });
        tag.m_128365_("demandMods", mods);
        return tag;
    }

    public static PlayerListingData get(MinecraftServer server) {
        // Looks up the saved data by KEY, using load for existing data and the constructor when
        // none exists yet.
        return server.m_129783_().m_8895_()
                .m_164861_(PlayerListingData::load, PlayerListingData::new, KEY);
    }

    private static String cooldownKey(UUID playerUUID, String itemId) {
        return playerUUID.toString() + ":" + itemId;
    }

    /**
     * Example: last action at tick 1000, now 3000. Elapsed is 2000, so 4800 - 2000 = 2800 ticks
     * remain. The result is never negative, and it is 0 when no action was recorded.
     */
    public long getPlayerItemCooldownRemaining(UUID playerUUID, String itemId, long currentTick) {
        Long last = playerItemCooldown.get(cooldownKey(playerUUID, itemId));
        if (last == null) return 0;
        long elapsed = currentTick - last;
        return Math.max(0, PLAYER_ITEM_COOLDOWN_TICKS - elapsed);
    }

    public void recordPlayerItemAction(UUID playerUUID, String itemId, long currentTick) {
        // Overwrites any earlier tick, so the cooldown restarts from currentTick.
        playerItemCooldown.put(cooldownKey(playerUUID, itemId), currentTick);
        m_77762_();
    }

    public void applyDemandModifier(String key, double delta, long currentTick) {
        // Folds the decayed current value into the new one and restarts the decay clock. Example:
        // 0.4 applied 12000 ticks ago decays to 0.2. Adding 0.3 gives 0.5, which is stored at
        // currentTick.
        double existing = getDecayedModifier(key, currentTick);
        double newMod = Math.max(DEMAND_MOD_FLOOR, Math.min(DEMAND_MOD_CAP, existing + delta));
        demandModifiers.put(key, new double[]{ newMod, currentTick });
        m_77762_();
    }

    public double getItemDemandModifier(String itemId, long currentTick) {
        // Sums three independent modifiers: the item's own, its category's (when the item is
        // registered) and the global "ALL" one. Example: 0.3 + 0.4 + 0.2 = 0.9, clamped to 0.75.
        double direct = getDecayedModifier(itemId, currentTick);
        Optional<MarketItem> opt = MarketRegistry.getById(itemId);
        double category = opt.isPresent() ? getDecayedModifier(opt.get().getCategory().name(), currentTick) : 0.0;
        double all = getDecayedModifier("ALL", currentTick);
        return Math.max(DEMAND_MOD_FLOOR, Math.min(DEMAND_MOD_CAP, direct + category + all));
    }

    /**
     * Decays linearly to zero over DEMAND_DECAY_PERIOD. Example: 0.6 applied 6000 ticks ago gives
     * 0.6 × (1 - 0.25) = 0.45. At 24000 ticks or more it is 0.
     */
    private double getDecayedModifier(String key, long currentTick) {
        double[] entry = demandModifiers.get(key);
        if (entry == null) return 0.0;
        double basemod     = entry[0];
        double appliedTick = entry[1];
        double elapsed     = currentTick - appliedTick;
        double decayFraction = Math.min(1.0, elapsed / DEMAND_DECAY_PERIOD);
        return basemod * (1.0 - decayFraction);
    }

    public Map<String, Double> getAllDecayedModifiers(long currentTick) {
        Map<String, Double> result = new HashMap<>();
        // Covers only active registry items and leaves out near-zero values, so the demand packet
        // stays small.
        for (MarketItem item : MarketRegistry.getActiveItems()) {
            double mod = getItemDemandModifier(item.getItemId(), currentTick);
            if (Math.abs(mod) > 0.001) result.put(item.getItemId(), mod);
        }
        return result;
    }

    public void addListing(PlayerListing listing) {
        listings.add(listing);
        m_77762_();
    }

    public int countByPlayer(UUID playerUUID) {
        int count = 0;
        for (PlayerListing l : listings)
            if (l.getSellerUUID().equals(playerUUID)) count++;
        return count;
    }

    /**
     * A null requesterUUID skips the ownership check. If another player asks, nothing is removed
     * and null is returned, the same result as a missing id, so callers cannot tell the two cases
     * apart.
     */
    public PlayerListing removeListing(UUID listingId, UUID requesterUUID) {
        Iterator<PlayerListing> it = listings.iterator();
        while (it.hasNext()) {
            PlayerListing l = it.next();
            if (l.getListingId().equals(listingId)) {
                if (requesterUUID != null && !l.getSellerUUID().equals(requesterUUID)) return null;
                // Removing through the iterator avoids a concurrent modification error during the
                // scan.
                it.remove();
                m_77762_();
                return l;
            }
        }
        return null;
    }

    public PlayerListing forceRemoveListing(UUID listingId) {
        return removeListing(listingId, null);
    }

    public Optional<PlayerListing> getById(UUID listingId) {
        return listings.stream().filter(l -> l.getListingId().equals(listingId)).findFirst();
    }

    /**
     * Read-only view backed by the live list, so later changes to the list show through it.
     */
    public List<PlayerListing> getAll() { return Collections.unmodifiableList(listings); }

    public List<PlayerListing> getByPlayer(UUID playerUUID) {
        List<PlayerListing> result = new ArrayList<>();
        for (PlayerListing l : listings)
            if (l.getSellerUUID().equals(playerUUID)) result.add(l);
        return result;
    }

    public static void tick(MinecraftServer server) {
        long currentTick = server.m_129783_().m_46467_();
        PlayerListingData data = get(server);

        // Auto-buy runs only when the interval has passed and the price data enables system buys.
        // Expiry below is processed on every call either way.
        boolean doAutoBuyRoll = (currentTick - data.lastAutoCheckTick >= AUTO_BUY_CHECK_INTERVAL)
                && MarketPriceData.get(server).isSystemBuyEnabled();

        // Stamp the roll time before processing
        if (doAutoBuyRoll) data.lastAutoCheckTick = currentTick;

        // Changes are collected first and applied after the loop, so data.listings is not modified
        // while it is being walked.
        List<PlayerListing> expired      = new ArrayList<>();
        Map<PlayerListing, Integer> partialBuys = new LinkedHashMap<>(); // listing → qty bought

        // Sorts by price relative to the median reference, lowest first. Because a system buy puts
        // that item id on cooldown at currentTick, the cheapest listing of each item gets the
        // first roll in this pass, and later listings of that item are skipped.
        List<PlayerListing> sortedListings = new ArrayList<>(data.listings);
        sortedListings.sort((a, b) -> {
            Optional<MarketItem> optA = MarketRegistry.getById(a.getItemId());
            Optional<MarketItem> optB = MarketRegistry.getById(b.getItemId());
            // Unregistered items use their own price as the reference, giving a ratio of 1.0.
            double refA = optA.isPresent() ? (double) getMedianRefPrice(server, optA.get()) : a.getPricePerUnit();
            double refB = optB.isPresent() ? (double) getMedianRefPrice(server, optB.get()) : b.getPricePerUnit();
            double ratioA = refA > 0 ? a.getPricePerUnit() / refA : 1.0;
            double ratioB = refB > 0 ? b.getPricePerUnit() / refB : 1.0;
            return Double.compare(ratioA, ratioB); // cheapest ratio first
        });

        for (PlayerListing listing : sortedListings) {
            // An expired listing is never rolled for purchase, so it cannot appear in both expired
            // and partialBuys.
            if (listing.isExpired(currentTick)) {
                expired.add(listing);
                continue;
            }

            if (!doAutoBuyRoll) continue;

            Long lastBuy = data.lastSystemBuyTick.get(listing.getItemId());
            if (lastBuy != null && currentTick - lastBuy < SYSTEM_BUY_COOLDOWN_TICKS) continue;

            double chance = calcAutoBuyChance(server, listing, data, currentTick);
            if (RANDOM.nextDouble() < chance) {
                Optional<MarketItem> opt = MarketRegistry.getById(listing.getItemId());
                // Recomputes the same median reference used for sorting so that calcBuyQuantity
                // receives the listing's ratio. getMedianRefPrice returns at least 1, which keeps
                // this division defined for registered items.
                long medianRef = opt.isPresent() ? getMedianRefPrice(server, opt.get()) : listing.getPricePerUnit();
                double ratio = (double) listing.getPricePerUnit() / medianRef;

                // The cooldown is stamped only when at least one unit is actually bought.
                int qtyToBuy = calcBuyQuantity(listing, ratio);
                if (qtyToBuy > 0) {
                    partialBuys.put(listing, qtyToBuy);
                    data.lastSystemBuyTick.put(listing.getItemId(), currentTick);
                }
            }
        }

        PlayerWealthData wealth = PlayerWealthData.get(server);

        // Expired items go into the seller's pending items. When addPendingItem returns false, the
        // online seller is told the items were lost.
        for (PlayerListing l : expired) {
            data.listings.remove(l);
            boolean added = wealth.addPendingItem(l.getSellerUUID(), l.getItemStack());
            ServerPlayer seller =
                    server.m_6846_().m_11259_(l.getSellerUUID());
            if (seller != null && MarketPriceData.get(server).isExpiryNotifyEnabled()) {
                if (added)
                    seller.m_213846_(Component.m_237113_(
                            "§e[Trade Post] Your " + l.getItemStack().m_41786_().getString()
                                    + " listing expired. Collect from Bank."));
                else
                    seller.m_213846_(Component.m_237113_(
                            "§c[Trade Post] Your " + l.getItemStack().m_41786_().getString()
                                    + " listing expired but your Bank is full (50 items). Items lost — collect pending items first."));
            }
        }

        // Process partial system buys — reduce listing quantity, pay seller for qty sold
        for (Map.Entry<PlayerListing, Integer> entry : partialBuys.entrySet()) {
            PlayerListing l     = entry.getKey();
            int qtyBought       = entry.getValue();
            // Skips listings no longer present in the list.
            if (!data.listings.contains(l)) continue; // skip listings no longer present

            int originalQty = l.getQuantity();
            int remaining   = originalQty - qtyBought;
            // The seller is paid the listing's unit price times the quantity taken. Example: 12
            // units at 50 gives 600.
            long total      = l.getPricePerUnit() * qtyBought;
            String itemName = l.getItemStack().m_41786_().getString();

            // Pay seller for what we bought
            wealth.addBalance(l.getSellerUUID(), total);
            // Logged after the balance is credited, so the recorded balance already includes this
            // sale.
            wealth.addTransaction(l.getSellerUUID(), new Transaction(
                    System.currentTimeMillis(), Transaction.Type.SELL,
                    "System bought " + qtyBought + "x " + itemName
                            + (remaining > 0 ? " (partial, " + remaining + " remain)" : ""),
                    total, wealth.getBalance(l.getSellerUUID())));

            // remaining is at most originalQty - 1, because calcBuyQuantity caps qtyBought at the
            // quantity. Zero means the whole listing was taken.
            if (remaining <= 0) {
                // Fully bought — remove listing entirely
                data.listings.remove(l);
            } else {
                // Partially bought — replace with a listing of reduced quantity
                data.listings.remove(l);
                // Reuses the same stack with its count lowered. The replacement keeps the listing
                // id, listed tick and expiry, so the partial buy does not extend the listing's
                // life.
                ItemStack newStack = l.getItemStack();
                newStack.m_41764_(remaining);
                PlayerListing reduced = new PlayerListing(
                        l.getListingId(), l.getSellerUUID(), l.getSellerName(),
                        l.getItemId(), newStack, l.getPricePerUnit(),
                        l.getListedAtTick(), l.getExpiryTick());
                // The reduced listing is appended at the end of the list rather than put back in
                // its old position.
                data.listings.add(reduced);
            }

            // Notify seller
            ServerPlayer seller =
                    server.m_6846_().m_11259_(l.getSellerUUID());
            if (seller != null) {
                if (remaining <= 0)
                    seller.m_213846_(Component.m_237113_(
                            "§a[Trade Post] Your " + itemName + " listing was fully purchased for $" + total + "."));
                else
                    seller.m_213846_(Component.m_237113_(
                            "§a[Trade Post] " + qtyBought + "x " + itemName + " from your listing was purchased for $"
                                    + total + ". §7(" + remaining + " remaining)"));
            }

            // Every system buy, full or partial, is announced to all online players with a random
            // flavour line.
            String flavour = SYSTEM_BUY_MESSAGES[RANDOM.nextInt(SYSTEM_BUY_MESSAGES.length)];
            broadcastSystemBuy(server, l.getSellerName(), itemName, qtyBought, total, flavour);
        }

        // Clients are resynced only when a listing expired or was bought.
        boolean changed = !expired.isEmpty() || !partialBuys.isEmpty();
        if (changed) {
            data.m_77762_();
            syncToAll(server, data);
        }

        // Sync demand multipliers periodically
        if (currentTick % 200 == 0) {
            // Fires only on ticks that are exact multiples of 200, so it depends on tick running
            // on those exact ticks.
            syncDemandToAll(server, data, currentTick);
        }
    }

    /**
     * Returns 0.0–1.0 probability that the system buys this listing on the
     * current auto-buy roll.
     *
     * Key rules:
     *  - At or below median price (ratio <= 1.0): 5.11%
     *  - Up to 2x: tapers 5.11% → 0%
     *  - Above 2x: 0% — too expensive to ever buy
     *  - Result is capped by supply and demand
     */
    public static double calcAutoBuyChance(MinecraftServer server, PlayerListing listing,
                                  PlayerListingData data, long currentTick) {
        Optional<MarketItem> opt = MarketRegistry.getById(listing.getItemId());
        // Unregistered items are never bought by the system.
        if (opt.isEmpty()) return 0.0;
        MarketItem item = opt.get();

        MarketPriceData prices = MarketPriceData.get(server);

        // Median reference price
        long medianRefPrice = getMedianRefPrice(server, item);

        // getMedianRefPrice returns at least 1, so this division is always defined.
        double ratio = (double) listing.getPricePerUnit() / medianRefPrice;
        if (ratio > 2.0) return 0.0;

        double rawChance;
        if (ratio <= 1.0) {
            // Below or at median — aggressive
            rawChance = 0.0511; // 5.11%
        } else if (ratio <= 1.1) {
            // Each band interpolates linearly between its endpoints. Example: ratio 1.15 gives t =
            // 0.5, so 0.0391 - 0.5 × 0.0139 = 0.03215.
            double t = (ratio - 1.0) / 0.1;
            rawChance = 0.0511 - t * 0.011999999999999997;   // 5.11% → 3.91%
        } else if (ratio <= 1.2) {
            double t = (ratio - 1.1) / 0.1;
            rawChance = 0.0391 - t * 0.013900000000000003;   // 3.91% → 2.52%
        } else if (ratio <= 1.3) {
            double t = (ratio - 1.2) / 0.1;
            rawChance = 0.0252 - t * 0.0075;         // 2.52% → 1.77%
        } else if (ratio <= 1.5) {
            double t = (ratio - 1.3) / 0.2;
            rawChance = 0.0177 - t * 0.009600000000000001;   // 1.77% → 0.81%
        } else if (ratio <= 1.75) {
            double t = (ratio - 1.5) / 0.25;
            rawChance = 0.0081 - t * 0.0055;         // 0.81% → 0.26%
        } else {
            // 0.26% → 0%
            double t = (ratio - 1.75) / 0.25;
            // Reaches exactly 0 at ratio 2.0, meeting the early return above.
            rawChance = 0.0026 * (1.0 - t);
        }

        double supply = prices.getSupply(listing.getItemId());
        double cap;
        // Example: supply 1.4 lies between 1.0 and 1.8, so t = 0.5 and the cap is 0.06 - 0.5 ×
        // 0.04 = 0.04.
        if (supply <= CRITICAL_SUPPLY_THRESHOLD) {
            cap = CRITICAL_CAP;
        } else if (supply >= FLOODED_SUPPLY_THRESHOLD) {
            cap = FLOODED_CAP; // minimum 2%
        } else {
            if (supply < 1.0) {
                double t = (supply - CRITICAL_SUPPLY_THRESHOLD) / (1.0 - CRITICAL_SUPPLY_THRESHOLD);
                // Runs from 0.08 at supply 0.35 down to 0.06 at supply 1.0.
                cap = CRITICAL_CAP - t * (CRITICAL_CAP - NORMAL_CAP);
            } else {
                double t = (supply - 1.0) / (FLOODED_SUPPLY_THRESHOLD - 1.0);
                cap = NORMAL_CAP - t * (NORMAL_CAP - FLOODED_CAP);
            }
        }

        double demandMod = data.getItemDemandModifier(listing.getItemId(), currentTick); // -0.5 to +0.75
        // Example: a modifier of 0.4 scales a 0.04 cap to 0.048. The floor of -0.5 scales it to
        // 0.75 of its value.
        cap = cap * (1.0 + demandMod * 0.5); // demand adjusts the cap by -25% to +37.5%
        cap = Math.max(0.001, cap); // floor at 0.1% so you can't kill it entirely

        // The highest raw chance is 0.0511, so the supply and demand cap only lowers the result
        // when it falls below that. Example: ratio 1.0 at supply 1.8 gives min(0.02, 0.0511) =
        // 0.02.
        return Math.max(0.0, Math.min(cap, rawChance));
    }

    /**
     * Returns how far above (or below) the reference price a listing is as a ratio.
     * 1.0 = exactly at reference, 1.5 = 50% above, 0.8 = 20% below.
     * Uses the buy price as reference.
     */
    public static double calcPriceRatio(MinecraftServer server, PlayerListing listing, long currentTick) {
        // Unregistered items report a neutral 1.0.
        Optional<MarketItem> opt = MarketRegistry.getById(listing.getItemId());
        if (opt.isEmpty()) return 1.0;
        MarketItem item = opt.get();
        // Uses the current buy price as the reference, not the median reference that auto-buy
        // uses, so the two ratios can differ for the same listing.
        long referencePrice = PriceManager.getBuyPrice(server, item);
        return (double) listing.getPricePerUnit() / referencePrice;
    }

    // ─── Median reference price ──────────────────────────────────────────────

    /**
     * Returns a median-based reference price for autobuy probability calculations.
     * Tries the 7-day median first; falls back to 3-day snapshot, then live multiplier.
     */
    public static long getMedianRefPrice(MinecraftServer server, MarketItem item) {
        MarketPriceData prices = MarketPriceData.get(server);
        // A value of 0 or less means that source has no data, which moves the lookup on to the
        // next source.
        double medianMult = prices.getMedianMultiplier7d(item.getItemId());
        if (medianMult <= 0) medianMult = prices.get3dSnapshotMultiplier(item.getItemId());
        if (medianMult <= 0) medianMult = prices.getMultiplier(item.getItemId());
        // Example: base 100, multiplier 1.2, wealth scale 1.0 and supply pressure 0.9 give 108.
        // The result is never below 1.
        return Math.max(1L, Math.round(
                item.getBasePrice()
                        * medianMult
                        * PriceManager.getWealthScaleFactor(server)
                        * PriceManager.getSupplyPressure(server, item)));
    }

    // ─── Network helpers ─────────────────────────────────────────────────────

    public static void syncToAll(MinecraftServer server, PlayerListingData data) {
        // Sends the full listing list to every connected client in one broadcast.
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(),
                new SyncListingsPacket(data.getAll()));
    }

    public static void syncToAll(MinecraftServer server) { syncToAll(server, get(server)); }

    public static void syncToPlayer(MinecraftServer server, ServerPlayer player) {
        PlayerListingData data = get(server);
        // Used to give a single player the full current listing list.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncListingsPacket(data.getAll()));
    }

    /** Broadcast current demand modifiers to all players. */
    public static void syncDemandToAll(MinecraftServer server, PlayerListingData data, long currentTick) {
        // The decayed map is computed once and the same packet contents are sent to each online
        // player.
        Map<String, Double> decayed = data.getAllDecayedModifiers(currentTick);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncDemandPacket(decayed));
        }
    }

    // ─── Broadcast helper ────────────────────────────────────────────────────

    public static void broadcastPlayerBuy(MinecraftServer server,
                                          String buyerName, String sellerName,
                                          String itemName, int qty, long total) {
        // The § codes inside the text set colours. The prefix and the body are given different
        // Style settings through m_131136_.
        Component msg = Component.m_237113_("[Trade Post] ")
                .m_130948_(Style.f_131099_.m_131136_(true))
                .m_7220_(Component.m_237113_(
                                "§f" + buyerName + " §7bought §f" + sellerName + "§7's §f" + itemName
                                        + " §7(x" + qty + ") for §a$" + total + "§7.")
                        .m_130948_(Style.f_131099_.m_131136_(false)));
        // Sends the same component to each online player.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            p.m_213846_(msg);
    }

    // ─── Quantity weighting ──────────────────────────────────────────────────

    /**
     * Returns how many units a system buy takes, capped at the listing's quantity.
     *
     * Tiers:
     *   1–8
     *   9–16
     *   17–32
     *   33–64
     *
     * Weight distribution by ratio:
     *   Very cheap (≤0.8x): [0.10, 0.20, 0.30, 0.40]  — heavily favors large quantities
     *   At market  (1.0x):  [0.40, 0.30, 0.20, 0.10]
     *   Moderate   (1.3x):  [0.70, 0.20, 0.08, 0.02]  — mostly small quantities
     *   Expensive  (1.5x+): [0.80, 0.15, 0.04, 0.01]
     */
    public static int calcBuyQuantity(PlayerListing listing, double priceRatio) {
        int available = listing.getQuantity();
        // An empty or negative quantity yields no purchase, which tick treats as no buy.
        if (available <= 0) return 0;

        double[] weights = qtyWeightsForRatio(priceRatio);
        double roll = RANDOM.nextDouble();
        double cumulative = 0.0;
        int[] tierMin = {1,  9, 17, 33};
        int[] tierMax = {8, 16, 32, 64};

        // Stays at 1 if the roll lands at or beyond the cumulative total, which rounding in the
        // weights could cause.
        int boughtMax = 1;
        for (int i = 0; i < 4; i++) {
            cumulative += weights[i];
            // Example: at ratio 1.0 the weights are [0.4, 0.3, 0.2, 0.1]. A roll of 0.55 passes
            // 0.4 and lands below 0.7, so tier 9–16 is picked and a random count in that range is
            // drawn.
            if (roll < cumulative) {
                int lo = tierMin[i];
                int hi = tierMax[i];
                boughtMax = lo + RANDOM.nextInt(hi - lo + 1);
                break;
            }
        }

        // The tier count is capped by what the listing holds. Example: a draw of 12 against 5
        // available buys 5.
        return Math.min(boughtMax, available);
    }

    private static double[] qtyWeightsForRatio(double ratio) {
        double[] cheap   = {0.10, 0.20, 0.30, 0.40};
        double[] market  = {0.40, 0.30, 0.20, 0.10};
        double[] high    = {0.70, 0.20, 0.08, 0.02};
        double[] greedy  = {0.80, 0.15, 0.04, 0.01};

        // Copies are returned so callers cannot change the shared template arrays.
        if (ratio <= 0.8) return cheap.clone();

        double[] result = new double[4];

        if (ratio <= 1.0) {
            // Example: ratio 0.9 gives t = 0.5, so each weight lies halfway between cheap and
            // market: [0.25, 0.25, 0.25, 0.25].
            double t = (ratio - 0.8) / 0.2;
            for (int i = 0; i < 4; i++) result[i] = cheap[i] + t * (market[i] - cheap[i]);
        } else if (ratio <= 1.3) {
            double t = (ratio - 1.0) / 0.3;
            for (int i = 0; i < 4; i++) result[i] = market[i] + t * (high[i] - market[i]);
        } else if (ratio <= 1.5) {
            double t = (ratio - 1.3) / 0.2;
            for (int i = 0; i < 4; i++) result[i] = high[i] + t * (greedy[i] - high[i]);
        } else {
            return greedy.clone();
        }

        // Normalise to guard against float drift
        double sum = 0;
        for (double w : result) sum += w;
        // Each template sums to 1, so this only corrects small floating-point error from the
        // interpolation.
        if (sum > 0) for (int i = 0; i < 4; i++) result[i] /= sum;
        return result;
    }

    private static void broadcastSystemBuy(MinecraftServer server,
                                           String sellerName, String itemName,
                                           int qty, long total, String flavour) {
        // Same layout as broadcastPlayerBuy, with the italic flavour line added as a third part.
        Component msg = Component.m_237113_("[Trade Post] ")
                .m_130948_(Style.f_131099_.m_131136_(true))
                .m_7220_(Component.m_237113_(
                                "§f" + sellerName + "§7's §f" + itemName + " §7(x" + qty + ") was purchased for §a$"
                                        + total + "§7. ")
                        .m_130948_(Style.f_131099_.m_131136_(false)))
                .m_7220_(Component.m_237113_("§o" + flavour)
                        .m_130948_(Style.f_131099_.m_131136_(false)));
        for (ServerPlayer p : server.m_6846_().m_11314_())
            p.m_213846_(msg);
    }

    public static long randomExpiryTick(long listedAtTick) {
        // The window is uniform over [72000, 144000), truncated to whole ticks.
        long window = MIN_LISTING_TICKS + (long)(RANDOM.nextDouble() * (MAX_LISTING_TICKS - MIN_LISTING_TICKS));
        return listedAtTick + window;
    }

    /**
     * Price-sensitive expiry: cheap listings can linger longer, expensive ones expire sooner.
     *
     * ratio  | shrink | effective window
     * ──────────────────────────────────────────────────
     * ≤1.0x  |  1.0   | 72k–144k ticks (base range)
     * 1.5x   |  0.5   | 72k–108k ticks
     * 2.0x+  |  0.0   | 72k ticks (MIN floor)
     *
     * Formula: shrink = clamp(2.0 - ratio, 0.0, 1.0), then scale the random part of the window,
     * so the max possible expiry stays at MAX_LISTING_TICKS.
     */
    public static long randomExpiryTick(long listedAtTick, double priceRatio) {
        // Example: ratio 1.5 gives shrink 0.5, so the window spans 72000 to 108000 ticks. Ratios
        // at or below 1.0 use the full range.
        double shrink = Math.max(0.0, Math.min(1.0, 2.0 - priceRatio));
        long window = (long)(MIN_LISTING_TICKS + RANDOM.nextDouble() * MIN_LISTING_TICKS * shrink);
        // Keeps the result at MIN_LISTING_TICKS or more, whatever rounding the cast to long does.
        window = Math.max(MIN_LISTING_TICKS, window);
        return listedAtTick + window;
    }
}
