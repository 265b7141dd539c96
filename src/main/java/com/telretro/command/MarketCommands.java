package com.telretro.command;

import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;
import com.telretro.data.PlayerWealthData;
import com.telretro.data.Transaction;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class MarketCommands {

    /**
     * Suggests item-id suffixes, so "minecraft:stone" is offered as "stone". An empty remaining
     * text matches every active item, because every string contains "".
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_SUGGESTIONS = (ctx, builder) -> {
        String remaining = builder.getRemaining().toLowerCase();
        for (MarketItem item : MarketRegistry.getActiveItems()) {
            // Only the part after the first colon is used. /tradelist and /marketprice both accept
            // this suffix form.
            String suffix = item.getItemId().contains(":") ? item.getItemId().split(":")[1] : item.getItemId();
            if (suffix.contains(remaining) || item.getDisplayName().toLowerCase().contains(remaining)) {
                builder.suggest(suffix);
            }
        }
        return builder.buildFuture();
    };

    /**
     * Commands gated by the level-2 check are the admin ones. The rest are open to any source, and
     * the player-only ones reject non-players inside their handlers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // /bal
        dispatcher.register(Commands.m_82127_("bal")
                .executes(ctx -> balance(ctx.getSource())));

        // /balance
        dispatcher.register(Commands.m_82127_("balance")
                .executes(ctx -> balance(ctx.getSource())));

        // /pay <player> <amount>
        dispatcher.register(Commands.m_82127_("pay")
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> pay(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        LongArgumentType.getLong(ctx, "amount"))))));

        // /balanceof <player>
        dispatcher.register(Commands.m_82127_("balanceof")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .executes(ctx -> balanceOf(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player")))));

        // /setbal <player> <amount>
        dispatcher.register(Commands.m_82127_("setbal")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(0))
                                .executes(ctx -> setBal(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        LongArgumentType.getLong(ctx, "amount"))))));

        // /marketevent <eventname|random|clear>
        dispatcher.register(Commands.m_82127_("marketevent")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("event", StringArgumentType.word())
                        .executes(ctx -> marketEvent(ctx.getSource(),
                                StringArgumentType.getString(ctx, "event"))))
                .executes(ctx -> marketEventList(ctx.getSource())));

        // /marketdrift
        dispatcher.register(Commands.m_82127_("marketdrift")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> marketDrift(ctx.getSource())));

        // /marketprices [category]
        dispatcher.register(Commands.m_82127_("marketprices")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("category", StringArgumentType.word())
                        .executes(ctx -> marketPrices(ctx.getSource(),
                                StringArgumentType.getString(ctx, "category"))))
                .executes(ctx -> marketPrices(ctx.getSource(), "ALL")));

        // /markettoggle <feature> on|off
        // /markettoggle — show all
        dispatcher.register(Commands.m_82127_("markettoggle")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("feature", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // These names must match the keys in TOGGLE_LABELS. marketToggle
                            // rejects any feature name that is not a key there.
                            for (String f : new String[]{"systembuy","events","listingcreation","marketaccess","loanlockout","morningreport","expirynotify","tradepostbroadcast","pricewarning"})
                                builder.suggest(f);
                            return builder.buildFuture();
                        })
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> marketToggle(ctx.getSource(), StringArgumentType.getString(ctx, "feature"), true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> marketToggle(ctx.getSource(), StringArgumentType.getString(ctx, "feature"), false))))
                .executes(ctx -> marketToggleList(ctx.getSource())));

        // /marketprice <item> — price breakdown for an item
        dispatcher.register(Commands.m_82127_("marketprice")
                .then(Commands.m_82129_("item", StringArgumentType.word())
                        .suggests(ITEM_SUGGESTIONS)
                        .executes(ctx -> marketPrice(ctx.getSource(), StringArgumentType.getString(ctx, "item")))));

        // /supplyset <item> <value>
        dispatcher.register(Commands.m_82127_("supplyset")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("item", StringArgumentType.word())
                        .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(0.05, 4.0))
                                .executes(ctx -> {
                                    String itemArg = StringArgumentType.getString(ctx, "item");
                                    // A bare name gets the "minecraft:" namespace, so "stone"
                                    // becomes "minecraft:stone". Items from other namespaces must
                                    // be given in full. The argument type already limits the value
                                    // to 0.05 through 4.0.
                                    String itemId = itemArg.contains(":") ? itemArg : "minecraft:" + itemArg;
                                    double amount = DoubleArgumentType.getDouble(ctx, "amount");
                                    MarketPriceData data = MarketPriceData.get(ctx.getSource().m_81377_());
                                    data.setSupply(itemId, amount);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "§aSet supply of §f" + itemId + " §ato §f" + String.format("%.2f", amount)), true);
                                    return 1;
                                }))));

        // /supplyget <item>
        dispatcher.register(Commands.m_82127_("supplyget")
                .then(Commands.m_82129_("item", StringArgumentType.word())
                        .executes(ctx -> {
                            String itemArg = StringArgumentType.getString(ctx, "item");
                            // Resolved the same way as /supplyset, so both commands read and write
                            // the same supply key.
                            String itemId = itemArg.contains(":") ? itemArg : "minecraft:" + itemArg;
                            MarketPriceData data = MarketPriceData.get(ctx.getSource().m_81377_());
                            double supply = data.getSupply(itemId);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§eSupply for §f" + itemId + "§e: §f" + String.format("%.3f", supply)), false);
                            return 1;
                        })));

        // /tradelist <item> <qty> <price> — list from inventory
        dispatcher.register(Commands.m_82127_("tradelist")
                .then(Commands.m_82129_("item", StringArgumentType.word())
                        .suggests(ITEM_SUGGESTIONS)
                        .then(Commands.m_82129_("qty", IntegerArgumentType.integer(1, 64))
                                .then(Commands.m_82129_("price", LongArgumentType.longArg(1))
                                        .executes(ctx -> tradelist(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "item"),
                                                IntegerArgumentType.getInteger(ctx, "qty"),
                                                LongArgumentType.getLong(ctx, "price")))))));

        // /tradeclear — admin: clear all listings, return items to pending
        dispatcher.register(Commands.m_82127_("tradeclear")
                .requires(src -> src.m_6761_(2))
                .executes(ctx -> tradeClear(ctx.getSource())));
        // /tradelistings — show all active listings
        dispatcher.register(Commands.m_82127_("tradelistings")
                .executes(ctx -> tradeListings(ctx.getSource())));

        // /loanstatus, /loanstatusof <player>
        dispatcher.register(Commands.m_82127_("loanstatus")
                .executes(ctx -> loanStatus(ctx.getSource())));
        // The player lookup only finds online players, like every other by-name command in this
        // class.
        dispatcher.register(Commands.m_82127_("loanstatusof")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .executes(ctx -> loanStatusOf(ctx.getSource(),
                                StringArgumentType.getString(ctx, "player")))));
        // /seasonreset — admin: end season, snapshot leaderboard, reset economy
        dispatcher.register(Commands.m_82127_("seasonreset")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("confirm")
                        .executes(ctx -> seasonReset(ctx.getSource()))));
        // /loanrepay <amount>
        dispatcher.register(Commands.m_82127_("loanrepay")
                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> loanRepay(ctx.getSource(), LongArgumentType.getLong(ctx, "amount")))));

        // /loandebt [player] — show decayed debt and cooldown status
        dispatcher.register(Commands.m_82127_("loandebt")
                .executes(ctx -> loanDebt(ctx.getSource(), null))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> loanDebt(ctx.getSource(), StringArgumentType.getString(ctx, "player"))))
                .then(Commands.m_82127_("clear")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> loanDebtClear(ctx.getSource(), StringArgumentType.getString(ctx, "player"))))));

        // /loancooldown — show own cooldown remaining
        dispatcher.register(Commands.m_82127_("loancooldown")
                .executes(ctx -> loanCooldown(ctx.getSource(), null))
                .then(Commands.m_82127_("clear")
                        .requires(src -> src.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> loanCooldownClear(ctx.getSource(), StringArgumentType.getString(ctx, "player"))))));

        // /loanforce approve|deny <player> — force-resolve pending loans
        dispatcher.register(Commands.m_82127_("loanforce")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("approve")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> loanForce(ctx.getSource(), StringArgumentType.getString(ctx, "player"), true))))
                .then(Commands.m_82127_("deny")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> loanForce(ctx.getSource(), StringArgumentType.getString(ctx, "player"), false)))));

        // /loanrisk <player> <amount> — show risk score breakdown
        dispatcher.register(Commands.m_82127_("loanrisk")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                                .executes(ctx -> loanRisk(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player"),
                                        LongArgumentType.getLong(ctx, "amount"))))));
    }

    // ── /loanrisk ──────────────────────────────────────────────
    private static int loanRisk(CommandSourceStack src, String targetName, long amount) {
        // Only online players can be assessed. Offline borrowers get the error and nothing is
        // computed.
        ServerPlayer target = src.m_81377_().m_6846_().m_11255_(targetName);
        if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
        LoanData data = LoanData.get(src.m_81377_());
        // The debt decay and the cooldown are both measured against this tick.
        long currentTick = src.m_81377_().m_129783_().m_46467_();
        PlayerWealthData wealth = PlayerWealthData.get(src.m_81377_());
        long balance = wealth.getBalance(target.m_20148_());
        double econRate = LoanData.currentEconomyRate(src.m_81377_());
        double debtRisk = data.getDecayedDebt(target.m_20148_(), currentTick);
        int activeLoans = data.getActiveByPlayer(target.m_20148_()).size();
        boolean inCooldown = data.isInCooldown(target.m_20148_(), currentTick);

        // The two scores differ only in the collateral flag, so the admin sees both outcomes for
        // the same request.
        double riskNoColl = LoanData.calcRiskScore(amount, balance, activeLoans, false, econRate, debtRisk);
        double riskWithColl = LoanData.calcRiskScore(amount, balance, activeLoans, true, econRate, debtRisk);
        // Display-only copy of the loan-to-value term, capped at 1. A $2000 request on a $1000
        // balance gives 2000/1000/4 = 0.500. A zero or negative balance counts as the full 1.000.
        String ltvStr = String.format("%.3f", Math.min(1.0, balance > 0 ? (double) amount / balance / 4.0 : 1.0));
        // Each active loan adds 0.20, so 2 loans show 0.400.
        String cntStr = String.format("%.3f", activeLoans * 0.20);
        String debtStr = String.format("%.3f", debtRisk);
        // The economy term is zero when the rate is at or below BASE_RATE. A rate 50% above base
        // shows 0.5 × 0.10 = 0.050.
        String econStr = String.format("%.3f", Math.max(0.0, (econRate - LoanData.BASE_RATE) / LoanData.BASE_RATE) * 0.10);
        src.m_288197_(() -> Component.m_237113_("§6[Loan Risk] §f" + targetName + " §7applying for §f$" + amount), false);
        src.m_288197_(() -> Component.m_237113_("  §7LTV risk: §e" + ltvStr + " §7| loan count: §e" + cntStr + " §7| debt: §e" + debtStr + " §7| econ: §e" + econStr), false);
        // Red marks a score above 0.75, the deny threshold printed at the end of the line.
        src.m_288197_(() -> Component.m_237113_("  §7No collateral: §" + (riskNoColl > 0.75 ? "c" : "a") + String.format("%.3f", riskNoColl) + " §7| With collateral: §" + (riskWithColl > 0.75 ? "c" : "a") + String.format("%.3f", riskWithColl) + " §7(deny > §f0.75§7)"), false);
        // Variable-rate availability is judged from the no-collateral score only.
        src.m_288197_(() -> Component.m_237113_("  §7Cooldown: " + (inCooldown ? "§cYES" : "§aNO") + " §7| Variable available: " + (LoanData.canOfferVariable(riskNoColl) ? "§aYES" : "§cNO")), false);
        return 1;
    }

    // ── /seasonreset ───────────────────────────────────────────
    private static int seasonReset(CommandSourceStack src) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        PlayerWealthData wealth = PlayerWealthData.get(server);
        // snapshot leaderboard
        java.util.ArrayList<java.util.Map.Entry<UUID,Long>> standings = new java.util.ArrayList<>();
        // The list joins everyone with a recorded balance and everyone online. Online players
        // without a record are then still ranked and reset. Insertion order plus a stable sort
        // keeps ties in that order.
        java.util.Set<UUID> everyone = new java.util.LinkedHashSet<>(wealth.getAllBalances().keySet());
        for (ServerPlayer p : server.m_6846_().m_11314_()) everyone.add(p.m_20148_());
        for (UUID id : everyone) {
            standings.add(java.util.Map.entry(id, wealth.getBalance(id)));
        }
        // Sorted richest first. The top five below are read from the front of this list.
        standings.sort((a,b) -> Long.compare(b.getValue(), a.getValue()));
        // broadcast top 5
        for (ServerPlayer p : server.m_6846_().m_11314_())
            p.m_213846_(Component.m_237113_("§6§l[Season Reset] Season is ending! Final standings:"));
        for (int i = 0; i < Math.min(standings.size(), 5); i++) {
            // Online players are shown by name and offline players by UUID.
            String line = "§e#" + (i+1) + " §f" + (server.m_6846_().m_11259_(standings.get(i).getKey()) != null ? server.m_6846_().m_11259_(standings.get(i).getKey()).m_7755_().getString() : standings.get(i).getKey().toString()) + " §7— §a$" + standings.get(i).getValue();
            for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(Component.m_237113_(line));
        }
        // return listings to pending
        PlayerListingData listingData = PlayerListingData.get(server);
        // Stacks are queued to the sellers before the listings are removed, so no listed item is
        // lost.
        for (PlayerListing listing : listingData.getAll())
            wealth.addPendingItem(listing.getSellerUUID(), listing.getItemStack());
        // Iterates a copy, so removing listings does not change the collection being walked.
        for (PlayerListing listing : java.util.List.copyOf(listingData.getAll()))
            listingData.forceRemoveListing(listing.getListingId());
        // Clients are synced once, after all listings are gone.
        PlayerListingData.syncToAll(server, listingData);
        // return collateral
        LoanData loanData = LoanData.get(server);
        // Only loans that are neither REPAID nor DENIED still hold collateral to give back.
        for (com.telretro.data.LoanApplication loan : loanData.getAll()) {
            if (loan.getStatus() != com.telretro.data.LoanApplication.Status.REPAID
                    && loan.getStatus() != com.telretro.data.LoanApplication.Status.DENIED) {
                for (ItemStack stack : loan.getCollateral())
                    wealth.addPendingCollateral(loan.getBorrowerUUID(), stack);
                // The collateral is cleared after it is queued, so a later pass cannot return the
                // same stacks again.
                loan.getCollateral().clear();
            }
        }
        loanData.m_77762_();
        // reset prices
        MarketPriceData.get(server).resetForNewSeason();
        // reset balances
        for (UUID id : everyone)
            wealth.setBalance(id, PlayerWealthData.STARTING_BALANCE);
        src.m_288197_(() -> Component.m_237113_("§a[Season Reset] Done. Balances, listings, and prices reset."), true);
        return 1;
    }

    // ── /loanstatus / /loanstatusof ────────────────────────────
    private static int loanStatus(CommandSourceStack src) {
        try {
            // Getting the player throws when the source is not a player. The catch turns that into
            // the error message.
            ServerPlayer player = src.m_81375_();
            return printLoanStatus(src, player.m_20148_(), player.m_7755_().getString());
        } catch (Exception e) { src.m_81352_(Component.m_237113_("Must be a player.")); return 0; }
    }

    private static int loanStatusOf(CommandSourceStack src, String targetName) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        ServerPlayer target = server.m_6846_().m_11255_(targetName);
        if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
        return printLoanStatus(src, target.m_20148_(), targetName);
    }

    /**
     * Shared by /loanstatus and /loanstatusof. The name is used only for display.
     */
    private static int printLoanStatus(CommandSourceStack src, UUID uuid, String name) {
        LoanData data = LoanData.get(src.m_81377_());
        java.util.List<com.telretro.data.LoanApplication> loans = data.getActiveByPlayer(uuid);
        if (loans.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§7" + name + " has no active loans."), false);
            return 1;
        }
        src.m_288197_(() -> Component.m_237113_("§6" + name + "'s loans:"), false);
        for (com.telretro.data.LoanApplication loan : loans) {
            String status = switch (loan.getStatus()) {
                case PENDING  -> "§ePENDING";
                case ACTIVE   -> "§aACTIVE";
                case OVERDUE  -> "§cOVERDUE";
                default       -> "§7" + loan.getStatus().name();
            };
            // Integer division, so a due tick partway through a day reports that day's number.
            long dueDay = loan.getDueTick() / LoanData.TICKS_PER_DAY;
            src.m_288197_(() -> Component.m_237113_(
                "  " + status + " §7$" + loan.getPrincipal() + " | Owed: §c$" + loan.getOutstandingBalance() + " §7| Due: Day " + dueDay), false);
        }
        return 1;
    }

    // ── /loandebt [player] ─────────────────────────────────────
    private static int loanDebt(CommandSourceStack src, String targetName) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        ServerPlayer target;
        String displayName;
        // A null name means the caller's own debt. Only the admin branch passes a name.
        if (targetName == null) {
            try { target = src.m_81375_(); displayName = target.m_7755_().getString(); }
            catch (Exception e) { src.m_81352_(Component.m_237113_("Must be a player or specify a name.")); return 0; }
        } else {
            target = server.m_6846_().m_11255_(targetName);
            if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
            displayName = targetName;
        }
        LoanData data = LoanData.get(server);
        long currentTick = server.m_129783_().m_46467_();
        double debt = data.getDecayedDebt(target.m_20148_(), currentTick);
        long cooldownRemaining = data.cooldownTicksRemaining(target.m_20148_(), currentTick);
        // At 20 ticks per second, 1200 remaining ticks show as 60 s.
        long cooldownSecs = cooldownRemaining / 20;
        String debtLine = String.format("§6[Loan Debt] §f%s§7: debt=§e%.3f§7/%.2f cap | decays over 7 days", displayName, debt, LoanData.DEBT_CAP);
        String cooldownLine = cooldownRemaining > 0 ?
            "§7Repay cooldown: §c" + cooldownSecs + " s remaining" :
            "§7Repay cooldown: §aNone";
        src.m_288197_(() -> Component.m_237113_(debtLine), false);
        src.m_288197_(() -> Component.m_237113_(cooldownLine), false);
        return 1;
    }

    // ── /loandebt clear <player> ────────────────────────────────
    private static int loanDebtClear(CommandSourceStack src, String targetName) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        ServerPlayer target = server.m_6846_().m_11255_(targetName);
        if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
        LoanData.get(server).clearDebt(target.m_20148_());
        src.m_288197_(() -> Component.m_237113_("§a[Treasury] Cleared loan debt for §f" + targetName + "§a."), true);
        return 1;
    }

    // ── /loancooldown [player] ──────────────────────────────────
    private static int loanCooldown(CommandSourceStack src, String targetName) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        ServerPlayer target;
        String displayName;
        if (targetName == null) {
            try { target = src.m_81375_(); displayName = target.m_7755_().getString(); }
            catch (Exception e) { src.m_81352_(Component.m_237113_("Must be a player.")); return 0; }
        } else {
            target = server.m_6846_().m_11255_(targetName);
            if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
            displayName = targetName;
        }
        LoanData data = LoanData.get(server);
        long currentTick = server.m_129783_().m_46467_();
        long remaining = data.cooldownTicksRemaining(target.m_20148_(), currentTick);
        // Whole minutes, rounded down: 36000 ticks gives 30 min, and anything under 1200 ticks
        // shows 0 min while the tick count still shows.
        long mins = remaining / 20 / 60;
        String msg = remaining > 0 ?
            "§6[Loan Cooldown] §f" + displayName + "§7: §c" + mins + " min remaining (" + remaining + " ticks)" :
            "§6[Loan Cooldown] §f" + displayName + "§7: §aNone active";
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    // ── /loancooldown clear <player> ───────────────────────────
    private static int loanCooldownClear(CommandSourceStack src, String targetName) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        ServerPlayer target = server.m_6846_().m_11255_(targetName);
        if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
        LoanData.get(server).clearCooldown(target.m_20148_());
        src.m_288197_(() -> Component.m_237113_("§a[Treasury] Cleared loan cooldown for §f" + targetName + "§a."), true);
        return 1;
    }

    // ── /loanforce approve|deny <player> ──────────────────────
    private static int loanForce(CommandSourceStack src, String targetName, boolean approve) {
        net.minecraft.server.MinecraftServer server = src.m_81377_();
        ServerPlayer target = server.m_6846_().m_11255_(targetName);
        if (target == null) { src.m_81352_(Component.m_237113_("Player not online.")); return 0; }
        LoanData data = LoanData.get(server);
        if (approve) {
            data.forceApprovePending(server, target.m_20148_());
            src.m_288197_(() -> Component.m_237113_("§a[Treasury] Force-approved all pending loans for §f" + targetName + "§a."), true);
        } else {
            data.forceDenyPending(server, target.m_20148_());
            src.m_288197_(() -> Component.m_237113_("§a[Treasury] Force-denied all pending loans for §f" + targetName + "§a."), true);
        }
        LoanData.syncToPlayer(server, target);
        return 1;
    }

    // ── /tradelist ─────────────────────────────────────────────
    private static int tradelist(CommandSourceStack src, String itemArg, int qty, long price) {
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be a player.")); return 0; }

        // Resolve item: accept full id or just the suffix (tab-completes as suffix)
        String resolvedId = null;
        // An exact id is tried first. Only if it is not registered does the search by suffix or
        // display name run.
        String candidate = itemArg.contains(":") ? itemArg : "minecraft:" + itemArg;
        Optional<MarketItem> direct = MarketRegistry.getById(candidate);
        if (direct.isPresent()) { resolvedId = candidate; }
        else {
            // search by suffix or display name
            String lower = itemArg.toLowerCase();
            for (MarketItem item : MarketRegistry.getActiveItems()) {
                String suffix = item.getItemId().contains(":") ? item.getItemId().split(":")[1] : item.getItemId();
                // The first active item whose suffix equals the text, or whose display name
                // contains it, wins. A partial name can therefore pick whichever match comes first
                // in registry order.
                if (suffix.equalsIgnoreCase(lower) || item.getDisplayName().toLowerCase().contains(lower)) {
                    resolvedId = item.getItemId(); break;
                }
            }
        }
        if (resolvedId == null) { src.m_81352_(Component.m_237113_("§c[Trade Post] Unknown item '" + itemArg + "'. Use tab to see available items.")); return 0; }

        // Re-fetched so the display name is at hand for the messages below.
        Optional<MarketItem> opt = MarketRegistry.getById(resolvedId);
        if (opt.isEmpty()) { src.m_81352_(Component.m_237113_("§c[Trade Post] That item is not on the market.")); return 0; }

        PlayerListingData data = PlayerListingData.get(player.f_8924_);

        // Max 10 listings per player
        if (data.countByPlayer(player.m_20148_()) >= PlayerListingData.MAX_LISTINGS_PER_PLAYER) {
            src.m_81352_(Component.m_237113_("§c[Trade Post] You already have 10 active listings."));
            return 0;
        }

        // Fee: 3% of total value
        double totalValue = (double) price * qty;
        // Fee is rounded and at least 1. Price 100 × qty 10 = 1000 gives 30 at a 0.03 rate. Price
        // 1 × qty 1 rounds 0.03 to 0 and is raised to 1.
        long fee = Math.max(1, Math.round(totalValue * PlayerListingData.LISTING_FEE_RATE));
        PlayerWealthData wealth = PlayerWealthData.get(player.f_8924_);
        // The fee is only checked here and taken after the items are removed. Both checks must
        // pass before anything is deducted.
        if (wealth.getBalance(player.m_20148_()) < fee) {
            src.m_81352_(Component.m_237113_("§c[Trade Post] Listing fee is $" + fee + ". Insufficient funds."));
            return 0;
        }

        // Check inventory
        net.minecraft.world.item.Item mcItem = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new ResourceLocation(resolvedId));
        if (mcItem == null) { src.m_81352_(Component.m_237113_("§c[Trade Post] Item not found in registry.")); return 0; }
        // Counts matching items across every inventory slot, so a quantity spread over several
        // stacks still qualifies.
        int available = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() == mcItem) available += s.m_41613_();
        }
        if (available < qty) {
            src.m_81352_(Component.m_237113_("§c[Trade Post] You only have " + available + "x " + opt.get().getDisplayName() + " in your inventory."));
            return 0;
        }

        // Deduct items
        int toRemove = qty;
        // Takes from slots in order until qty is reached. The check above guarantees enough exist.
        for (int i = 0; i < player.m_150109_().m_6643_() && toRemove > 0; i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_41720_() == mcItem) {
                int take = Math.min(toRemove, s.m_41613_());
                s.m_41774_(take);
                toRemove -= take;
            }
        }

        // Deduct fee
        wealth.deductBalance(player.m_20148_(), fee);
        // The fee is recorded as a negative amount together with the balance after the deduction.
        wealth.addTransaction(player.m_20148_(), new Transaction(
            System.currentTimeMillis(), Transaction.Type.BUY,
            "Listing fee: " + qty + "x " + opt.get().getDisplayName(), -fee,
            wealth.getBalance(player.m_20148_())));

        // Create listing
        long currentTick = player.f_8924_.m_129783_().m_46467_();
        // Expiry is randomised, so the minutes reported to the player vary between listings.
        long expiryTick  = PlayerListingData.randomExpiryTick(currentTick);
        ItemStack listingStack = new ItemStack(mcItem, qty);
        PlayerListing listing = new PlayerListing(
            UUID.randomUUID(), player.m_20148_(), player.m_36316_().getName(),
            resolvedId, listingStack, price, currentTick, expiryTick);
        data.addListing(listing);

        // 20 ticks per second and 60 seconds per minute, so 72000 ticks shows as ~60 min.
        long minutesRemaining = (expiryTick - currentTick) / 20 / 60;
        src.m_288197_(() -> Component.m_237113_("§a[Trade Post] Listed " + qty + "x " + opt.get().getDisplayName()
            + " at $" + price + "/unit. Fee: $" + fee + ". Expires in ~" + minutesRemaining + " min."), false);
        // Every client is synced so the new listing appears for all players.
        PlayerListingData.syncToAll(player.f_8924_, data);
        return 1;
    }

    // ── /tradeclear ────────────────────────────────────────────
    private static int tradeClear(CommandSourceStack src) {
        PlayerListingData data = PlayerListingData.get(src.m_81377_());
        PlayerWealthData wealth = PlayerWealthData.get(src.m_81377_());
        int count = 0;
        // Each stack is queued to its seller before the listings are removed. The count is the
        // number of listings, not of items.
        for (PlayerListing l : data.getAll()) {
            wealth.addPendingItem(l.getSellerUUID(), l.getItemStack());
            count++;
        }
        // force-remove all
        java.util.List<PlayerListing> all = java.util.List.copyOf(data.getAll());
        // Removal runs over a copy so the collection is not changed while being walked.
        for (PlayerListing l : all) data.forceRemoveListing(l.getListingId());
        int cleared = count;
        src.m_288197_(() -> Component.m_237113_("§a[Trade Post] Cleared " + cleared + " listing(s). Items returned to sellers."), true);
        PlayerListingData.syncToAll(src.m_81377_(), data);
        return 1;
    }

    // ── /tradelistings ─────────────────────────────────────────
    private static int tradeListings(CommandSourceStack src) {
        PlayerListingData data = PlayerListingData.get(src.m_81377_());
        java.util.List<PlayerListing> all = data.getAll();
        if (all.isEmpty()) { src.m_288197_(() -> Component.m_237113_("§7[Trade Post] No active listings."), false); return 1; }
        src.m_288197_(() -> Component.m_237113_("§6[Trade Post] Active listings (" + all.size() + "):"), false);
        long now = src.m_81377_().m_129783_().m_46467_();
        for (PlayerListing l : all) {
            // Floored at 0 so a listing already past expiry shows 0m rather than a negative time.
            long minsLeft = Math.max(0, l.ticksRemaining(now) / 20 / 60);
            src.m_288197_(() -> Component.m_237113_("§7- §f" + l.getSellerName() + "§7: §f" + l.getQuantity() + "x "
                + l.getItemStack().m_41786_().getString() + " §7at §a$" + l.getPricePerUnit() + "/u §7— §e" + minsLeft + "m left"), false);
        }
        return 1;
    }

    // ── /loanrepay ─────────────────────────────────────────────
    private static int loanRepay(CommandSourceStack src, long amount) {
        try {
            ServerPlayer player = src.m_81375_();
            net.minecraft.server.MinecraftServer server = src.m_81377_();
            LoanData data = LoanData.get(server);
            // Only the first ACTIVE or OVERDUE loan is repaid. PENDING loans in the active list
            // are skipped.
            com.telretro.data.LoanApplication loan = data.getActiveByPlayer(player.m_20148_()).stream()
                    .filter(l -> l.getStatus() == com.telretro.data.LoanApplication.Status.ACTIVE
                              || l.getStatus() == com.telretro.data.LoanApplication.Status.OVERDUE)
                    .findFirst().orElse(null);
            if (loan == null) { src.m_81352_(Component.m_237113_("§c[Treasury] You have no active loans to repay.")); return 0; }
            long repaid = data.repay(server, player.m_20148_(), loan.getLoanId(), amount);
            // A repay of 0 is reported as insufficient funds.
            if (repaid == 0) { src.m_81352_(Component.m_237113_("§c[Treasury] Insufficient funds.")); }
            else {
                // Read after the repay so the message shows what is still owed.
                long outstanding = loan.getOutstandingBalance();
                src.m_288197_(() -> Component.m_237113_("§a[Treasury] Repaid $" + repaid + ". Outstanding: $" + outstanding), false);
                LoanData.syncToPlayer(server, player);
            }
        } catch (Exception e) { src.m_81352_(Component.m_237113_("Must be a player.")); }
        return 1;
    }

    // ── /marketdrift ───────────────────────────────────────────
    private static int marketDrift(CommandSourceStack src) {
        com.telretro.market.PriceManager.driftAll(src.m_81377_());
        src.m_288197_(() -> Component.m_237113_("§aDrift tick applied."), true);
        return 1;
    }

    // ── /markettoggle ──────────────────────────────────────────
    private static int marketToggle(CommandSourceStack src, String feature, boolean on) {
        // Lowercased so "SystemBuy" and "systembuy" select the same toggle.
        String key = feature.toLowerCase();
        java.util.Map<String, String> labels = TOGGLE_LABELS;
        if (!labels.containsKey(key)) { src.m_81352_(Component.m_237113_("Unknown feature: " + feature + ". Use /markettoggle to list all.")); return 0; }
        MarketPriceData data = MarketPriceData.get(src.m_81377_());
        data.setToggle(key, on);
        String label = labels.get(key);
        src.m_288197_(() -> Component.m_237113_((on ? "§a[ON] " : "§c[OFF] ") + label), true);
        return 1;
    }

    private static int marketToggleList(CommandSourceStack src) {
        MarketPriceData data = MarketPriceData.get(src.m_81377_());
        src.m_288197_(() -> Component.m_237113_("§6--- Feature Toggles ---"), false);
        // Insertion order fixes the listing order. Every key must also exist in TOGGLE_LABELS, or
        // its label prints as null.
        java.util.Map<String, Boolean> states = new java.util.LinkedHashMap<>();
        states.put("systembuy",            data.isSystemBuyEnabled());
        states.put("events",               data.isEventsEnabled());
        states.put("listingcreation",      data.isListingCreationEnabled());
        states.put("marketaccess",         data.isMarketAccessEnabled());
        states.put("loanlockout",          data.isLoanLockoutEnabled());
        states.put("morningreport",        data.isMorningReportEnabled());
        states.put("expirynotify",         data.isExpiryNotifyEnabled());
        states.put("tradepostbroadcast",   data.isTradePostBroadcastEnabled());
        states.put("pricewarning",         data.isPriceWarningEnabled());
        for (java.util.Map.Entry<String, Boolean> e : states.entrySet()) {
            String label = TOGGLE_LABELS.get(e.getKey());
            String status = e.getValue() ? "§a[ON] " : "§c[OFF]";
            src.m_288197_(() -> Component.m_237113_(status + " §f" + label + " §7(" + e.getKey() + ")"), false);
        }
        return 1;
    }

    /**
     * The keys are the toggle names stored through setToggle. Renaming one here without matching
     * the suggestion list and marketToggleList breaks that toggle.
     */
    private static final java.util.LinkedHashMap<String, String> TOGGLE_LABELS = new java.util.LinkedHashMap<>() {{
        put("systembuy",          "System auto-buy");
        put("events",             "Market events");
        put("listingcreation",    "Listing creation");
        put("marketaccess",       "Player market access");
        put("loanlockout",        "Loan lockout enforcement");
        put("morningreport",      "Morning report");
        put("expirynotify",       "Listing expiry notifications");
        put("pricewarning",       "Price warning on listing");
        put("tradepostbroadcast",  "Trade post buy broadcasts");
    }};

    // ── /marketprice ───────────────────────────────────────────
    private static int marketPrice(CommandSourceStack src, String itemArg) {
        // Matches the suffix after the colon, the full id, or the display name ignoring case. The
        // first active item that matches wins.
        Optional<MarketItem> opt = MarketRegistry.getActiveItems().stream()
            .filter(i -> i.getItemId().endsWith(":" + itemArg) || i.getItemId().equals(itemArg) || i.getDisplayName().equalsIgnoreCase(itemArg))
            .findFirst();
        if (opt.isEmpty()) { src.m_81352_(Component.m_237113_("Unknown item: " + itemArg)); return 0; }
        MarketItem item = opt.get();
        MarketPriceData prices = MarketPriceData.get(src.m_81377_());
        long liveBuy = com.telretro.market.PriceManager.getBuyPrice(src.m_81377_(), item);
        long liveSell = com.telretro.market.PriceManager.getSellPrice(src.m_81377_(), item);
        double wealthScale = com.telretro.market.PriceManager.getWealthScaleFactor(src.m_81377_());
        // The live buy price is the base for every row of the table below.
        long medianPrice = liveBuy; // use live buy price as the reference
        double supply = prices.getSupply(item.getItemId());
        double mult = prices.getMultiplier(item.getItemId());
        src.m_288197_(() -> Component.m_237113_("§6--- " + item.getDisplayName() + " ---"), false);
        src.m_288197_(() -> Component.m_237113_("§7Live buy: §a$" + liveBuy + " §7| Live sell: §c$" + liveSell), false);
        src.m_288197_(() -> Component.m_237113_("§7Market ref price: §e$" + medianPrice + " §7(live)"), false);
        src.m_288197_(() -> Component.m_237113_(String.format("§7Multiplier: §e%.3f §7| Supply: §e%.2f §7| Wealth scale: §e×%.2f", mult, supply, wealthScale)), false);

        // Show buy chance table for a range of listed prices
        PlayerListingData listingData = PlayerListingData.get(src.m_81377_());
        double demandMod = listingData.getItemDemandModifier(item.getItemId(), src.m_81377_().m_129783_().m_46467_());
        // Shown only beyond ±1%. A modifier of 0.15 prints "+15% demand boost", and -0.20 prints
        // "-20% demand penalty".
        String demandStr = demandMod > 0.01 ? String.format(" §a(+%.0f%% demand boost)", demandMod * 100) :
                           demandMod < -0.01 ? String.format(" §c(%.0f%% demand penalty)", demandMod * 100) : "";
        src.m_288197_(() -> Component.m_237113_("§7--- Buy chance by listing price ---" + demandStr), false);
        double[] ratios = {0.75, 0.90, 1.00, 1.10, 1.20, 1.30, 1.50, 1.75, 2.00};
        for (double ratio : ratios) {
            // A median of 200 at ×0.75 lists at 150. The floor of 1 keeps a zero median from
            // listing at $0.
            long listPrice = Math.max(1, Math.round(medianPrice * ratio));
            // At or below the median the raw chance is 1.0. Above it the chance falls as
            // (ratio-1)^1.5: ×1.50 gives 1 - 0.354 = 0.646, and ×2.00 gives 0.
            double raw = Math.max(0, 1.0 - Math.pow(Math.max(0, ratio - 1.0), 1.5));
            // The demand modifier is added before the 0.75 cap, so even cheap listings never show
            // above 75%.
            double chance = ratio > 2.0 ? 0.0 : Math.min(0.75, raw + demandMod);
            // A chance of zero or below, which demand penalties can cause, prints as "never".
            String bar = chance <= 0 ? "§cnever" : String.format("§a%.0f%%", chance * 100);
            String line = String.format("§7  $%d (x%.2f): %s", listPrice, ratio, bar);
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    // ── /marketprices ──────────────────────────────────────────
    private static int marketPrices(CommandSourceStack src, String categoryFilter) {
        MarketPriceData data = MarketPriceData.get(src.m_81377_());
        java.util.List<MarketItem> items = MarketRegistry.getActiveItems();
        // "ALL" in any case skips the filter. Other values are compared to category names ignoring
        // case.
        if (!categoryFilter.equalsIgnoreCase("ALL")) {
            items = items.stream()
                .filter(i -> i.getCategory().name().equalsIgnoreCase(categoryFilter))
                .toList();
        }
        if (items.isEmpty()) {
            src.m_81352_(Component.m_237113_("No items found for category: " + categoryFilter));
            return 0;
        }
        // Sort by drift % descending (most changed first)
        items = items.stream()
            .sorted(java.util.Comparator.comparingDouble((MarketItem i) ->
                Math.abs(data.getMultiplier(i.getItemId()) - 1.0)).reversed())
            .toList();

        src.m_288197_(() -> Component.m_237113_("§6--- Market Prices ---"), false);
        double wealthScale = com.telretro.market.PriceManager.getWealthScaleFactor(src.m_81377_());
        for (MarketItem item : items) {
            double mult = data.getMultiplier(item.getItemId());
            double snapshot = data.getSnapshotMultiplier(item.getItemId());
            // Change against the snapshot multiplier: mult 1.10 over snapshot 1.00 gives +10.0%. A
            // snapshot of 0 or below shows 0 instead of dividing by it.
            double pct = snapshot > 0 ? ((mult - snapshot) / snapshot) * 100.0 : 0.0;
            long buyPrice = com.telretro.market.PriceManager.getBuyPrice(src.m_81377_(), item);
            // The arrow needs a move of more than 0.01 in the multiplier. Smaller moves show a
            // dash.
            String trend = mult > snapshot + 0.01 ? "§a▲" : mult < snapshot - 0.01 ? "§c▼" : "§7–";
            String line = String.format("%s §f%-24s §7mult:§e%.3f §7snap%%:§e%+.1f%% §7buy:§a%d",
                trend, item.getDisplayName(), mult, pct, buyPrice);
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        src.m_288197_(() -> Component.m_237113_(String.format("§7Wealth scale: §e×%.3f", wealthScale)), false);
        return 1;
    }

    // ── /marketevent ───────────────────────────────────────────
    private static int marketEvent(CommandSourceStack src, String eventName) {
        if (eventName.equalsIgnoreCase("clear")) {
            com.telretro.market.MarketEventManager.clearEvent(src.m_81377_());
            src.m_288197_(() -> Component.m_237113_("§aActive market event cleared."), true);
            return 1;
        }
        // "list" is accepted as an alias. "random" is not handled here and reaches forceEvent like
        // any other name.
        if (eventName.equalsIgnoreCase("list")) {
            return marketEventList(src);
        }
        boolean fired = com.telretro.market.MarketEventManager.forceEvent(src.m_81377_(), eventName);
        if (!fired) {
            src.m_81352_(Component.m_237113_("§cUnknown event: \"" + eventName + "\". Use /marketevent list."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_("§aForced market event: §e" + eventName), true);
        return 1;
    }

    private static int marketEventList(CommandSourceStack src) {
        // "random" is printed first, ahead of the defined events.
        StringBuilder sb = new StringBuilder("§6Available events:\n§e random");
        for (com.telretro.market.MarketEventManager.EventDef ev
                : com.telretro.market.MarketEventManager.EVENTS) {
            sb.append("§7, §e").append(ev.name());
        }
        sb.append("\n§7Use: /marketevent <name|random|clear>");
        src.m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    private static int balance(CommandSourceStack src) {
        try {
            ServerPlayer player = src.m_81375_();
            long bal = PlayerWealthData.get(src.m_81377_()).getBalance(player.m_20148_());
            src.m_288197_(() -> Component.m_237113_("§6Your balance: §e" + bal + " EMD"), false);
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be a player."));
        }
        return 1;
    }

    private static int pay(CommandSourceStack src, String targetName, long amount) {
        try {
            ServerPlayer sender = src.m_81375_();

            // Names are compared ignoring case, so paying yourself under any capitalisation is
            // refused before the lookup.
            if (targetName.equalsIgnoreCase(sender.m_7755_().getString())) {
                src.m_81352_(Component.m_237113_("Cannot pay yourself."));
                return 0;
            }

            ServerPlayer target = src.m_81377_().m_6846_().m_11255_(targetName);
            if (target == null) {
                src.m_81352_(Component.m_237113_("Player '" + targetName + "' is not online."));
                return 0;
            }

            PlayerWealthData wealth = PlayerWealthData.get(src.m_81377_());
            // The sender is debited first. If that fails, nothing is credited and no transaction
            // is recorded.
            if (!wealth.deductBalance(sender.m_20148_(), amount)) {
                src.m_81352_(Component.m_237113_("Insufficient funds."));
                return 0;
            }

            wealth.addBalance(target.m_20148_(), amount);

            // Read after both balance changes so each transaction stores the balance that results
            // from it.
            long sb = wealth.getBalance(sender.m_20148_());
            long tb = wealth.getBalance(target.m_20148_());
            wealth.addTransaction(sender.m_20148_(), new Transaction(System.currentTimeMillis(),
                    Transaction.Type.TRANSFER_SENT, "Sent to " + targetName, -amount, sb));
            wealth.addTransaction(target.m_20148_(), new Transaction(System.currentTimeMillis(),
                    Transaction.Type.TRANSFER_RECEIVED, "From " + sender.m_7755_().getString(), amount, tb));

            src.m_288197_(() -> Component.m_237113_("§aSent " + amount + " EMD to " + targetName + "."), false);
            // The recipient is told directly, since the success message above goes only to the
            // sender.
            target.m_213846_(Component.m_237113_("§a" + sender.m_7755_().getString()
                    + " sent you " + amount + " EMD."));
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("Must be a player."));
        }
        return 1;
    }

    /**
     * Only finds online players. Offline balances cannot be read through this command.
     */
    private static int balanceOf(CommandSourceStack src, String targetName) {
        ServerPlayer target = src.m_81377_().m_6846_().m_11255_(targetName);
        if (target == null) {
            src.m_81352_(Component.m_237113_("Player '" + targetName + "' is not online."));
            return 0;
        }
        long bal = PlayerWealthData.get(src.m_81377_()).getBalance(target.m_20148_());
        src.m_288197_(() -> Component.m_237113_("§6" + targetName + "'s balance: §e" + bal + " EMD"), false);
        return 1;
    }

    private static int setBal(CommandSourceStack src, String targetName, long amount) {
        ServerPlayer target = src.m_81377_().m_6846_().m_11255_(targetName);
        if (target == null) {
            src.m_81352_(Component.m_237113_("Player '" + targetName + "' is not online."));
            return 0;
        }
        // The argument type already rules out negative amounts. The value replaces the balance
        // outright, with no transaction recorded.
        PlayerWealthData.get(src.m_81377_()).setBalance(target.m_20148_(), amount);
        src.m_288197_(() -> Component.m_237113_("§6Set " + targetName + "'s balance to §e" + amount + " EMD"), true);
        target.m_213846_(Component.m_237113_("§6Your balance has been set to " + amount + " EMD."));
        return 1;
    }
}
