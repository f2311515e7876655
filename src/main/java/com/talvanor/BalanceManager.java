/*
 * Handles admin commands that view or change player balances, held in cents as longs, for one
 * account or for every known account. execute finds the target through EconomyData.findAccount,
 * computes the new balance, and saves; if the save throws, it puts the old value back. executeAll
 * asks for the same operation and amount twice within a time window before calling
 * adjustAllBalances. Pending confirmations sit in a static map keyed by admin UUID, and
 * clearPending empties it. parseAmount turns dollar text into cents for both paths.
 */
package com.talvanor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class BalanceManager {
    /**
     * Fifteen seconds in nanoseconds, compared against System.nanoTime values; the warning message
     * hard-codes "15 seconds", so the two must change together.
     */
    private static final long BULK_CONFIRM_WINDOW_NANOS = 15_000_000_000L;

    private BalanceManager() {
    }

    /**
     * Every outcome, including bad input and save failures, is reported to the admin as a chat
     * message and never thrown; "view" returns before any parsing, so raw is ignored for it.
     */
    public static void execute(ServerPlayer admin, String target, String operation, String raw) {
        if (!TalvaNor.isAdmin(admin)) {
            ShopTransactions.say(admin, "You are not permitted to manage player balances.");
            return;
        }
        MinecraftServer server = admin.level().getServer();
        EconomyData data = EconomyData.get(server);
        EconomyData.AccountReference reference = data.findAccount(server, target);
        if (reference == null) {
            ShopTransactions.say(admin, "Unknown player. Use a username of someone who has joined this world/server, or their UUID.");
            return;
        }

        EconomyData.Account account = reference.account();
        String name = reference.name();
        if ("view".equals(operation)) {
            ShopTransactions.say(admin, name + " balance: " + TalvaNor.money(account.balance) + ".");
            return;
        }
        long next;
        try {
            // "reset" skips parseAmount, so raw may be null for it without an error.
            long amount = "reset".equals(operation) ? 0L : parseAmount(raw);
            long result = switch (operation) {
                case "set" -> amount;
                // addExact and subtractExact throw ArithmeticException on long overflow, which the
                // first catch below reports as an invalid amount rather than as the range message.
                case "add" -> Math.addExact(account.balance, amount);
                case "subtract" -> Math.subtractExact(account.balance, amount);
                case "reset" -> 0L;
                default -> throw new IllegalArgumentException("Unknown balance operation.");
            };
            // Example: a balance of 500 cents with "subtract 12.50" gives 500 - 1250 = -750, which
            // is rejected here before the account is touched.
            if (result < 0 || result > EconomyData.MAX_BALANCE) {
                throw new IllegalArgumentException("Balance must remain between $0.00 and " + TalvaNor.money(EconomyData.MAX_BALANCE) + ".");
            }
            next = result;
        } catch (NumberFormatException | ArithmeticException exception) {
            ShopTransactions.say(admin, "Invalid amount. Use dollars with up to two decimal places, such as 12.50.");
            return;
        } catch (IllegalArgumentException exception) {
            ShopTransactions.say(admin, exception.getMessage());
            return;
        }
        // The balance is changed in memory before save so the written JSON contains it; on failure
        // the old value is restored so memory matches the file.
        long previous = account.balance;
        account.balance = next;
        try {
            data.save();
        } catch (RuntimeException exception) {
            account.balance = previous;
            ShopTransactions.say(admin, "Balance update failed: " + exception.getMessage());
            return;
        }
        ShopTransactions.say(admin, name + " balance: " + TalvaNor.money(previous) + " -> "
            + TalvaNor.money(next) + " (" + operation + ").");
        // Clients are synced only after a successful save.
        TalvaNor.syncAll(server);
    }


    /**
     * Records what the first request asked for; a later request confirms only if the operation and
     * cents both match and expiresAt has not passed.
     */
    private record PendingBulk(String operation, long cents, long expiresAt) {
    }

    /**
     * One pending entry per admin; a new request that differs replaces the old one instead of
     * confirming it.
     */
    private static final Map<UUID, PendingBulk> PENDING_BULK = new HashMap<>();

    public static void clearPending() {
        PENDING_BULK.clear();
    }

    public static void executeAll(ServerPlayer admin, String operation, String raw) {
        if (!TalvaNor.isAdmin(admin)) {
            ShopTransactions.say(admin, "You are not permitted to manage player balances.");
            return;
        }
        if (!operation.equals("reset") && !operation.equals("add") && !operation.equals("subtract")) {
            ShopTransactions.say(admin, "Unknown all-player balance operation.");
            return;
        }
        long cents;
        try {
            cents = operation.equals("reset") ? 0L : parseAmount(raw);
            // An amount above the balance ceiling is turned into a NumberFormatException so it
            // gets the same invalid-amount reply.
            if (cents > EconomyData.MAX_BALANCE) throw new NumberFormatException();
        } catch (NumberFormatException exception) {
            ShopTransactions.say(admin, "Invalid amount. Use dollars with up to two decimal places (e.g. 12.50).");
            return;
        }
        long now = System.nanoTime();
        PendingBulk pending = PENDING_BULK.get(admin.getUUID());
        // Any mismatch restarts the window and only warns. Example: "add 5" then "add 5.00" both
        // parse to 500 cents, so the second one confirms.
        if (pending == null || now > pending.expiresAt() || !pending.operation().equals(operation) || pending.cents() != cents) {
            PENDING_BULK.put(admin.getUUID(), new PendingBulk(operation, cents, now + BULK_CONFIRM_WINDOW_NANOS));
            String action = switch (operation) {
                case "reset" -> "RESET ALL known player balances to $0.00";
                case "add" -> "ADD " + TalvaNor.money(cents) + " to ALL known player balances";
                case "subtract" -> "SUBTRACT up to " + TalvaNor.money(cents) + " from ALL known player balances (never below $0.00)";
                default -> "modify player balances";
            };
            ShopTransactions.say(admin, "WARNING: This will " + action + ", including offline players. Repeat the SAME action within 15 seconds to confirm. No changes yet.");
            return;
        }
        // The entry is removed before the change is applied, so repeating the command a third time
        // starts a fresh warning instead of applying twice.
        PENDING_BULK.remove(admin.getUUID());
        MinecraftServer server = admin.level().getServer();
        try {
            int changed = EconomyData.get(server).adjustAllBalances(operation, cents);
            ShopTransactions.say(admin, "All-player balance " + operation + " applied to " + changed
                + " known player account(s). Changes saved. Daily item usage and shop settings preserved.");
            TalvaNor.syncAll(server);
        } catch (RuntimeException exception) {
            ShopTransactions.say(admin, "Bulk balance update failed: " + exception.getMessage());
            TalvaNor.LOGGER.warn("Bulk balance operation failed", exception);
        }
    }

    /**
     * Accepts only digits with an optional one or two decimal places: no sign, exponent or leading
     * dot. "12.5" moves two places to 1250, and scale 0 is exact because at most two decimals get
     * through; values past the long range raise ArithmeticException, which is rethrown as
     * NumberFormatException.
     */
    public static long parseAmount(String raw) {
        if (raw == null || !raw.matches("(?:0|[0-9]+)(?:\\.[0-9]{1,2})?")) {
            throw new NumberFormatException("Amount must be a nonnegative decimal.");
        }
        try {
            return new BigDecimal(raw).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
        } catch (ArithmeticException exception) {
            throw new NumberFormatException("Amount is too large.");
        }
    }
}
