/*
 * Runs a recurring server-wide delivery event that picks a market item and asks players to pool a
 * quantity of it before a deadline, then pays or penalises the players and sets a timed price
 * effect. A server tick hook calls tick, which opens requests on a random 2–4 hour schedule, sends
 * the 30-minute warning and fails requests at expiry. Players feed items through contribute, which
 * can end the request early as complete. All state lives in one cached SavedData instance that is
 * stored under KEY and rebuilt through load. The boss bar is the only part that is never saved, so
 * tick recreates it after a reload.
 */
package com.telretro.request;

import com.telretro.data.PlayerWealthData;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-requested items system.
 *
 * - Fires every 2–4 hours automatically
 * - Quantities scale with per-unit price and server population
 * - 2-hour submission window with 30-minute warning
 * - BossBar progress everyone can see
 * - Prices shift on success or failure
 * - Completion payout: 150% of request value split by contribution weight
 */
public class ServerRequestManager extends SavedData {

    /**
     * Name of the saved-data entry; get and the storage lookup use it, so changing it makes
     * existing saves unreadable.
     */
    public static final String KEY = "telretro_server_requests";

    // ── Timing constants (ticks, 20/sec) ─────────────────────────────────────
    private static final long MIN_INTERVAL_TICKS = 72000L * 2;
    /**
     * 72000 ticks is one hour at 20 ticks per second, so the gap before the next request is drawn
     * from 144000 to 288000 ticks.
     */
    private static final long MAX_INTERVAL_TICKS = 72000L * 4;
    /**
     * A request runs for two hours, the same as the shortest gap, so the scheduled next start is
     * never earlier than the current request's deadline.
     */
    private static final long REQUEST_DURATION_TICKS = 72000L * 2;
    /**
     * Minimum 30-minute pause after a request ends, applied through Math.max so it only ever
     * pushes the next start later.
     */
    private static final long POST_COMPLETE_COOLDOWN = 72000L / 2;
    /**
     * With a two-hour window, the warning fires once at 1.5 hours in, when now reaches
     * requestEndTick minus 36000.
     */
    private static final long WARNING_TICKS = 72000L / 2; // 30 min before expiry warning

    // ── Economy constants ─────────────────────────────────────────────────────
    private static final int MIN_PLAYERS_REQUIRED = 2;
    /**
     * Fractions returned by getSellBonus and getBuySpike; the chat lines state them as 25%.
     */
    private static final double SELL_PRICE_BOOST = 0.25;
    private static final double BUY_PRICE_SPIKE = 0.25;
    /**
     * Flat amount taken from each online player's balance on failure, never going below zero.
     */
    private static final long PENALTY_DEDUCTION = 500L;
    /**
     * A boost or spike lasts one hour (72000 ticks) from the moment the request ends.
     */
    private static final long EFFECT_DURATION_TICKS = 72000L * 1;

    // ── State ─────────────────────────────────────────────────────────────────
    private static final Random RANDOM = new Random();

    /**
     * True from fireNewRequest until onRequestComplete or onRequestFailed; tick and contribute
     * branch on it.
     */
    private boolean requestActive = false;
    /**
     * Registry id string of the wanted item; contribute compares it with the offered item's key,
     * and the boss bar and warning look it up for a display name.
     */
    private String requestItemId = "";
    /**
     * Target amount; always at least 1 once set by calcQuantity, which keeps the boss bar's
     * division safe while a request is active.
     */
    private int requestQuantity = 0;
    /**
     * Running total across all players, capped at requestQuantity by contribute.
     */
    private int contributed = 0;
    /**
     * Absolute tick at which an unfinished request fails.
     */
    private long requestEndTick = 0;
    /**
     * Absolute tick at which tick may open the next request; zero on a fresh save, so the first
     * check is due at once.
     */
    private long nextRequestTick = 0;
    /**
     * Makes the warning a one-shot per request; it is saved so a reload does not repeat it.
     */
    private boolean warningSent = false;

    // Key of the opener used, so success/failure lines can match it
    private String openingMessageKey = "";

    // Active price effect after success or failure
    private String activeEffect = ""; // "boost", "spike", or "" (none)
    /**
     * Tick at which tick clears activeEffect; only meaningful while activeEffect is non-empty.
     */
    private long effectEndTick = 0;

