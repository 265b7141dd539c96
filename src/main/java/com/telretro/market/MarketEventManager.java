/*
 * Runs a daily market cycle and random market events, meant to be driven by `tick` on every server
 * tick. `tick` releases a queued insider tip when its time comes. Then, once per in-game day
 * inside a short morning window, it posts a top-movers report, records history and snapshots,
 * raises every item's inflation baseline, and may fire a weighted random event. An event shifts
 * the multiplier, baseline and supply of the matching items in `MarketPriceData`, applies one
 * demand modifier through `PlayerListingData`, and broadcasts its message. The report and the
 * later tip share state through the two static pending-tip fields, which exist only in memory.
 */
package com.telretro.market;

import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListingData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MarketEventManager {
    /**
     * One shared generator serves every random choice here: event picks, multiplier rolls, jitter,
     * shuffles, tips and reasons.
     */
    private static final Random RANDOM = new Random();
    /**
     * The morning check accepts a day time within this many ticks of NINE_AM_GAME_TIME on either
     * side, so the window runs from 2800 to 3200 inclusive.
     */
    private static final long NINE_AM_GAME_TIME = 3000L;
    private static final long NINE_AM_WINDOW = 200L;

    /**
     * Share of an event's scaled multiplier shift that is also added to the item's inflation
     * baseline.
     */
    private static final double EVENT_BASELINE_STICK = 0.3;
    /**
     * Baseline added per day for each unit of item volatility; at volatility 2.0 the baseline
     * rises by 0.01 per day.
     */
    private static final double DAILY_BASELINE_NUDGE = 0.005;

    /**
     * Absolute time at which the queued tip is due; -1 means nothing is queued.
     * `announceTopMovers` sets this field and the category below, and `tick` clears both once it
     * sends the tip.
     */
    private static long pendingInsiderTipTick = -1L;
    private static String pendingInsiderTipCategory = "";

    /**
     * Each row is a direction tag ("UP" or "DOWN") and a flavour reason; `pickReason` filters the
     * rows on that tag.
     */
    private static final String[][] MOVER_REASONS = {
        {"UP",   "a local witch started collecting them in bulk for 'potion research'"},
        {"UP",   "someone dropped an entire stack into lava, reducing supply"},
        {"UP",   "players heard a rumour that it buffs attack speed (unconfirmed)"},
        {"UP",   "a creeper blew up the main storage chest"},
        {"UP",   "Herobrine was briefly spotted holding one"},
        {"UP",   "traders are hoarding after a cryptic sign was found saying 'SOON'"},
        {"UP",   "a skeleton accidentally shot all the supply off a cliff"},
        {"UP",   "an enchantment table told someone it was 'secretly powerful'"},
        {"UP",   "three players started farms simultaneously, causing speculation"},
        {"UP",   "the village idiot bet everything on it going up, and somehow it did"},
        {"UP",   "a mysterious merchant passed through and bought the entire stock"},
        {"UP",   "demand spiked after someone posted a build using 200 of them"},
        {"UP",   "supply dried up after the main farm chunk refused to load for a day"},
        {"UP",   "a high-value trade deal collapsed, redirecting buyers to the open market"},
        {"UP",   "a crafting nerf rumour sent hoarders into overdrive"},
        {"UP",   "a rare drop rate change was suspected, even though nothing changed"},
        {"UP",   "panic buying set in after the top trader went suspiciously quiet"},
        {"UP",   "the last three listings sold within minutes, spooking remaining sellers"},
        {"UP",   "an anonymous buyer swept the trade post clean overnight"},
        {"UP",   "seasonal demand pushed prices as players geared up for the next event"},
        {"UP",   "someone claimed it was required for a secret crafting recipe. It isn't."},
        {"UP",   "the server's richest player started buying. Everyone else followed."},
        {"DOWN", "a player mass-sold their entire collection after getting bored"},
        {"DOWN", "someone discovered an accidental duplication glitch (now patched)"},
        {"DOWN", "word spread that it tastes bad, hurting consumer confidence"},
        {"DOWN", "a huge cave system was found nearby, flooding the supply"},
        {"DOWN", "zombies have been dropping more of it lately for no clear reason"},
        {"DOWN", "the market is spooked after a phantom was seen near the bank"},
        {"DOWN", "everyone realised they already had too much of it in their chests"},
        {"DOWN", "an enderman moved the only crafting table needed to make it useful"},
        {"DOWN", "someone listed it wrong and then panic-sold the rest"},
        {"DOWN", "a village was built nearby, flooding the economy with villager trades"},
        {"DOWN", "three large stacks hit the trade post simultaneously, crashing the price"},
        {"DOWN", "a rival farm came online, doubling available supply overnight"},
        {"DOWN", "the last big buyer quietly left the server, killing demand"},
        {"DOWN", "a crafting shortcut was discovered, reducing the quantity needed"},
        {"DOWN", "overproduction from automated farms finally caught up with the market"},
        {"DOWN", "sentiment turned negative after a prominent trader publicly sold out"},
        {"DOWN", "buyers held off, expecting prices to fall further. They were right."},
        {"DOWN", "stockpiles were discovered in an old abandoned base, flooding supply"},
        {"DOWN", "no one needed it this week. Sometimes that's all it takes."},
        {"DOWN", "the top buyer hit their storage limit and stopped buying entirely"},
    };

    /**
     * The first element of each row is a tip category that `pickTipForCategory` compares with an
     * event category. Rows tagged "ANY" form the generic fallback pool.
     */
    private static final String[][] INSIDER_TIPS = {
        {"ORE",     "§oSources suggest an ore disruption may be imminent..."},
        {"ORE",     "§oUnderground tremors have been reported. Miners are nervous."},
        {"ORE",     "§oA well-connected trader was overheard whispering about 'the deep veins'."},
        {"ORE",     "§oOre shipments from the deep mines have slowed. Could mean nothing. Probably doesn't."},
        {"ORE",     "§oA mining expedition returned early. They won't say why."},
        {"ORE",     "§oSomeone just bought out every iron listing on the post. Make of that what you will."},
        {"ORE",     "§oThe price of metals has been unusually stable lately. That never lasts."},
        {"ORE",     "§oDig deep or hold tight. Either way, keep an eye on the ore market."},
        {"FOOD",    "§oThe harvest this season looks... uncertain. Stock accordingly."},
        {"FOOD",    "§oSomething in the fields doesn't feel right. Farmers are talking."},
        {"FOOD",    "§oWord is that certain crops are drawing unusual attention lately."},
        {"FOOD",    "§oFood prices have been creeping. Could be nothing. Could be the start of something."},
        {"FOOD",    "§oA reliable source says the farms are running lean this week."},
        {"FOOD",    "§oConsumption is up. Supply hasn't followed. Not yet."},
        {"FOOD",    "§oHoard your bread. Or don't. Your funeral."},
        {"FOOD",    "§oSomeone near the farm was seen with an unusually large storage cart."},
        {"MOB_DROP","§oUnusual creature activity has been noted at the outskirts."},
        {"MOB_DROP","§oHunters are either celebrating or hiding. Hard to tell which."},
        {"MOB_DROP","§oCombat supplies may be worth watching in the coming days."},
        {"MOB_DROP","§oMob drop listings have gone quiet. Suspiciously quiet."},
        {"MOB_DROP","§oA seasoned hunter cancelled their standing sell order this morning."},
        {"MOB_DROP","§oSpawn rates have felt off lately. The market hasn't priced that in yet."},
        {"MOB_DROP","§oSomeone cleared out the combat loot section of the trade post. All of it."},
        {"MOB_DROP","§oThe grinders have either stopped or gone into overdrive. Hard to say which is worse."},
        {"RARE",    "§oRare materials may be affected by forces beyond the market's control."},
        {"RARE",    "§oA well-connected trader was overheard whispering about scarcity."},
        {"RARE",    "§oSomething precious is either about to flood in - or run dry."},
        {"RARE",    "§oThe rare market has been quiet. Too quiet."},
        {"RARE",    "§oA collector was seen liquidating. Either they know something, or they need the money."},
        {"RARE",    "§oNo rare items have been listed in 24 hours. Supply is tightening."},
        {"RARE",    "§oEndgame materials are being watched closely by those who know where to look."},
        {"RARE",    "§oA source close to the end dimension says activity is... elevated."},
        {"ALL",     "§oEverything feels... fragile today. Diversify."},
        {"ALL",     "§oA broad shift in market energy has been detected. Proceed with caution."},
        {"ALL",     "§oThe smart money is moving quietly. Are you watching?"},
        {"ALL",     "§oAll sectors are showing unusual movement. Something big may be coming."},
        {"ALL",     "§oA market-wide event hasn't happened in a while. Statistically speaking, one is due."},
        {"ALL",     "§oMultiple traders have gone offline simultaneously. Coincidence?"},
        {"ANY",     "§oAn anonymous tip arrived: 'now is the time to act.' Make of that what you will."},
        {"ANY",     "§oMarket analysts are disagreeing loudly behind closed doors."},
        {"ANY",     "§oNothing to report. Which, historically, means something to report."},
        {"ANY",     "§oSomeone was seen stockpiling. Could mean anything. Probably means something."},
        {"ANY",     "§oThe wind from the north carries news. Or maybe it's just the wind."},
        {"ANY",     "§oA sealed letter was found near the bank. Contents unknown."},
        {"ANY",     "§oThe market closed flat yesterday. Traders are on edge."},
        {"ANY",     "§oVolatility is low. Experienced traders know that's when to pay attention."},
        {"ANY",     "§oAn unusual number of players have been checking prices without buying. Something's brewing."},
        {"ANY",     "§oTrust no one. Trade smart. That's all."},
    };

    /**
     * Weights are relative draw chances for the weighted picks. They add up to 100, but each pick
     * sums the weights over the event list, so an event's real chance depends on how many events
     * share its rarity.
     */
    public enum Rarity {
        COMMON(60), UNCOMMON(25), RARE(10), LEGENDARY(5);
        public final int weight;
        Rarity(int weight) { this.weight = weight; }
        public String displayName() {
            return switch (this) {
                case COMMON    -> "§7[Common]";
                case UNCOMMON  -> "§e[Uncommon]";
                case RARE      -> "§b[Rare]";
                case LEGENDARY -> "§d[Legendary]";
            };
        }
    }

    /**
     * An empty itemId makes an event target its category, or every item when the category is
     * "ALL". supplyShock is scaled by volatility and divided by 100 before it is added to supply.
     * demandDelta goes to the listing data once per event.
     */
    public record EventDef(String name, String category, String itemId,
                           double minMult, double maxMult,
                           String message, Rarity rarity, int supplyShock, double demandDelta) {
        /**
         * These convenience constructors fill the fields left out with an empty itemId, a zero
         * supply shock or a zero demand delta.
         */
        public EventDef(String name, String category, double minMult, double maxMult,
                        String message, Rarity rarity, int supplyShock, double demandDelta) {
            this(name, category, "", minMult, maxMult, message, rarity, supplyShock, demandDelta);
        }
        public EventDef(String name, String category, double minMult, double maxMult,
                        String message, Rarity rarity, int supplyShock) {
            this(name, category, "", minMult, maxMult, message, rarity, supplyShock, 0.0);
        }
        public EventDef(String name, String category, double minMult, double maxMult,
                        String message, Rarity rarity) {
            this(name, category, "", minMult, maxMult, message, rarity, 0, 0.0);
        }
        public EventDef(String name, String category, String itemId, double minMult, double maxMult,
                        String message, Rarity rarity) {
            this(name, category, itemId, minMult, maxMult, message, rarity, 0, 0.0);
        }
        public EventDef(String name, String category, String itemId, double minMult, double maxMult,
                        String message, Rarity rarity, double demandDelta) {
            this(name, category, itemId, minMult, maxMult, message, rarity, 0, demandDelta);
        }
    }

    /**
     * List order sets the cumulative ranges used by the weighted picks. The total weight is 525
     * (six COMMON at 60, five UNCOMMON at 25, three RARE at 10, two LEGENDARY at 5), so each
     * common event has about an 11.4% chance and each legendary event about 1%.
     */
    public static final List<EventDef> EVENTS = List.of(
        new EventDef("food_festival",  "FOOD",     0.7, 0.9,  "§aFood festival underway! Discounts across the market!",          Rarity.COMMON,    20, -0.10),
        new EventDef("bumper_harvest", "FOOD",     0.6, 0.8,  "§aBumper harvest season! Food prices drop!",                      Rarity.COMMON,    30, -0.15),
        new EventDef("creeper_farm",   "FOOD",     1.3, 1.5,  "§cCreeper attack destroyed local farms! Food prices surge!",      Rarity.COMMON,   -20,  0.25),
        new EventDef("plague",         "FOOD",     1.2, 1.5,  "§cA mysterious blight hits crops! Food prices rise.",             Rarity.COMMON,   -15,  0.20),
        new EventDef("peaceful_week",  "MOB_DROP", 0.6, 0.8,  "§2A peaceful stretch! Mob drop prices fall.",                     Rarity.COMMON,    20, -0.12),
        new EventDef("monster_surge",  "MOB_DROP", 1.4, 1.6,  "§4Monster activity increasing! Combat drops in high demand!",    Rarity.COMMON,   -15,  0.28),
        new EventDef("iron_shortage",  "ORE",      "minecraft:iron_ingot",    1.3, 1.6, "§8Iron shortage reported! Iron prices climb.",                   Rarity.UNCOMMON, -25,  0.30),
        new EventDef("ore_discovery",  "ORE",      0.6, 0.7,  "§eMiners discovered a massive vein! Ore prices crash!",           Rarity.UNCOMMON,  35, -0.20),
        new EventDef("mine_collapse",  "ORE",      1.4, 1.6,  "§6A major mine collapsed! Ore prices surge!",                     Rarity.UNCOMMON, -30,  0.32),
        new EventDef("ender_migration","MOB_DROP", "minecraft:ender_pearl",   1.3, 1.6, "§5Enderman migration spotted! Pearl prices up!",             Rarity.UNCOMMON, -20,  0.25),
        new EventDef("gold_rush",      "ORE",      "minecraft:gold_ingot",    1.5, 2.0, "§6Gold rush fever! Gold prices skyrocket!",                      Rarity.UNCOMMON, -35,  0.40),
        new EventDef("diamond_vein",   "RARE",     "minecraft:diamond",     0.7, 0.85,"§bMassive diamond deposit found! Diamond prices plummet!",       Rarity.RARE,  40, -0.25),
        new EventDef("rare_drought",   "RARE",     1.3, 1.6,  "§5Rare material shortage grips the market! RARE prices surge!",   Rarity.RARE,     -40,  0.45),
        new EventDef("rare_surplus",   "RARE",     0.6, 0.8,  "§bA windfall of rare materials! RARE prices dip!",                Rarity.RARE,      40, -0.22),
        new EventDef("market_crash",   "ALL",      0.5, 0.7,  "§4§lMARKET CRASH! All prices plummet across the board!",          Rarity.LEGENDARY,-50, -0.40),
        new EventDef("golden_age",     "ALL",      1.3, 1.7,  "§6§lGolden Age! All market prices surge dramatically!",           Rarity.LEGENDARY, 50,  0.50)
    );

    /**
     * A tip is handled before the morning check, so it can go out at any time of day. The daily
     * block then runs at most once per day, because the stored announcement day matches for the
     * rest of the window.
     */
    public static void tick(MinecraftServer server) {
        long absoluteTime = server.m_129783_().m_46467_();
        // dayTime and currentDay both come from the same value. With 24000 ticks per day, a value
        // of 51000 gives day 2 with a day time of 3000.
        long dayTime = server.m_129783_().m_46468_() % 24000L;
        long currentDay = server.m_129783_().m_46468_() / 24000L;

        // The `> 0` test skips the -1 sentinel. Using `>=` means the tip still fires if its exact
        // tick is passed over.
        if (pendingInsiderTipTick > 0 && absoluteTime >= pendingInsiderTipTick) {
            MarketPriceData tipData = MarketPriceData.get(server);
            String tip = pickTipForCategory(pendingInsiderTipCategory);
            // The queued tip is cleared even when the morning report is switched off, so a tip
            // never stays pending.
            if (tipData.isMorningReportEnabled()) {
                broadcast(server, "§7§l[Insider Tip] " + tip);
            }
            pendingInsiderTipTick = -1L;
            pendingInsiderTipCategory = "";
        }

        MarketPriceData data = MarketPriceData.get(server);
        // For example, a day time of 2850 is 150 from 3000 and counts as the morning window, while
        // 3250 does not.
        boolean isNineAm = Math.abs(dayTime - NINE_AM_GAME_TIME) <= NINE_AM_WINDOW;

        if (!isNineAm) return;
        if (currentDay == data.getLastDailyAnnouncementDay()) return;

        // The day is stored before any work is done, so later ticks in the same window return at
        // the check above.
        data.setLastDailyAnnouncementDay(currentDay);

        // The report runs before the snapshot calls below, so its snapshot reads see state from
        // before today's snapshot calls.
        if (data.isMorningReportEnabled()) {
            announceTopMovers(server, absoluteTime);
        }

        Map<String, Double> currentMults = data.getAllMultipliers();
        data.appendDailyHistory(currentMults);
        data.takeSnapshot1d(currentMults);
        data.setLastSnapshotGameTime(absoluteTime);
        // A negative stored day means no 3-day snapshot has been taken yet. Otherwise a snapshot
        // taken on day 10 is next retaken on day 13.
        if (data.getLastSnapshot3dDay() < 0 || (currentDay - data.getLastSnapshot3dDay()) >= 3) {
            data.takeSnapshot3d(currentMults);
            data.setLastSnapshot3dDay(currentDay);
        }
        // Uses the same rule with a 7-day gap; a snapshot taken on day 10 is next retaken on day
        // 17.
        if (data.getLastSnapshot7dDay() < 0 || (currentDay - data.getLastSnapshot7dDay()) >= 7) {
            data.takeSnapshot7d(currentMults);
            data.setLastSnapshot7dDay(currentDay);
        }

        applyDailyBaselineInflation(server, data);

        // The event fires after today's history and snapshots are recorded, so its price changes
        // show up in the next morning's comparison.
        if (data.isEventsEnabled()) fireRandomEvent(server, data, absoluteTime);
    }

    /**
     * The name "random" in any letter case gives a weighted random event. Any other name picks the
     * first event whose name matches ignoring case. Returns false and changes nothing for an
     * unknown name. The events-enabled flag is not checked here.
     */
    public static boolean forceEvent(MinecraftServer server, String eventName) {
        long absoluteTime = server.m_129783_().m_46467_();
        MarketPriceData data = MarketPriceData.get(server);
        if (eventName.equalsIgnoreCase("random")) { fireRandomEvent(server, data, absoluteTime); return true; }
        Optional<EventDef> match = EVENTS.stream().filter(e -> e.name().equalsIgnoreCase(eventName)).findFirst();
        if (match.isEmpty()) return false;
        fireEvent(server, data, absoluteTime, match.get());
        return true;
    }

    /**
     * Only broadcasts a notice; multipliers, baselines, supply and demand are left untouched.
     */
    public static void clearEvent(MinecraftServer server) {
        broadcast(server, "§7The market has returned to normal.");
    }

    /**
     * Weighted pick: with a total of 525, a roll of 0–59 picks food_festival and 60–119 picks
     * bumper_harvest. The final rolls 520–524 pick golden_age.
     */
    private static void fireRandomEvent(MinecraftServer server, MarketPriceData data, long absoluteTime) {
        int totalWeight = EVENTS.stream().mapToInt(e -> e.rarity().weight).sum();
        int roll = RANDOM.nextInt(totalWeight);
        int cumulative = 0;
        // The roll is always below the total, so the loop always finds a match; this starting
        // value is only a default.
        EventDef chosen = EVENTS.get(0);
        for (EventDef ev : EVENTS) {
            cumulative += ev.rarity().weight;
            if (roll < cumulative) { chosen = ev; break; }
        }
        fireEvent(server, data, absoluteTime, chosen);
    }

    private static void fireEvent(MinecraftServer server, MarketPriceData data, long absoluteTime, EventDef ev) {
        // Draws uniformly from [minMult, maxMult); for gold_rush (1.5 to 2.0) a draw of 0.4 gives
        // 1.7.
        double baseMult = ev.minMult() + RANDOM.nextDouble() * (ev.maxMult() - ev.minMult());
        // baseDelta is the distance above/below 1.0 (neutral), e.g. baseMult=1.3 gives baseDelta=0.30.
        // It is added to the current multiplier rather than replacing it.
        double baseDelta = baseMult - 1.0;

        // Matching items are collected first and then updated in a second loop.
        List<MarketItem> affected = new ArrayList<>();
        for (MarketItem item : MarketRegistry.getActiveItems()) {
            // An item-specific event matches only that item id and ignores its category. Otherwise
            // "ALL" matches every active item and any other category must equal the item
            // category's enum name.
            boolean applies = !ev.itemId().isEmpty()
                ? ev.itemId().equals(item.getItemId())
                : ev.category().equals("ALL") || ev.category().equals(item.getCategory().name());
            if (applies) affected.add(item);
        }

        for (MarketItem item : affected) {
            String id = item.getItemId();
            double current = data.getMultiplier(id);
            double baseline = data.getInflationBaseline(id);

            // Apply the delta scaled by volatility + tiny RNG jitter (±5% of volatility).
            double scaledDelta = baseDelta * item.getVolatility();
            // The jitter range is ±0.05 times volatility. For example, a baseDelta of 0.45 at
            // volatility 1.2 gives a scaledDelta of 0.54 and jitter between -0.06 and 0.06.
            double jitter = (RANDOM.nextDouble() * 0.10 - 0.05) * item.getVolatility();
            data.setMultiplier(id, current + scaledDelta + jitter);

            // EVENT_BASELINE_STICK = 0.3: events leave 30% of their scaled shock as a lasting drift
            // on the inflation baseline.
            data.setInflationBaseline(id, baseline + (scaledDelta * EVENT_BASELINE_STICK));

            if (ev.supplyShock() != 0) {
                double currentSupply = data.getSupply(id);
                // For example, iron_shortage's -25 at volatility 1.2 gives a shock of -0.3 added
                // to the current supply.
                double shockValue = ev.supplyShock() * item.getVolatility() / 100.0;
                data.setSupply(id, currentSupply + shockValue);
            }
        }

        // The demand modifier is applied once for the whole event, keyed by the item id when the
        // event has one and otherwise by the category, which can be "ALL". It is applied even when
        // no active item matched.
        if (ev.demandDelta() != 0) {
            PlayerListingData listingData = PlayerListingData.get(server);
            String demandKey = ev.itemId().isEmpty() ? ev.category() : ev.itemId();
            listingData.applyDemandModifier(demandKey, ev.demandDelta(), absoluteTime);
        }

        broadcast(server, ev.message());
    }

    /**
     * Adds DAILY_BASELINE_NUDGE times volatility to every active item's baseline each day; the
     * multiplier itself is not changed here.
     */
    private static void applyDailyBaselineInflation(MinecraftServer server, MarketPriceData data) {
        for (MarketItem item : MarketRegistry.getActiveItems()) {
            String id = item.getItemId();
            double baseline = data.getInflationBaseline(id);
            double nudge = DAILY_BASELINE_NUDGE * item.getVolatility();
            data.setInflationBaseline(id, baseline + nudge);
        }
    }

    /**
     * Picks up to three items for the report: items that moved at least 0.1% since their snapshot,
     * or random items to fill the list. Each one is broadcast with a direction, a percentage and a
     * random reason, and then a tip is queued.
     */
    private static void announceTopMovers(MinecraftServer server, long absoluteTime) {
        MarketPriceData data = MarketPriceData.get(server);
        List<Object[]> movers = new ArrayList<>();
        for (MarketItem item : MarketRegistry.getActiveItems()) {
            double current = data.getMultiplier(item.getItemId());
            double snapshot = data.getSnapshotMultiplier(item.getItemId());
            // Items without a positive snapshot are left out here, which also avoids dividing by
            // zero.
            if (snapshot <= 0) continue;
            // For example, a current value of 1.2 against a snapshot of 1.0 gives +20%, and 0.9
            // against 1.0 gives -10%.
            double pctChange = ((current - snapshot) / snapshot) * 100.0;
            if (Math.abs(pctChange) >= 0.1) {
                movers.add(new Object[]{item.getDisplayName(), pctChange});
            }
        }

        // With fewer than three real movers, the list is filled from a shuffled copy of all active
        // items, skipping display names already present. An item with no usable snapshot reports
        // 0%. The list stays under three only when there are fewer active items.
        if (movers.size() < 3) {
            List<MarketItem> allItems = new ArrayList<>(MarketRegistry.getActiveItems());
            Collections.shuffle(allItems, RANDOM);
            for (MarketItem item : allItems) {
                if (movers.size() >= 3) break;
                String name = item.getDisplayName();
                boolean alreadyIn = movers.stream().anyMatch(e -> e[0].equals(name));
                if (!alreadyIn) {
                    double current = data.getMultiplier(item.getItemId());
                    double snapshot = data.getSnapshotMultiplier(item.getItemId());
                    double pct = snapshot > 0 ? ((current - snapshot) / snapshot) * 100.0 : 0.0;
                    movers.add(new Object[]{name, pct});
                }
            }
        } else {
            // Sorts by absolute change, largest first, keeps the top eight at most, shuffles them
            // and reports three. With ten movers, three are drawn at random from the eight
            // biggest.
            movers.sort((a, b) -> Double.compare(Math.abs((Double) b[1]), Math.abs((Double) a[1])));
            int poolSize = Math.min(movers.size(), 8);
            List<Object[]> pool = new ArrayList<>(movers.subList(0, poolSize));
            Collections.shuffle(pool, RANDOM);
            movers = pool.subList(0, Math.min(3, pool.size()));
        }
        // The list can only be empty when there are no active items. In that case nothing is
        // broadcast and no tip is queued.
        if (movers.isEmpty()) return;
        broadcast(server, "§e§l📈 MARKET MORNING REPORT - Top Movers Today:");
        for (Object[] entry : movers) {
            String name = (String) entry[0];
            double pct = (Double) entry[1];
            boolean up = pct >= 0;
            String arrow = up ? "§a▲" : "§c▼";
            // An exact zero prints "~0%" and is shown with the up arrow and an "UP" reason,
            // because the up test uses `>=`.
            String pctStr = pct != 0.0 ? String.format("%.1f%%", Math.abs(pct)) : "~0%";
            String reason = pickReason(up);
            broadcast(server, String.format("%s §f%s §7(%s) - §o%s", arrow, name, pctStr, reason));
        }
        // The tip category is drawn with the event weights, but separately from the event that
        // `tick` may fire afterwards. The tip is due 1200 ticks after the report.
        pendingInsiderTipCategory = pickNextEventCategory();
        pendingInsiderTipTick = absoluteTime + 1200L;
    }

    /**
     * A category's chance is the sum of its events' weights out of 525: FOOD 240, MOB_DROP 145,
     * ORE 100, RARE 30 and ALL 10. "ANY" is returned only if the loop ends without a match.
     */
    private static String pickNextEventCategory() {
        int totalWeight = EVENTS.stream().mapToInt(e -> e.rarity().weight).sum();
        int roll = RANDOM.nextInt(totalWeight);
        int cumulative = 0;
        for (EventDef ev : EVENTS) {
            cumulative += ev.rarity().weight;
            if (roll < cumulative) return ev.category();
        }
        return "ANY";
    }

    /**
     * When the category has its own tips, there is still a 30% chance of a generic "ANY" tip. An
     * empty or unknown category uses only the "ANY" pool. The fixed text is used only when that
     * pool is empty.
     */
    private static String pickTipForCategory(String category) {
        List<String> matching = new ArrayList<>();
        List<String> fallback = new ArrayList<>();
        for (String[] entry : INSIDER_TIPS) {
            if (entry[0].equals(category)) matching.add(entry[1]);
            if (entry[0].equals("ANY"))    fallback.add(entry[1]);
        }
        if (!matching.isEmpty()) {
            if (!fallback.isEmpty() && RANDOM.nextDouble() < 0.3) {
                return fallback.get(RANDOM.nextInt(fallback.size()));
            }
            return matching.get(RANDOM.nextInt(matching.size()));
        }
        return fallback.isEmpty() ? "§oMarket conditions are shifting." :
               fallback.get(RANDOM.nextInt(fallback.size()));
    }

    /**
     * Draws uniformly from the reasons tagged for the given direction; "market forces" is used
     * only when no row has that tag.
     */
    private static String pickReason(boolean up) {
        List<String> pool = new ArrayList<>();
        for (String[] entry : MOVER_REASONS) {
            if (up ? entry[0].equals("UP") : entry[0].equals("DOWN")) pool.add(entry[1]);
        }
        return pool.isEmpty() ? "market forces" : pool.get(RANDOM.nextInt(pool.size()));
    }

    /**
     * Puts the "[Market] " prefix, with its own style flag, in front of the message, which gets
     * the opposite flag, and sends the result to each player in the server's player list.
     */
    private static void broadcast(MinecraftServer server, String msg) {
        Component component = Component.m_237113_("[Market] ")
            .m_130948_(Style.f_131099_.m_131136_(true))
            .m_7220_(Component.m_237113_(msg).m_130948_(Style.f_131099_.m_131136_(false)));
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_213846_(component);
        }
    }
}
