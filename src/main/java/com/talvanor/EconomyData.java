/*
 * Holds the shop and economy state: item rules, per-player accounts with balances and daily usage,
 * player store listings and a revision counter. Gson writes all of it to one JSON file in the
 * world's data folder. get caches a single instance per save path in a static field, loading it or
 * creating starter rules on first use, and unload drops it. Callers change public fields and then
 * call save, which writes a temporary file and moves it into place. The bulk rule and balance
 * methods here snapshot the prior state and restore it if save throws. view builds a filtered
 * per-player copy.
 */
package com.talvanor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class EconomyData {
    /**
     * Pretty-printed output; the transient savePath is left out of the JSON.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Money values are in cents, so MAX_PRICE is $1,000,000,000.00 and MAX_BALANCE is
     * $1,000,000,000,000.00; MAX_DAILY is an item count.
     */
    public static final long MAX_PRICE = 100_000_000_000L;
    public static final int MAX_DAILY = 1_000_000_000;
    public static final long MAX_BALANCE = 100_000_000_000_000L;
    /**
     * The single cached instance, reused by get as long as the save path is the same.
     */
    private static EconomyData current;

    /**
     * Not serialized; get sets it after each load, and save depends on it.
     */
    private transient Path savePath;

    /**
     * Keyed by item id; insertion order is kept, and view copies rules in that order.
     */
    public Map<String, ItemRule> rules = new LinkedHashMap<>();
    /**
     * Keyed by UUID string; values may be null after loading, which the loops below skip.
     */
    public Map<String, Account> players = new HashMap<>();
    public Map<String, PlayerStore> playerStores = new LinkedHashMap<>();
    public long nextMarketRevision = 1L;

    public static final class PlayerStore {
        public String ownerName;
        public Map<Integer, MarketListing> listings = new LinkedHashMap<>();
    }

    public static final class MarketListing {
        public int slot;
        public String stackJson;
        public String itemName;
        public int quantity;
        public long unitPrice;
        public long revision;
    }


    /**
     * Defaults apply to any id with no stored rule; available is false unless set, so such items
     * are hidden from non-admins in view.
     */
    public static final class ItemRule {
        public boolean available = false;
        public long buyPrice = 100L;
        public long sellPrice = 25L;
        public int buyDaily = 64;
        public int sellDaily = 64;
        public boolean allowBuy = true;
        public boolean allowSell = true;

        /**
         * Field-by-field copy, so view and the category reset never share a stored rule object.
         */
        public ItemRule copy() {
            ItemRule clone = new ItemRule();
            clone.available = available;
            clone.buyPrice = buyPrice;
            clone.sellPrice = sellPrice;
            clone.buyDaily = buyDaily;
            clone.sellDaily = sellDaily;
            clone.allowBuy = allowBuy;
            clone.allowSell = allowSell;
            return clone;
        }

        /**
         * Checks numeric ranges only; the boolean flags are not constrained.
         */
        public boolean valid() {
            return buyPrice >= 0 && buyPrice <= MAX_PRICE
                && sellPrice >= 0 && sellPrice <= MAX_PRICE
                && buyDaily >= 0 && buyDaily <= MAX_DAILY
                && sellDaily >= 0 && sellDaily <= MAX_DAILY;
        }
    }

    public static final class Account {
        public long balance = 0L;
        public String lastKnownName;
        public Map<String, Usage> usage = new HashMap<>();
    }

    public static final class PlayerBalance {
        public String name;
        public long balance;

        public PlayerBalance(String name, long balance) {
            this.name = name;
            this.balance = balance;
        }
    }

    public record AccountReference(String uuid, String name, Account account) {
    }

    public static final class Usage {
        /**
         * Long.MIN_VALUE makes a new record stale, so usage() resets it to the requested day on
         * first use.
         */
        public long day = Long.MIN_VALUE;
        public int bought;
        public int sold;
    }

    /** View sent to one player; other players' balances are included only for admins. */
    public static final class View {
        public long balance;
        public long day;
        public boolean admin;
        public String screen;
        public Map<String, ItemRule> rules;
        public Map<String, Usage> usage;
        /**
         * Left null for non-admins.
         */
        public Map<String, PlayerBalance> playerBalances;
    }

    public static EconomyData get(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("data/survival_economy_item_shop.json");
        // A hit needs the same path, so a different world's server loads its own file.
        if (current != null && file.equals(current.savePath)) return current;
        EconomyData loaded = null;
        if (Files.exists(file)) {
            try {
                loaded = JSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), EconomyData.class);
            } catch (Exception exception) {
                TalvaNor.LOGGER.error("Could not read economy data at {}. The file was NOT overwritten.", file, exception);
                // Throwing instead of falling back to defaults means no later save can replace the
                // unreadable file.
                throw new IllegalStateException("Economy save is unreadable; refusing to overwrite", exception);
            }
        }
        // Covers both a missing file and a file Gson reads as null.
        if (loaded == null) {
            loaded = new EconomyData();
            loaded.addStarterRules();
        }
        // Fields missing from the JSON come back null and are replaced so later code can use them.
        if (loaded.rules == null) loaded.rules = new LinkedHashMap<>();
        if (loaded.players == null) loaded.players = new HashMap<>();
        if (loaded.playerStores == null) loaded.playerStores = new LinkedHashMap<>();
        if (loaded.nextMarketRevision < 1L) loaded.nextMarketRevision = 1L;
        loaded.savePath = file;
        current = loaded;
        return loaded;
    }

    public static void unload() {
        current = null;
    }

    public ItemRule rule(String id) {
        ItemRule found = rules.get(id);
        // An unknown id gets a fresh default rule that is not stored, so changes to it are lost
        // unless the caller puts it into rules.
        return found == null ? new ItemRule() : found;
    }

    public Account account(ServerPlayer player) {
        // Creates and stores an account on first access, so even a read through view adds the
        // player to players.
        return players.computeIfAbsent(player.getUUID().toString(), ignored -> new Account());
    }


    /**
     * Returns true only when a new account was created or the stored name changed; an existing
     * account with the same name returns false.
     */
    public boolean rememberPlayer(ServerPlayer player) {
        String uuid = player.getUUID().toString();
        String name = player.getGameProfile().name();
        boolean existed = players.containsKey(uuid);
        Account account = players.computeIfAbsent(uuid, ignored -> new Account());
        if (existed && Objects.equals(account.lastKnownName, name)) return false;
        account.lastKnownName = name;
        return true;
    }


    /**
     * Online players are checked first, matching name or UUID string without regard to case, and
     * this creates their account if needed. Stored accounts are then matched by key or last known
     * name; if two share a name, HashMap order decides which one is returned.
     */
    public AccountReference findAccount(MinecraftServer server, String reference) {
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.getGameProfile().name().equalsIgnoreCase(reference)
                || online.getUUID().toString().equalsIgnoreCase(reference)) {
                return new AccountReference(online.getUUID().toString(), online.getGameProfile().name(), account(online));
            }
        }
        for (Map.Entry<String, Account> entry : players.entrySet()) {
            Account account = entry.getValue();
            if (entry.getKey().equalsIgnoreCase(reference)
                || account != null && account.lastKnownName != null && account.lastKnownName.equalsIgnoreCase(reference)) {
                String name = account.lastKnownName == null ? entry.getKey() : account.lastKnownName;
                return new AccountReference(entry.getKey(), name, account);
            }
        }
        return null;
    }

    /**
     * Counters are per item id and reset when the stored day differs. Example: day 5 with bought
     * 10, asked for day 6, returns bought 0 and sold 0.
     */
    public Usage usage(ServerPlayer player, String id, long day) {
        Account account = account(player);
        if (account.usage == null) account.usage = new HashMap<>();
        Usage usage = account.usage.computeIfAbsent(id, ignored -> new Usage());
        if (usage.day != day) {
            usage.day = day;
            usage.bought = 0;
            usage.sold = 0;
        }
        return usage;
    }

    public View view(ServerPlayer player, boolean admin, String screen, long day) {
        View view = new View();
        view.balance = account(player).balance;
        view.admin = admin;
        view.screen = screen;
        view.day = day;
        view.rules = new LinkedHashMap<>();
        rules.forEach((id, rule) -> {
            // Non-admins see only available rules; admins see all, and each is copied.
            if (admin || rule.available) view.rules.put(id, rule.copy());
        });
        if (admin) {
            view.playerBalances = new LinkedHashMap<>();
            players.forEach((uuid, account) -> {
                if (account == null) return;
                String label = account.lastKnownName == null ? uuid : account.lastKnownName;
                view.playerBalances.put(uuid, new PlayerBalance(label, account.balance));
            });
        }
        view.usage = new HashMap<>();
        Account account = account(player);
        if (account.usage != null) {
            account.usage.forEach((id, usage) -> {
            // Only today's usage is sent, and for non-admins only for rules they can see.
            if ((admin || view.rules.containsKey(id)) && usage.day == day) view.usage.put(id, usage);
        });
        }
        return view;
    }

    /**
     * Writing to a .tmp sibling and then moving it means a failed write leaves the old file in
     * place; if atomic moves are unsupported, a plain replace is used.
     */
    public void save() {
        try {
            Files.createDirectories(savePath.getParent());
            Path temporary = savePath.resolveSibling(savePath.getFileName() + ".tmp");
            Files.writeString(temporary, JSON.toJson(this), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, savePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, savePath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            TalvaNor.LOGGER.error("Failed to persist shop data {}", savePath, exception);
            // IOException is wrapped as IllegalStateException so callers can handle every failure
            // as RuntimeException.
            throw new IllegalStateException("Failed to save economy data", exception);
        }
    }


    public void resetShopRulesToDefaults() {
        // Snapshot taken before clearing so the old rules can be restored if saving fails.
        Map<String, ItemRule> previous = new LinkedHashMap<>(rules);
        rules.clear();
        addStarterRules();
        try {
            save();
        } catch (RuntimeException exception) {
            rules.clear();
            rules.putAll(previous);
            throw exception;
        }
    }

    /**
     * Ids with no starter default are removed instead of reset; the return value is ids.size(), so
     * removed ids are counted too.
     */
    public int resetCategoryRulesToDefaults(Set<String> ids) {
        if (ids == null || ids.isEmpty()) throw new IllegalArgumentException("No category items to reset.");
        Map<String, ItemRule> previous = new LinkedHashMap<>(rules);
        EconomyData defaults = new EconomyData();
        defaults.addStarterRules();
        for (String id : ids) {
            ItemRule replacement = defaults.rules.get(id);
            if (replacement == null) rules.remove(id); else rules.put(id, replacement.copy());
        }
        try {
            save();
        } catch (RuntimeException exception) {
            rules.clear();
            rules.putAll(previous);
            throw exception;
        }
        return ids.size();
    }

    public int adjustAllBalances(String operation, long cents) {
        if (!operation.equals("reset") && !operation.equals("add") && !operation.equals("subtract")) {
            throw new IllegalArgumentException("Invalid bulk operation.");
        }
        if (cents < 0 || cents > MAX_BALANCE) {
            throw new IllegalArgumentException("Amount exceeds the permitted balance range.");
        }
        // Compute/validate every update before applying it so a partial administrative
        // operation is impossible if any player would exceed the balance ceiling.
        Map<String, Long> next = new LinkedHashMap<>();
        Map<String, Long> rollback = new LinkedHashMap<>();
        for (Map.Entry<String, Account> entry : players.entrySet()) {
            Account account = entry.getValue();
            if (account == null) continue;
            long result = switch (operation) {
                case "reset" -> 0L;
                case "add" -> {
                    // Written as a subtraction so balance + cents cannot overflow. Example: with
                    // 1,000,000,000,000 cents added, any balance above 99,000,000,000,000 aborts
                    // the whole operation.
                    if (account.balance > MAX_BALANCE - cents) {
                        throw new IllegalArgumentException("Adding would exceed the maximum balance for at least one player. No accounts changed.");
                    }
                    yield account.balance + cents;
                }
                // Clamped at zero: a balance of 300 minus 500 becomes 0.
                case "subtract" -> Math.max(0L, account.balance - cents);
                default -> throw new IllegalArgumentException("Invalid bulk operation.");
            };
            rollback.put(entry.getKey(), account.balance);
            next.put(entry.getKey(), result);
        }
        // Keys come from players itself, so get always finds an account here.
        next.forEach((uuid, balance) -> players.get(uuid).balance = balance);
        try {
            save();
        } catch (RuntimeException exception) {
            rollback.forEach((uuid, balance) -> players.get(uuid).balance = balance);
            throw exception;
        }
        // Counts every non-null account, including ones whose balance did not change.
        return next.size();
    }

    /**
     * Prices are in cents: cobblestone buys for $0.50 and sells for $0.05, with daily limits of 64
     * each.
     */
    private void addStarterRules() {
        sample("minecraft:cobblestone", 50, 5, 64, 64);
        sample("minecraft:stone", 100, 15, 64, 64);
        sample("minecraft:dirt", 35, 5, 128, 64);
        sample("minecraft:sand", 100, 10, 128, 64);
        sample("minecraft:gravel", 100, 10, 128, 64);
        sample("minecraft:oak_log", 250, 50, 64, 64);
        sample("minecraft:birch_log", 250, 50, 64, 64);
        sample("minecraft:spruce_log", 250, 50, 64, 64);
        sample("minecraft:coal", 400, 60, 64, 32);
        sample("minecraft:iron_ingot", 1_200, 100, 32, 16);
        sample("minecraft:wheat", 200, 15, 64, 32);
        sample("minecraft:potato", 150, 10, 64, 32);
        sample("minecraft:carrot", 150, 10, 64, 32);
    }

    /**
     * Marks the rule available, unlike the ItemRule default.
     */
    private void sample(String id, long buy, long sell, int buyDaily, int sellDaily) {
        ItemRule rule = new ItemRule();
        rule.available = true;
        rule.buyPrice = buy;
        rule.sellPrice = sell;
        rule.buyDaily = buyDaily;
        rule.sellDaily = sellDaily;
        rules.put(id, rule);
    }
}
