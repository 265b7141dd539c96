/*
 * Keeps per-player money balances, a capped transaction history and two queues of item stacks
 * (pending items and pending collateral), all keyed by player UUID and stored in an NBT compound
 * tag. load rebuilds the four maps from the same section names that m_7176_ writes, and get
 * reaches the instance through the data storage of the server's m_129783_ level under KEY. After
 * loading, every method that changes a map calls m_77762_. Players with no stored balance read as
 * STARTING_BALANCE until their balance is first written.
 */
package com.telretro.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

public class PlayerWealthData extends SavedData {

    /**
     * Only used in get, where it is handed to m_164861_ alongside load and the constructor.
     */
    public static final String KEY = "telretro_player_wealth";
    /**
     * Returned by getBalance for any UUID without a stored entry; nothing is written until the
     * first setBalance, so such players are missing from getAllBalances and getTotalMoneySupply.
     */
    public static final long STARTING_BALANCE = 500;
    /**
     * Per-player history cap; addTransaction drops the oldest entry once a list exceeds it.
     */
    private static final int MAX_TRANSACTIONS = 50;
    /**
     * Caps only pendingItems; addPendingCollateral has no limit.
     */
    public static final int MAX_PENDING_ITEMS = 50;

    private final Map<UUID, Long> balances = new HashMap<>();
    private final Map<UUID, List<Transaction>> transactions = new HashMap<>();
    private final Map<UUID, List<ItemStack>> pendingItems = new HashMap<>();
    private final Map<UUID, List<ItemStack>> pendingCollateral = new HashMap<>();

    // Static factory for SavedData
    public static PlayerWealthData load(net.minecraft.nbt.CompoundTag tag) {
        // UUID.fromString throws IllegalArgumentException if any section key is not a valid UUID
        // string, which aborts the whole load.
        PlayerWealthData data = new PlayerWealthData();

        net.minecraft.nbt.CompoundTag bals = tag.m_128469_("balances");
        for (String key : bals.m_128431_()) {
            data.balances.put(UUID.fromString(key), bals.m_128454_(key));
        }

        net.minecraft.nbt.CompoundTag txMap = tag.m_128469_("transactions");
        for (String key : txMap.m_128431_()) {
            UUID uuid = UUID.fromString(key);
            net.minecraft.nbt.ListTag list = txMap.m_128437_(key, 10); // 10 = CompoundTag
            List<Transaction> txList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // Entries are appended in stored order, so the oldest transaction stays at index 0
                // as addTransaction expects.
                txList.add(Transaction.load(list.m_128728_(i)));
            }
            data.transactions.put(uuid, txList);
        }

