/*
 * Holds the market's shared state in one SavedData object: per-item price multipliers, inflation
 * baselines and supply levels, three snapshot maps, a rolling history of up to HISTORY_DAYS
 * readings per item, event and timing fields, and nine feature toggles. get(server) passes load,
 * the no-argument constructor and KEY to m_164861_, and m_7176_ writes every field back under the
 * keys load reads. Setters clamp where a range applies, and each mutator ends with m_77762_(), so
 * state changes go through these methods. Every map handed out is a new HashMap, so editing it
 * does not touch the stored state.
 */
package com.telretro.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-persistent storage for market multipliers, event state, and timing.
 * Survives server restarts — the market mood carries over between sessions.
 */
public class MarketPriceData extends SavedData {

    public static final String KEY = "telretro_prices";
    /**
     * Most readings kept per item in priceHistory; appendDailyHistory drops the oldest once a list
     * grows past it, so the median covers at most the last 7 appended values.
     */
    public static final int HISTORY_DAYS = 7;

    /**
     * setMultiplier keeps values in 0.20..5.0, but load takes saved values as they are; items
     * without an entry read as 1.0.
     */
    private final Map<String, Double> multipliers        = new HashMap<>();
    /**
     * Whole-map copies made by the takeSnapshot methods; an item missing from a snapshot reads as
     * 1.0.
     */
    private final Map<String, Double> snapshot1d         = new HashMap<>();
    private final Map<String, Double> snapshot3d         = new HashMap<>();
    private final Map<String, Double> snapshot7d         = new HashMap<>();
    /**
     * setInflationBaseline keeps values in 1.0..4.0, so the 1.0 default is also the floor.
     */
    private final Map<String, Double> inflationBaselines = new HashMap<>();
    private final Map<String, Double> supplyLevels       = new HashMap<>();
    /** Rolling 7-day history of daily multipliers per item, for median rounding. */
    private final Map<String, List<Double>> priceHistory = new HashMap<>();

    private long   lastDriftGameTime   = 0;
    private long   nextEventGameTime   = 0;
    private long   eventEndGameTime    = 0;
    private long   lastSnapshotGameTime = 0;
    /**
     * The three day markers use -1 for "not yet recorded", while the game-time fields above start
     * at 0.
     */
    private long   lastSnapshot3dDay   = -1;
    private long   lastSnapshot7dDay   = -1;
    private long   lastDailyAnnouncementDay = -1; // game day on which the daily announcement was last sent
    /**
     * An empty name means no event, and isEventActive checks for it.
     */
    private String currentEventName        = "";
    private String currentEventCategory    = "";
    private String currentEventItemId      = "";
    private double currentEventMultiplier  = 1.0;

    // ── Feature toggles (all enabled by default) ─────────────────────────────
    private boolean toggleSystemBuy          = true;
    /**
     * Each toggle has a getter and a setToggle key, is saved by m_7176_, and starts enabled.
     */
    private boolean toggleEvents             = true;
    private boolean toggleListingCreation    = true;
    private boolean toggleMarketAccess       = true;
    private boolean toggleLoanLockout        = true;
    private boolean toggleMorningReport      = true;
    private boolean toggleExpiryNotify       = true;
    private boolean toggleTradePostBroadcast = true;
    private boolean togglePriceWarning       = true;

    // ── Serialization ─────────────────────────────────────────────────────────