    // playerUUID to items contributed this window
    private final Map<UUID, Integer> contributions = new HashMap<>();

    /**
     * Live boss bar for the current request; it is not saved, so it is null after a reload until
     * tick or fireNewRequest spawns one.
     */
    private ServerBossEvent bossEvent = null;

    /**
     * Cached instance shared by the static tick and every get caller, so all of them read and
     * change the same state.
     */
    private static ServerRequestManager INSTANCE = null;

    /**
     * Loads the manager from the server's data storage on first use, or creates a new one if none
     * is stored under KEY. Later calls return the cached instance until invalidate clears it.
     */
    public static ServerRequestManager get(MinecraftServer server) {
        if (INSTANCE == null) {
            INSTANCE = server.m_129783_().m_8895_()
                    .m_164861_(ServerRequestManager::load, ServerRequestManager::new, KEY);
        }
        return INSTANCE;
    }

    /**
     * Drops the cache so the next get reads storage again; without this a new server in the same
     * process would reuse the old instance.
     */
    public static void invalidate() {
        INSTANCE = null;
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    public static void tick(MinecraftServer server) {
        // Called every server tick; works in absolute ticks so every deadline survives a restart
        // unchanged.
        ServerRequestManager mgr = get(server);
        // Current time in ticks, taken from the same level the data is stored on, so it matches
        // the saved tick values.
        long now = server.m_129783_().m_46467_();

        // Clear expired price effects
        if (!mgr.activeEffect.isEmpty() && now >= mgr.effectEndTick) {
            // An empty string means no effect, so both price accessors return 0.0 from here on.
            mgr.activeEffect = "";
            // Every change to saved fields is followed by this call so the new state is written
            // out.
            mgr.m_77762_();
        }

        if (mgr.requestActive) {
            // A request restored from disk has no boss bar yet
            if (mgr.bossEvent == null) {
                // Spawn then update so a restored bar shows the saved progress instead of the
                // 0/qty title that spawnBossBar builds.
                mgr.spawnBossBar(server);
                mgr.updateBossBar(server);
            }
            // 30-minute warning
            if (!mgr.warningSent && now >= mgr.requestEndTick - WARNING_TICKS) {
                mgr.warningSent = true;
                mgr.broadcastWarning(server);
                mgr.m_77762_();
            }
            // Expired without completion
            if (now >= mgr.requestEndTick) {
                // Clears requestActive, so the request branch does not run again until a new
                // request fires.
                mgr.onRequestFailed(server, now);
            }
        } else {
            // Try to fire a new request
            if (now >= mgr.nextRequestTick) {
                // Counts the players online now; this count sets the quantity, so a busier server
                // gets a larger target.
                int playerCount = server.m_6846_().m_11309_();
                // Needs at least two players; otherwise the start is pushed back without any
                // broadcast.
                if (playerCount >= MIN_PLAYERS_REQUIRED) {
                    mgr.fireNewRequest(server, now, playerCount);
                } else {
                    // Not enough players — just delay without spamming
                    mgr.nextRequestTick = now + 6000L; // check again in 5 min
                    mgr.m_77762_();
                }
            }
        }
    }

    // ── Contribution ──────────────────────────────────────────────────────────

    /**
     * Player contributes items. Returns amount accepted (may be less than given if overfilling).
     */
    public int contribute(MinecraftServer server, ServerPlayer player, Item item, int amount) {
        // Returns 0 to mean nothing was taken; the caller keeps any items not counted in the
        // return value.
        if (!requestActive)
            return 0;

        // Compared as a full namespaced id string, the same form that fireNewRequest stores from
        // the market item.
        String itemId = ForgeRegistries.ITEMS.getKey(item).toString();
        if (!itemId.equals(requestItemId))
            return 0;

        // Caps the amount at what is still needed; for example, with 64 wanted, 60 given and an
        // offer of 10, only 4 are accepted.
        int remaining = requestQuantity - contributed;
        int accepted = Math.min(amount, remaining);
        // Also rejects zero or negative amounts, so neither the totals nor the map change.
        if (accepted <= 0)
            return 0;

        contributed += accepted;
        // Repeat contributions from one player add up under their UUID; this map sets the payout
        // shares.
        contributions.merge(player.m_20148_(), accepted, Integer::sum);
        m_77762_();

        // Updated before the completion check because onRequestComplete removes the bar.
        updateBossBar(server);

        // Completion happens inside this call, so the same call that fills the last unit pays
        // everyone and starts the boost.
        if (contributed >= requestQuantity) {
            onRequestComplete(server, server.m_129783_().m_46467_());
        }

        return accepted;
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    private void fireNewRequest(MinecraftServer server, long now, int playerCount) {
        // Copied into a new list before use; an empty market means no request fires, and
        // nextRequestTick is left as it was, so the next tick tries again.
        List<MarketItem> items = new ArrayList<>(MarketRegistry.getActiveItems());
        if (items.isEmpty())
            return;

        // Weight tier-1 items (cheap commodities) much heavier than expensive gear
        List<MarketItem> weightedPool = new ArrayList<>();
        for (MarketItem item : items) {
            double price = item.getBasePrice();
            int weight = price >= 500 ? 3 : // tier 4 — rare
                    price >= 100 ? 10 : // tier 3
                            price >= 20 ? 25 : // tier 2
                                    50; // tier 1 — commodities dominate
            for (int i = 0; i < weight; i++)
                weightedPool.add(item);
        }
        // The pool is never empty here because every item adds at least three entries.
        MarketItem chosen = weightedPool.get(RANDOM.nextInt(weightedPool.size()));
        this.requestItemId = chosen.getItemId();
        // Uses the player count read in tick, so the target is fixed at start even if players join
        // or leave later.
        this.requestQuantity = calcQuantity(chosen.getBasePrice(), playerCount);
        this.contributed = 0;
        // The per-player shares are reset here as well as at the end, so a new request never
        // inherits old contributions.
        this.contributions.clear();
        this.requestEndTick = now + REQUEST_DURATION_TICKS;
        this.requestActive = true;
        this.warningSent = false;

        long range = MAX_INTERVAL_TICKS - MIN_INTERVAL_TICKS;
        // Scheduled from the start time, not the end, so the spacing holds whether the request
        // succeeds or fails; a fraction of 0.5 gives now plus 216000 ticks, three hours.
        this.nextRequestTick = now + MIN_INTERVAL_TICKS + (long) (RANDOM.nextDouble() * range);

        // The chosen opener's key is stored so the success or failure lines later match it.
        this.openingMessageKey = broadcastOpening(server, chosen.getDisplayName(), requestQuantity);

        // The bar is spawned after the fields are set because its title reads requestItemId and
        // requestQuantity.
        spawnBossBar(server);
        m_77762_();
    }

    /**
     * Picks a random base amount by price band, with cheaper items asking for more units, then
     * multiplies it by the player count. For example, a price of 5 with 3 players gives 32–64
     * units times 3, so 96 to 192.
     */
    private int calcQuantity(double basePrice, int playerCount) {
        int base;
        if (basePrice >= 500)
            base = 1 + RANDOM.nextInt(2); // 1–2 units (rare legendary items)
        else if (basePrice >= 200)
            base = 2 + RANDOM.nextInt(3); // 2–4 units
        else if (basePrice >= 50)
            base = 4 + RANDOM.nextInt(5); // 4–8 units
        else if (basePrice >= 10)
            base = 8 + RANDOM.nextInt(9); // 8–16 units
        else
            base = 32 + RANDOM.nextInt(33); // 32–64 units — commodity, feed the world
        // Math.max keeps the result at least 1 even if the player count were zero.
        return Math.max(1, base * playerCount);
    }

    /**
     * The bar is removed first, then the success lines are broadcast, then contributors are paid.
     * The shares are read before they are cleared below.
     */
    private void onRequestComplete(MinecraftServer server, long now) {
        removeBossBar(server);
        broadcastSuccess(server);
        payoutContributors(server);

        this.activeEffect = "boost";
        this.effectEndTick = now + EFFECT_DURATION_TICKS;
        this.requestActive = false;
        // Keeps the scheduled start unless it falls within 30 minutes. Fired at 0 with next at
        // 150000 and done at 10000, the start stays at 150000, since 10000 plus 36000 is only
        // 46000.
        this.nextRequestTick = Math.max(this.nextRequestTick, now + POST_COMPLETE_COOLDOWN);
        this.contributions.clear();
        m_77762_();
    }

    /**
     * Mirrors onRequestComplete, but penalises every online player whether or not they
     * contributed, then sets the buy-side spike.
     */
    private void onRequestFailed(MinecraftServer server, long now) {
        removeBossBar(server);
        broadcastFailure(server);
        penaliseAll(server);

        this.activeEffect = "spike";
        this.effectEndTick = now + EFFECT_DURATION_TICKS;
        this.requestActive = false;
        this.nextRequestTick = Math.max(this.nextRequestTick, now + POST_COMPLETE_COOLDOWN);
        this.contributions.clear();
        m_77762_();
    }

    // ── Payout / Penalty ──────────────────────────────────────────────────────

    private void payoutContributors(MinecraftServer server) {
        // Nothing is paid when there are no contributions; a completed request always has some,
        // because completion only happens through contribute.
        if (contributions.isEmpty())
            return;

        PlayerWealthData wealth = PlayerWealthData.get(server);
        int total = contributions.values().stream().mapToInt(Integer::intValue).sum();
        // Falls back to a price of 10 if the item is no longer in the market registry.
        double basePrice = MarketRegistry.getById(requestItemId)
                .map(MarketItem::getBasePrice)
                .orElse(10.0);
        // The pool is 1.5 times the full request value at base price. For 10 units at price 20 it
        // is round(10 * 20 * 1.5) = 300.
        long pool = Math.round(requestQuantity * basePrice * 1.5); // 150% of request value

        for (Map.Entry<UUID, Integer> e : contributions.entrySet()) {
            // Each share is rounded separately, so the payouts can add up to a unit more or less
            // than the pool. With 7 and 3 of 10 units, players get 210 and 90.
            long payout = Math.round(pool * ((double) e.getValue() / total));
            wealth.addBalance(e.getKey(), payout);
        }
        // The wealth data is marked once after the loop rather than once per player.
        wealth.m_77762_();
    }

    private void penaliseAll(MinecraftServer server) {
        PlayerWealthData wealth = PlayerWealthData.get(server);
        // Only players online at expiry lose money; offline balances are left alone.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Clamped at zero, so a balance of 300 becomes 0, not -200.
            wealth.setBalance(p.m_20148_(), Math.max(0L, wealth.getBalance(p.m_20148_()) - PENALTY_DEDUCTION));
        }
        wealth.m_77762_();
    }

    // ── BossBar ───────────────────────────────────────────────────────────────

    private void spawnBossBar(MinecraftServer server) {
        // Falls back to the raw id as the title when the registry has no item for it.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(requestItemId));
        String name = item != null ? item.m_41466_().getString() : requestItemId;
        String title = "§e[Server Request] §f" + name + " §7- §f0/" + requestQuantity;
        // A fresh bar is created for each request and shown to each player online now; later joins
        // are added through onPlayerJoin.
        bossEvent = new ServerBossEvent(Component.m_237113_(title), BossEvent.BossBarColor.YELLOW,
                BossEvent.BossBarOverlay.PROGRESS);
        bossEvent.m_142711_(0.0f);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            bossEvent.m_6543_(p);
        }
    }