        net.minecraft.nbt.CompoundTag pendMap = tag.m_128469_("pending");
        for (String key : pendMap.m_128431_()) {
            UUID uuid = UUID.fromString(key);
            net.minecraft.nbt.ListTag list = pendMap.m_128437_(key, 10);
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                items.add(ItemStack.m_41712_(list.m_128728_(i)));
            }
            data.pendingItems.put(uuid, items);
        }

        net.minecraft.nbt.CompoundTag collMap = tag.m_128469_("pendingCollateral");
        for (String key : collMap.m_128431_()) {
            UUID uuid = UUID.fromString(key);
            net.minecraft.nbt.ListTag list = collMap.m_128437_(key, 10);
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                items.add(ItemStack.m_41712_(list.m_128728_(i)));
            }
            data.pendingCollateral.put(uuid, items);
        }

        return data;
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        // Balances
        net.minecraft.nbt.CompoundTag bals = new net.minecraft.nbt.CompoundTag();
        // Every stored balance is written, zeros included, so a player clamped to 0 reloads as 0
        // rather than STARTING_BALANCE.
        balances.forEach((uuid, bal) -> bals.m_128356_(uuid.toString(), bal));
        tag.m_128365_("balances", bals);

        // Transactions
        net.minecraft.nbt.CompoundTag txMap = new net.minecraft.nbt.CompoundTag();
        transactions.forEach((uuid, txList) -> {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            txList.forEach(tx -> list.add(tx.save()));
            txMap.m_128365_(uuid.toString(), list);
        });
        tag.m_128365_("transactions", txMap);

        // Pending items
        net.minecraft.nbt.CompoundTag pendMap = new net.minecraft.nbt.CompoundTag();
        pendingItems.forEach((uuid, items) -> {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            items.forEach(stack -> list.add(stack.m_41739_(new net.minecraft.nbt.CompoundTag())));
            pendMap.m_128365_(uuid.toString(), list);
        });
        tag.m_128365_("pending", pendMap);

        // Pending collateral
        net.minecraft.nbt.CompoundTag collMap = new net.minecraft.nbt.CompoundTag();
        pendingCollateral.forEach((uuid, items) -> {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            items.forEach(stack -> list.add(stack.m_41739_(new net.minecraft.nbt.CompoundTag())));
            collMap.m_128365_(uuid.toString(), list);
        });
        tag.m_128365_("pendingCollateral", collMap);

        return tag;
    }

    public static PlayerWealthData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PlayerWealthData::load, PlayerWealthData::new, KEY);
    }

    // --- Balance operations ---

    public long getBalance(UUID uuid) {
        // getOrDefault does not insert, so reading a new player's balance leaves the map and the
        // saved data unchanged.
        return balances.getOrDefault(uuid, STARTING_BALANCE);
    }

    public void setBalance(UUID uuid, long amount) {
        // Negative results are clamped to zero: setBalance(id, -30) stores 0.
        balances.put(uuid, Math.max(0, amount));
        m_77762_();
    }

    public boolean deductBalance(UUID uuid, long amount) {
        long current = getBalance(uuid);
        // Example: with a balance of 500, deducting 600 returns false and changes nothing, while
        // deducting 200 stores 300 and returns true.
        if (current < amount) return false;
        setBalance(uuid, current - amount);
        return true;
    }

    public void addBalance(UUID uuid, long amount) {
        // Goes through setBalance, so a debit larger than the balance floors at 0: 500 plus -700
        // stores 0.
        setBalance(uuid, getBalance(uuid) + amount);
    }

    public Map<UUID, Long> getAllBalances() {
        // A read-only view over the live map, so later balance changes show through; players still
        // at the implicit STARTING_BALANCE are absent.
        return Collections.unmodifiableMap(balances);
    }

    // --- Transaction history ---

    public List<Transaction> getTransactions(UUID uuid) {
        // Oldest first; unknown players get an empty list.
        return Collections.unmodifiableList(transactions.getOrDefault(uuid, Collections.emptyList()));
    }

    public void addTransaction(UUID uuid, Transaction tx) {
        List<Transaction> list = transactions.computeIfAbsent(uuid, k -> new ArrayList<>());
        list.add(tx);
        if (list.size() > MAX_TRANSACTIONS) {
            // Removing index 0 keeps the newest entries: adding a 51st entry drops the first, so
            // the list never exceeds MAX_TRANSACTIONS after this call.
            list.remove(0);
        }
        m_77762_();
    }

    // --- Pending items ---

    public List<ItemStack> getPendingItems(UUID uuid) {
        return Collections.unmodifiableList(
                pendingItems.getOrDefault(uuid, Collections.emptyList()));
    }

    public boolean addPendingItem(UUID uuid, ItemStack stack) {
        // A stack for which m_41619_ is true is reported as accepted without being queued.
        if (stack.m_41619_()) return true;
        List<ItemStack> list = pendingItems.computeIfAbsent(uuid, k -> new ArrayList<>());
        // The cap is checked before adding, so a list holds at most MAX_PENDING_ITEMS and a false
        // return leaves the stack with the caller.
        if (list.size() >= MAX_PENDING_ITEMS) return false;
        // The m_41777_ result is stored, not the caller's stack.
        list.add(stack.m_41777_());
        m_77762_();
        return true;
    }

    public ItemStack removePendingItem(UUID uuid, int index) {
        List<ItemStack> list = pendingItems.get(uuid);
        // An unknown player or an out-of-range index returns ItemStack.f_41583_ and changes
        // nothing.
        if (list == null || index < 0 || index >= list.size()) return ItemStack.f_41583_;
        ItemStack stack = list.remove(index);
        // Dropping the emptied list keeps m_7176_ from writing an empty entry for this player;
        // after each removal the later indexes shift down by one.
        if (list.isEmpty()) pendingItems.remove(uuid);
        m_77762_();
        return stack;
    }

    // --- Pending collateral ---

    public List<ItemStack> getPendingCollateral(UUID uuid) {
        return Collections.unmodifiableList(
                pendingCollateral.getOrDefault(uuid, Collections.emptyList()));
    }

    public void addPendingCollateral(UUID uuid, ItemStack stack) {
        // Null stacks, stacks for which m_41619_ is true and stacks whose item is Items.f_41852_
        // are dropped silently, since this method returns nothing to report a refusal.
        if (stack == null || stack.m_41619_()
                || stack.m_41720_() == Items.f_41852_) return;
        // Unlike addPendingItem, there is no size cap here.
        pendingCollateral.computeIfAbsent(uuid, k -> new ArrayList<>()).add(stack.m_41777_());
        m_77762_();
    }

    public ItemStack removePendingCollateral(UUID uuid, int index) {
        List<ItemStack> list = pendingCollateral.get(uuid);
        if (list == null || index < 0 || index >= list.size()) return ItemStack.f_41583_;
        ItemStack stack = list.remove(index);
        // Same cleanup as removePendingItem, so an emptied queue leaves no entry behind.
        if (list.isEmpty()) pendingCollateral.remove(uuid);
        m_77762_();
        return stack;
    }

    // --- Economy supply ---

    public long getTotalMoneySupply() {
        // Sums only stored balances; a player never written counts as zero here even though
        // getBalance reports STARTING_BALANCE for them.
        return balances.values().stream().mapToLong(Long::longValue).sum();
    }
}