    public static MarketPriceData load(CompoundTag tag) {
        MarketPriceData data = new MarketPriceData();

        // loadMap skips keys missing from the tag, so a map whose key is absent stays empty.
        loadMap(tag, "multipliers",        data.multipliers);
        // "snapshots" is the old single-snapshot key — read into snapshot1d for backward compat
        loadMap(tag, "snapshots",          data.snapshot1d);
        // Read after the old key on purpose: put overwrites, so if a save holds both keys,
        // snapshot1d's values win for items found in both.
        loadMap(tag, "snapshot1d",         data.snapshot1d);
        loadMap(tag, "snapshot3d",         data.snapshot3d);
        loadMap(tag, "snapshot7d",         data.snapshot7d);
        loadMap(tag, "inflationBaselines", data.inflationBaselines);
        loadMap(tag, "supplyLevels",       data.supplyLevels);

        // Price history — CompoundTag where each key is itemId, each value is a ListTag of doubles (tag type 6)
        if (tag.m_128441_("priceHistory")) {
            CompoundTag hist = tag.m_128469_("priceHistory");
            for (String itemId : hist.m_128431_()) {
                // Asks for element type 6, matching the DoubleTag values m_7176_ writes for each
                // item.
                ListTag listTag = hist.m_128437_(itemId, 6);
                List<Double> readings = new ArrayList<>(listTag.size());
                // Readings keep their saved order, oldest first, which appendDailyHistory relies
                // on when it removes index 0.
                for (int i = 0; i < listTag.size(); i++) readings.add(listTag.m_128772_(i));
                data.priceHistory.put(itemId, readings);
            }
        }

        data.lastDriftGameTime    = tag.m_128454_("lastDrift");
        data.nextEventGameTime    = tag.m_128454_("nextEvent");
        data.eventEndGameTime     = tag.m_128454_("eventEnd");
        data.lastSnapshotGameTime = tag.m_128454_("lastSnapshot");
        // The day markers and eventMult check for the key first, so a save without them gets -1
        // and 1.0, the same as a new instance.
        data.lastSnapshot3dDay    = tag.m_128441_("lastSnapshot3dDay") ? tag.m_128454_("lastSnapshot3dDay") : -1L;
        data.lastSnapshot7dDay    = tag.m_128441_("lastSnapshot7dDay") ? tag.m_128454_("lastSnapshot7dDay") : -1L;
        data.lastDailyAnnouncementDay = tag.m_128441_("lastDailyDay") ? tag.m_128454_("lastDailyDay") : -1L;
        data.currentEventName   = tag.m_128461_("eventName");
        data.currentEventCategory = tag.m_128461_("eventCat");
        data.currentEventItemId = tag.m_128461_("eventItemId");
        data.currentEventMultiplier = tag.m_128441_("eventMult") ? tag.m_128459_("eventMult") : 1.0;

        // Toggle states — default to true if key is absent (older saves)
        data.toggleSystemBuy          = !tag.m_128441_("tgSysBuy")      || tag.m_128471_("tgSysBuy");
        data.toggleEvents             = !tag.m_128441_("tgEvents")      || tag.m_128471_("tgEvents");
        data.toggleListingCreation    = !tag.m_128441_("tgListing")     || tag.m_128471_("tgListing");
        data.toggleMarketAccess       = !tag.m_128441_("tgAccess")      || tag.m_128471_("tgAccess");
        data.toggleLoanLockout        = !tag.m_128441_("tgLoan")        || tag.m_128471_("tgLoan");
        data.toggleMorningReport      = !tag.m_128441_("tgMorning")     || tag.m_128471_("tgMorning");
        data.toggleExpiryNotify       = !tag.m_128441_("tgExpiry")      || tag.m_128471_("tgExpiry");
        data.toggleTradePostBroadcast = !tag.m_128441_("tgTpBcast")     || tag.m_128471_("tgTpBcast");
        data.togglePriceWarning       = !tag.m_128441_("tgPriceWarn")   || tag.m_128471_("tgPriceWarn");

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The old "snapshots" key is never written, so it is only read from older saves and
        // disappears after the next write.
        tag.m_128365_("multipliers",        saveMap(multipliers));
        tag.m_128365_("snapshot1d",         saveMap(snapshot1d));
        tag.m_128365_("snapshot3d",         saveMap(snapshot3d));
        tag.m_128365_("snapshot7d",         saveMap(snapshot7d));
        tag.m_128365_("inflationBaselines", saveMap(inflationBaselines));
        tag.m_128365_("supplyLevels",       saveMap(supplyLevels));

        // Price history
        CompoundTag hist = new CompoundTag();
        // Each item's history becomes a ListTag of DoubleTag values in list order, which load
        // reads back as element type 6.
        priceHistory.forEach((itemId, readings) -> {
            ListTag lt = new ListTag();
            for (double v : readings) lt.add(DoubleTag.m_128500_(v));
            hist.m_128365_(itemId, lt);
        });
        tag.m_128365_("priceHistory", hist);

        tag.m_128356_("lastDrift",            lastDriftGameTime);
        tag.m_128356_("nextEvent",            nextEventGameTime);
        tag.m_128356_("eventEnd",             eventEndGameTime);
        tag.m_128356_("lastSnapshot",         lastSnapshotGameTime);
        // Day markers are written even when they are -1, so a reload keeps them as saved rather
        // than falling back to load's default.
        tag.m_128356_("lastSnapshot3dDay",    lastSnapshot3dDay);
        tag.m_128356_("lastSnapshot7dDay",    lastSnapshot7dDay);
        tag.m_128356_("lastDailyDay",         lastDailyAnnouncementDay);
        tag.m_128359_("eventName",            currentEventName);
        tag.m_128359_("eventCat",             currentEventCategory);
        tag.m_128359_("eventItemId",          currentEventItemId);
        tag.m_128347_("eventMult",            currentEventMultiplier);

        // Toggles are written in both states, so a disabled feature stays disabled after a reload.
        tag.m_128379_("tgSysBuy",      toggleSystemBuy);
        tag.m_128379_("tgEvents",      toggleEvents);
        tag.m_128379_("tgListing",     toggleListingCreation);
        tag.m_128379_("tgAccess",      toggleMarketAccess);
        tag.m_128379_("tgLoan",        toggleLoanLockout);
        tag.m_128379_("tgMorning",     toggleMorningReport);
        tag.m_128379_("tgExpiry",      toggleExpiryNotify);
        tag.m_128379_("tgTpBcast",     toggleTradePostBroadcast);
        tag.m_128379_("tgPriceWarn",   togglePriceWarning);
        return tag;
    }