    private void updateBossBar(MinecraftServer server) {
        if (bossEvent == null)
            return;
        // The fill fraction is capped at 1.0. The title is rebuilt from live values because the
        // bar keeps no copy of the counts.
        bossEvent.m_142711_(Math.min(1.0f, (float) contributed / requestQuantity));
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(requestItemId));
        String name = item != null ? item.m_41466_().getString() : requestItemId;
        String title = "§e[Server Request] §f" + name + " §7- §f" + contributed + "/" + requestQuantity;
        bossEvent.m_6456_(Component.m_237113_(title));
    }

    /**
     * Hides the bar from each online player and then drops the reference, so the join and update
     * methods ignore it afterwards.
     */
    private void removeBossBar(MinecraftServer server) {
        if (bossEvent == null)
            return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            bossEvent.m_6539_(p);
        }
        bossEvent = null;
    }

    /** Shows the active request's boss bar to a player who joins mid-request. */
    public void onPlayerJoin(ServerPlayer player) {
        // Checking requestActive as well keeps a bar from appearing to a joining player once the
        // request has ended.
        if (requestActive && bossEvent != null) {
            bossEvent.m_6543_(player);
        }
    }

    /**
     * Removes the bar from a leaving player; this does nothing if no bar exists.
     */
    public void onPlayerLeave(ServerPlayer player) {
        if (bossEvent != null) {
            bossEvent.m_6539_(player);
        }
    }

    // ── Price effect accessors ───────────────────────────────────────────────

    /** Positive bonus applied to sell prices (0.0 if no effect active). */
    public double getSellBonus() {
        // Returns a fraction such as 0.25, not a percentage. It only reflects "boost", so it drops
        // to 0.0 once tick clears the effect.
        return activeEffect.equals("boost") ? SELL_PRICE_BOOST : 0.0;
    }

    /** Positive spike applied to buy prices (0.0 if no effect active). */
    public double getBuySpike() {
        // Same as getSellBonus but only for "spike"; at most one of the two is ever non-zero.
        return activeEffect.equals("spike") ? BUY_PRICE_SPIKE : 0.0;
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    public boolean isRequestActive() {
        return requestActive;
    }

    public String getRequestItemId() {
        return requestItemId;
    }

    public int getRequestQty() {
        return requestQuantity;
    }

    public int getContributed() {
        return contributed;
    }

    // ── Opening messages ──────────────────────────────────────────────────────

    // 12 varied openers; {item} and {qty} substituted at runtime
    private static final String[][] OPENING_MESSAGES = {
            { "ledger", "§7The ledger is unbalanced. The market demands §f{item}§7. §f{qty} units§7. This is not a request." },
            { "scarcity", "§cScarcity is coming. §f{qty} {item}§c. Deliver it or everyone pays the price." },
            { "speaks", "§eThe Exchange has spoken. §f{item} §eflows or the market bleeds. You have 2 hours." },
            { "hungry", "§7The market is hungry. Bring §f{qty} {item} §7to the Contribution Block or we all suffer." },
            { "merchants", "§oThe merchants grow restless. They seek §f{qty} {item}§o. Satisfy them or face their wrath." },
            { "word", "§bWord from the north - §f{item} §bis needed. §f{qty} units§b. The Exchange will reward those who deliver." },
            { "treasury", "§5The treasury stirs. It hungers for §f{qty} {item}§5. Those who feed it will be remembered." },
            { "crazy", "§aCrazy idea - what if someone brought §f{qty} {item} §ato the Contribution Block. Wild concept." },
            { "again", "§7The server needs §f{item}§7. Yes, again. §f{qty} units§7. No, we don't know why either. Just bring it." },
            { "debt", "§6An old debt is owed. The market calls for §f{qty} {item}§6. Pay what is due." },
            { "big", "§aBIG opportunity. The market is buying §f{item} §aat a premium RIGHT NOW. §f{qty} units§a. Get in." },
            { "clock", "§eServer event LIVE. §f{qty} {item}§e. Clock is ticking. Let's go." },
    };

    // ── Success/failure messages ──────────────────────────────────────────────

    private static final Map<String, String[]> SUCCESS_MESSAGES = new HashMap<>();
    /**
     * Each value holds two lines, a headline and a follow-up, and the broadcast methods read
     * indexes 0 and 1.
     */
    private static final Map<String, String[]> FAILURE_MESSAGES = new HashMap<>();

    static {
        // key, { broadcast line, follow-up line }
        SUCCESS_MESSAGES.put("ledger", new String[] { "§a§lTHE LEDGER IS BALANCED.",
                "§aBalance restored. Contributors paid. Sell prices up 25% for an hour." });
        SUCCESS_MESSAGES.put("scarcity", new String[] { "§a§lCRISIS AVERTED.",
                "§aScarcity averted. Contributors rewarded. Sell boost active for 1 hour." });
        SUCCESS_MESSAGES.put("speaks", new String[] { "§e§lTHE EXCHANGE IS SATISFIED.",
                "§aThe Exchange is pleased. Contributors paid. Sell prices boosted." });
        SUCCESS_MESSAGES.put("hungry", new String[] { "§a§lFED.",
                "§aThe market is fed. Contributors paid. Sell prices up 25% for 1 hour." });
        SUCCESS_MESSAGES.put("merchants", new String[] { "§b§lTHE MERCHANTS ARE PLEASED.",
                "§aThe merchants raise their cups. Contributors rewarded. Sell boost is live." });
        SUCCESS_MESSAGES.put("word", new String[] { "§b§lDELIVERED.",
                "§aWord returns - the delivery was made. Contributors paid. Sell prices up for an hour." });
        SUCCESS_MESSAGES.put("treasury", new String[] { "§5§lTHE TREASURY IS SATISFIED.",
                "§aThe treasury is full. It remembers those who contributed. Sell boost active." });
        SUCCESS_MESSAGES.put("crazy", new String[] { "§a§lWOW. ACTUALLY DELIVERED.",
                "§aSomebody actually did it. Contributors paid. Sell prices boosted 25% for 1 hour." });
        SUCCESS_MESSAGES.put("again", new String[] { "§a§lFINE. GOOD JOB.",
                "§aOkay fine, it worked. Contributors rewarded. Sell boost live for an hour." });
        SUCCESS_MESSAGES.put("debt", new String[] { "§6§lDEBT CLEARED.",
                "§6The debt is cleared. Contributors rewarded. Sell prices up." });
        SUCCESS_MESSAGES.put("big", new String[] { "§a§lCALLED IT.",
                "§aBig plays pay off. Contributors cashed out. Sell prices boosted 25% for 1 hour." });
        SUCCESS_MESSAGES.put("clock", new String[] { "§e§lCOMPLETE.",
                "§aRequest fulfilled. Contributors paid. Sell prices up 25% for the next hour." });

        FAILURE_MESSAGES.put("ledger", new String[] { "§4§lTHE LEDGER BREAKS.",
                "§cThe ledger remains broken. No one answered. Prices spike. Balances docked." });
        FAILURE_MESSAGES.put("scarcity", new String[] { "§4§lSCARCITY WINS.",
                "§cScarcity won. Everyone pays now. Prices up 25%. $500 docked from all balances." });
        FAILURE_MESSAGES.put("speaks", new String[] { "§4§lNOBODY LISTENED.",
                "§cThe Exchange spoke. Nobody listened. Prices spike. Balances docked. Do better." });
        FAILURE_MESSAGES.put("hungry", new String[] { "§4§lSTARVED.",
                "§cThe market starved. Buy prices up 25% for 1 hour. $500 docked from all balances." });
        FAILURE_MESSAGES.put("merchants", new String[] { "§4§lTHE MERCHANTS ARE GONE.",
                "§cThe merchants left. Prices spike. Balances docked. This is on you." });
        FAILURE_MESSAGES.put("word", new String[] { "§4§lNEVER DELIVERED.",
                "§cThe delivery never came. Prices up. Balances docked." });
        FAILURE_MESSAGES.put("treasury", new String[] { "§4§lTHE TREASURY REMEMBERS.",
                "§cThe treasury was not fed. Buy prices spike 25% for 1 hour. $500 taken from all." });
        FAILURE_MESSAGES.put("crazy", new String[] { "§4§lNOBODY DID IT.",
                "§cNobody did it. Shocking. Prices spike 25%. Everyone loses $500." });
        FAILURE_MESSAGES.put("again", new String[] { "§4§lWOW.",
                "§cCouldn't even deliver it. Prices up. $500 gone from all balances." });
        FAILURE_MESSAGES.put("debt", new String[] { "§4§lDEBT UNPAID.",
                "§cThe debt went unpaid. Buy prices spike. Balances docked $500." });
        FAILURE_MESSAGES.put("big", new String[] { "§4§lMISSED.",
                "§cNobody took the opportunity. Prices spike 25%. $500 docked." });
        FAILURE_MESSAGES.put("clock", new String[] { "§4§lTIME'S UP.",
                "§cTime's up. Request unfulfilled. Prices spike 25% for 1 hour. $500 docked." });
    }

    // ── Broadcasting ──────────────────────────────────────────────────────────

    private String broadcastOpening(MinecraftServer server, String itemName, int qty) {
        // One opener is drawn uniformly at random; both placeholders are replaced in every place
        // they appear.
        int idx = RANDOM.nextInt(OPENING_MESSAGES.length);
        String key = OPENING_MESSAGES[idx][0];
        String msg = OPENING_MESSAGES[idx][1]
                .replace("{item}", itemName)
                .replace("{qty}", String.valueOf(qty));
        broadcast(server, msg);
        return key;
    }

    private void broadcastWarning(MinecraftServer server) {
        // The count shown is what is still missing, so a 64-unit request with 40 given warns about
        // 24.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(requestItemId));
        String name = item != null ? item.m_41466_().getString() : requestItemId;
        broadcast(server, "§e§l[30 MIN WARNING] §r§eStill need §f" + (requestQuantity - contributed)
                + " " + name + "§e. Don't let it expire.");
    }

    private void broadcastSuccess(MinecraftServer server) {
        // The default covers a key with no entry, such as an empty key read from a save without
        // this field.
        String[] msgs = SUCCESS_MESSAGES.getOrDefault(openingMessageKey,
                new String[] { "§a§lCOMPLETE.", "§aRequest fulfilled. Sell prices up 25% for 1 hour." });
        broadcast(server, msgs[0]);
        broadcast(server, msgs[1]);
    }

    private void broadcastFailure(MinecraftServer server) {
        String[] msgs = FAILURE_MESSAGES.getOrDefault(openingMessageKey,
                new String[] { "§4§lFAILED.", "§cRequest expired. Prices spike. $500 docked." });
        broadcast(server, msgs[0]);
        broadcast(server, msgs[1]);
    }

    private static void broadcast(MinecraftServer server, String msg) {
        // The prefix and the message each get their own style call, true for the prefix and false
        // for the message, so the prefix style does not carry into the message text.
        Component c = Component.m_237113_("[Exchange] ").m_130948_(Style.f_131099_.m_131136_(true))
                .m_7220_(Component.m_237113_(msg).m_130948_(Style.f_131099_.m_131136_(false)));
        // Sent to each online player; there is no log copy or per-player filter.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(c);
        }
    }

    // ── NBT ───────────────────────────────────────────────────────────────────

    public static ServerRequestManager load(CompoundTag tag) {
        // Reads the same keys the save method writes; if a key is missing, the read falls back to
        // its default, such as false, 0 or an empty string.
        ServerRequestManager m = new ServerRequestManager();
        m.requestActive = tag.m_128471_("requestActive");
        m.requestItemId = tag.m_128461_("requestItemId");
        m.requestQuantity = tag.m_128451_("requestQuantity");
        m.contributed = tag.m_128451_("contributed");
        m.requestEndTick = tag.m_128454_("requestEndTick");
        m.nextRequestTick = tag.m_128454_("nextRequestTick");
        m.warningSent = tag.m_128471_("warningSent");
        m.openingMessageKey = tag.m_128461_("openingMessageKey");
        m.activeEffect = tag.m_128461_("activeEffect");
        m.effectEndTick = tag.m_128454_("effectEndTick");

        // Each key is a UUID string; UUID.fromString throws if a key is not a valid UUID.
        CompoundTag ct = tag.m_128469_("contributions");
        for (String k : ct.m_128431_()) {
            m.contributions.put(UUID.fromString(k), ct.m_128451_(k));
        }
        return m;
    }

    /**
     * Writes every field except the boss bar; a new field must be added here and in load under the
     * same key, or it resets on restart.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("requestActive", requestActive);
        tag.m_128359_("requestItemId", requestItemId);
        tag.m_128405_("requestQuantity", requestQuantity);
        tag.m_128405_("contributed", contributed);
        tag.m_128356_("requestEndTick", requestEndTick);
        tag.m_128356_("nextRequestTick", nextRequestTick);
        tag.m_128379_("warningSent", warningSent);
        tag.m_128359_("openingMessageKey", openingMessageKey);
        tag.m_128359_("activeEffect", activeEffect);
        tag.m_128356_("effectEndTick", effectEndTick);

        CompoundTag ct = new CompoundTag();
        // UUIDs are stored as string keys so load can turn them back with UUID.fromString.
        contributions.forEach((uuid, count) -> ct.m_128405_(uuid.toString(), count));
        tag.m_128365_("contributions", ct);
        return tag;
    }
}