    /**
     * Copies each key of the sub-tag named key into target. Puts overwrite, so when two keys are
     * loaded into one map, the later call wins on shared items.
     */
    private static void loadMap(CompoundTag root, String key, Map<String, Double> target) {
        if (!root.m_128441_(key)) return;
        CompoundTag sub = root.m_128469_(key);
        for (String k : sub.m_128431_()) target.put(k, sub.m_128459_(k));
    }

    /**
     * One double entry per map key; an empty map becomes an empty tag.
     */
    private static CompoundTag saveMap(Map<String, Double> map) {
        CompoundTag t = new CompoundTag();
        map.forEach(t::m_128347_);
        return t;
    }

    // ── Static accessor ───────────────────────────────────────────────────────

    public static MarketPriceData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MarketPriceData::load, MarketPriceData::new, KEY);
    }

    // ── Multipliers ───────────────────────────────────────────────────────────

    public double getMultiplier(String itemId) { return multipliers.getOrDefault(itemId, 1.0); }
    public void setMultiplier(String itemId, double mult) {
        // Clamps to 0.20..5.0: 7.3 is stored as 5.0 and 0.1 as 0.20.
        multipliers.put(itemId, Math.max(0.20, Math.min(5.0, mult)));
        m_77762_();
    }
    public Map<String, Double> getAllMultipliers() { return new HashMap<>(multipliers); }

    // ── Inflation baselines ───────────────────────────────────────────────────

    public double getInflationBaseline(String itemId) { return inflationBaselines.getOrDefault(itemId, 1.0); }
    /**
     * Clamps to 1.0..4.0: 0.8 is stored as 1.0 and 4.5 as 4.0.
     */
    public void setInflationBaseline(String itemId, double base) {
        inflationBaselines.put(itemId, Math.max(1.0, Math.min(4.0, base)));
        m_77762_();
    }
    public Map<String, Double> getAllInflationBaselines() { return new HashMap<>(inflationBaselines); }

    // ── Supply levels ─────────────────────────────────────────────────────────

    public double getSupply(String itemId) { return supplyLevels.getOrDefault(itemId, 1.0); }
    /**
     * Clamps to 0.05..4.0, so a requested supply of 0 is stored as 0.05 and never reaches zero
     * through this setter.
     */
    public void setSupply(String itemId, double supply) {
        supplyLevels.put(itemId, Math.max(0.05, Math.min(4.0, supply)));
        m_77762_();
    }
    public Map<String, Double> getAllSupplyLevels() { return new HashMap<>(supplyLevels); }

    // ── Price history (7-day rolling window) ─────────────────────────────────

    /**
     * Appends today's multipliers to the rolling 7-day history and persists it.
     */
    public void appendDailyHistory(Map<String, Double> currentMultipliers) {
        // Each call adds one reading per item in the argument. Items left out get nothing that
        // call, so lists can differ in length and in which days they cover.
        for (Map.Entry<String, Double> e : currentMultipliers.entrySet()) {
            List<Double> hist = priceHistory.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
            hist.add(e.getValue());
            // One value is added per call, so a single removal of index 0 is enough to bring 8
            // entries back to 7.
            if (hist.size() > HISTORY_DAYS) hist.remove(0);
        }
        m_77762_();
    }

    /**
     * Returns the raw 7-day historical readings for an item, oldest first.
     * Returns null if no history exists yet.
     */
    public List<Double> getPriceHistory(String itemId) {
        // Returns the stored list itself, so any change a caller makes goes into the history that
        // m_7176_ writes.
        return priceHistory.get(itemId);
    }

    /**
     * Returns the median of the 7-day price history for an item.
     * Falls back to current multiplier if no history exists yet.
     */
    public double getMedianMultiplier7d(String itemId) {
        List<Double> hist = priceHistory.get(itemId);
        // Without history the current multiplier is used, or 1.0 if that is missing too.
        if (hist == null || hist.isEmpty()) return multipliers.getOrDefault(itemId, 1.0);
        // Sorts a copy so the stored oldest-first order stays intact.
        List<Double> sorted = new ArrayList<>(hist);
        Collections.sort(sorted);
        int n = sorted.size();
        // An odd count takes the middle value: [0.9, 1.1, 1.4] gives 1.1. An even count averages
        // the two middle values: [0.8, 1.0, 1.2, 1.6] gives (1.0 + 1.2) / 2 = 1.1.
        if (n % 2 == 1) return sorted.get(n / 2);
        return (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }

    /**
     * Returns a map of itemId → 7-day median multiplier for all items with history.
     */
    public Map<String, Double> getAllMedianMultipliers() {
        Map<String, Double> result = new HashMap<>();
        // Only items present in priceHistory appear; items with just a multiplier are left out,
        // although getMedianMultiplier7d alone would fall back for them.
        for (String itemId : priceHistory.keySet()) {
            result.put(itemId, getMedianMultiplier7d(itemId));
        }
        return result;
    }

    // ── Snapshots ─────────────────────────────────────────────────────────────

    /** Same as {@link #get1dSnapshotMultiplier}. */
    public double getSnapshotMultiplier(String itemId) { return snapshot1d.getOrDefault(itemId, 1.0); }
    /** 24-hour snapshot. */
    public double get1dSnapshotMultiplier(String itemId) { return snapshot1d.getOrDefault(itemId, 1.0); }
    /** 72-hour snapshot. */
    public double get3dSnapshotMultiplier(String itemId) { return snapshot3d.getOrDefault(itemId, 1.0); }
    /** 7-day snapshot. */
    public double get7dSnapshotMultiplier(String itemId) { return snapshot7d.getOrDefault(itemId, 1.0); }

    /**
     * Each take replaces the whole snapshot, so items absent from current read as 1.0 afterwards
     * instead of keeping an older value.
     */
    public void takeSnapshot1d(Map<String, Double> current) { snapshot1d.clear(); snapshot1d.putAll(current); m_77762_(); }
    public void takeSnapshot3d(Map<String, Double> current) { snapshot3d.clear(); snapshot3d.putAll(current); m_77762_(); }
    public void takeSnapshot7d(Map<String, Double> current) { snapshot7d.clear(); snapshot7d.putAll(current); m_77762_(); }
    /** Same as {@link #takeSnapshot1d}. */
    public void takeSnapshot(Map<String, Double> current)   { takeSnapshot1d(current); }

    /**
     * These only store the markers; nothing in this class compares them with the current time or
     * day.
     */
    public long getLastSnapshotGameTime()              { return lastSnapshotGameTime; }
    public void setLastSnapshotGameTime(long t)        { lastSnapshotGameTime = t; m_77762_(); }
    public long getLastSnapshot3dDay()                 { return lastSnapshot3dDay; }
    public void setLastSnapshot3dDay(long d)           { lastSnapshot3dDay = d; m_77762_(); }
    public long getLastSnapshot7dDay()                 { return lastSnapshot7dDay; }
    public void setLastSnapshot7dDay(long d)           { lastSnapshot7dDay = d; m_77762_(); }
    public long getLastDailyAnnouncementDay()          { return lastDailyAnnouncementDay; }
    public void setLastDailyAnnouncementDay(long day)  { lastDailyAnnouncementDay = day; m_77762_(); }

    // ── Drift / events ────────────────────────────────────────────────────────

    public long getLastDriftGameTime()                    { return lastDriftGameTime; }
    public void setLastDriftGameTime(long t)              { lastDriftGameTime = t; m_77762_(); }
    public long getNextEventGameTime()                    { return nextEventGameTime; }
    public void setNextEventGameTime(long t)              { nextEventGameTime = t; m_77762_(); }
    public long getEventEndGameTime()                     { return eventEndGameTime; }
    public void setEventEndGameTime(long t)               { eventEndGameTime = t; m_77762_(); }
    public String getCurrentEventName()                   { return currentEventName; }
    public void setCurrentEventName(String name)          { currentEventName = name; m_77762_(); }
    public String getCurrentEventCategory()               { return currentEventCategory; }
    public void setCurrentEventCategory(String cat)       { currentEventCategory = cat; m_77762_(); }
    public String getCurrentEventItemId()                 { return currentEventItemId; }
    public void setCurrentEventItemId(String id)          { currentEventItemId = id; m_77762_(); }
    public double getCurrentEventMultiplier()             { return currentEventMultiplier; }
    public void setCurrentEventMultiplier(double m)       { currentEventMultiplier = m; m_77762_(); }
    /**
     * Needs both a future end time and a non-empty name. With eventEndGameTime 24000 and a name
     * set, tick 23999 is active and 24000 is not.
     */
    public boolean isEventActive(long gameTime)           { return gameTime < eventEndGameTime && !currentEventName.isEmpty(); }

    // ── Season reset ──────────────────────────────────────────────────────────

    public void resetForNewSeason() {
        // Returns all market data and timing to a new instance's values but leaves the nine
        // toggles as they are.
        multipliers.clear();
        snapshot1d.clear();
        snapshot3d.clear();
        snapshot7d.clear();
        inflationBaselines.clear();
        supplyLevels.clear();
        priceHistory.clear();
        lastDriftGameTime          = 0L;
        nextEventGameTime          = 0L;
        eventEndGameTime           = 0L;
        lastSnapshotGameTime       = 0L;
        // Day markers go back to -1, not 0, matching their initial value.
        lastSnapshot3dDay          = -1L;
        lastSnapshot7dDay          = -1L;
        lastDailyAnnouncementDay   = -1L;
        currentEventName           = "";
        currentEventCategory       = "";
        currentEventItemId         = "";
        currentEventMultiplier     = 1.0;
        m_77762_();
    }

    // ── Feature toggle getters ────────────────────────────────────────────────

    public boolean isSystemBuyEnabled()          { return toggleSystemBuy; }
    public boolean isEventsEnabled()             { return toggleEvents; }
    public boolean isListingCreationEnabled()    { return toggleListingCreation; }
    public boolean isMarketAccessEnabled()       { return toggleMarketAccess; }
    public boolean isLoanLockoutEnabled()        { return toggleLoanLockout; }
    public boolean isMorningReportEnabled()      { return toggleMorningReport; }
    public boolean isExpiryNotifyEnabled()       { return toggleExpiryNotify; }
    public boolean isTradePostBroadcastEnabled() { return toggleTradePostBroadcast; }
    public boolean isPriceWarningEnabled()       { return togglePriceWarning; }

    /**
     * Sets a feature toggle by key and persists it.
     * @param key   one of: systembuy, events, listingcreation, marketaccess,
     *              loanlockout, morningreport, expirynotify, tradepostbroadcast, pricewarning
     * @param value true = enabled, false = disabled
     */
    public void setToggle(String key, boolean value) {
        // Keys are matched exactly and case-sensitively; an unknown key changes nothing, yet
        // m_77762_() still runs.
        switch (key) {
            case "systembuy"         -> toggleSystemBuy          = value;
            case "events"            -> toggleEvents             = value;
            case "listingcreation"   -> toggleListingCreation    = value;
            case "marketaccess"      -> toggleMarketAccess       = value;
            case "loanlockout"       -> toggleLoanLockout        = value;
            case "morningreport"     -> toggleMorningReport      = value;
            case "expirynotify"      -> toggleExpiryNotify       = value;
            case "tradepostbroadcast"-> toggleTradePostBroadcast = value;
            case "pricewarning"      -> togglePriceWarning       = value;
            default -> { /* unknown key — ignore */ }
        }
        m_77762_();
    }
}
