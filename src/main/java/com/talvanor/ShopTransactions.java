/*
 * Runs shop sales and purchases for a server player against stored economy data. Each call checks
 * the item rule, the catalog template, the daily usage and the account balance. It then changes
 * the inventory, balance and usage together, saves, records the trade for skills, reports in chat
 * and syncs all clients. Any failed check only sends a message and changes nothing.
 */
package com.talvanor;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class ShopTransactions {
    private ShopTransactions() {}

    /**
     * Sells as much of the main-hand stack as the daily limit allows. expected, when non-null,
     * must equal the held stack's key, so a changed hotbar selection is refused.
     */
    public static void sellHeld(ServerPlayer player, String expected) {
        EconomyData data = EconomyData.get(player.level().getServer());
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            say(player, "Hold an item in your selected hotbar slot first.");
            return;
        }
        String id = ShopCatalog.key(held);
        if (expected != null && !expected.equals(id)) {
            say(player, "Select the matching item in your hotbar to sell it.");
            return;
        }
        EconomyData.ItemRule rule = data.rule(id);
        if (!rule.available || !rule.allowSell) {
            say(player, "This item is not available for selling.");
            return;
        }
        ItemStack template = ShopCatalog.template(player.level().getServer(), id);
        // The held stack must carry exactly the template's components; a damaged or renamed stack
        // of the same item is refused.
        if (template.isEmpty() || !ItemStack.isSameItemSameComponents(held, template)) {
            say(player, "This item configuration is not available for selling.");
            return;
        }
        if (player.isCreative()) {
            say(player, "Selling is disabled in Creative mode.");
            return;
        }
        long day = TalvaNor.day(player.level().getServer());
        EconomyData.Usage usage = data.usage(player, id, day);
        // Example: sellDaily 64, already sold 60 today, holding 16 gives remaining 4 and quantity
        // 4.
        int remaining = Math.max(0, rule.sellDaily - usage.sold);
        int quantity = Math.min(held.getCount(), remaining);
        if (quantity <= 0) {
            say(player, "Daily sell limit reached for this item (" + usage.sold + "/" + rule.sellDaily + ").");
            return;
        }
        EconomyData.Account account = data.account(player);
        long earnings;
        try {
            // multiplyExact turns a long overflow into a refusal instead of a wrapped, negative
            // payout.
            earnings = Math.multiplyExact(rule.sellPrice, quantity);
        } catch (ArithmeticException ex) {
            say(player, "Price exceeds transaction limits.");
            return;
        }
        // Written as a subtraction so balance + earnings is never computed when it could pass
        // MAX_BALANCE.
        if (account.balance > EconomyData.MAX_BALANCE - earnings) {
            say(player, "Balance cannot accept this transaction.");
            return;
        }
        // The label comes from the template, so it is stable regardless of what shrink does to the
        // held stack.
        String soldName = ShopCatalog.label(template);
        held.shrink(quantity);
        account.balance += earnings;
        usage.sold += quantity;
        data.save();
        SkillsData.get(player.level().getServer()).traded(player, false, quantity);
        String message = "Sold " + quantity + " " + soldName + " for " + TalvaNor.money(earnings)
                + ". Balance: " + TalvaNor.money(account.balance) + ".";
        if (usage.sold >= rule.sellDaily) message += " Daily sell limit reached (" + usage.sold + "/" + rule.sellDaily + ").";
        say(player, message);
        TalvaNor.syncAll(player.level().getServer());
    }

    /**
     * Buys up to requested items of id, capped by the rule, the daily allowance, the balance and
     * free inventory space. Only what actually lands in the inventory is charged.
     */
    public static void buy(ServerPlayer player, String id, int requested) {
        EconomyData data = EconomyData.get(player.level().getServer());
        EconomyData.ItemRule rule = data.rule(id);
        ItemStack template = ShopCatalog.template(player.level().getServer(), id);
        if (template.isEmpty() || !rule.available || !rule.allowBuy) {
            say(player, "This item is not available to buy.");
            return;
        }
        if (requested < 1 || requested > 64) {
            say(player, "Invalid purchase amount.");
            return;
        }
        long day = TalvaNor.day(player.level().getServer());
        EconomyData.Usage usage = data.usage(player, id, day);
        int available = Math.max(0, rule.buyDaily - usage.bought);
        EconomyData.Account account = data.account(player);
        if (available == 0) {
            say(player, "Daily buy limit reached for this item.");
            return;
        }
        int quantity = Math.min(requested, available);
        // A zero buy price skips the balance cap. Example: balance 100 and price 30 gives at most
        // 3.
        if (rule.buyPrice > 0) quantity = (int) Math.min(quantity, account.balance / rule.buyPrice);
        if (quantity == 0) {
            say(player, "Not enough money to buy this item.");
            return;
        }
        int inserted = 0;
        // Items go in chunks of at most one max-size stack. Example: 40 ender pearls (max 16) are
        // tried as 16, 16, 8.
        int maxStack = Math.max(1, template.getMaxStackSize());
        while (inserted < quantity) {
            int attempted = Math.min(maxStack, quantity - inserted);
            ItemStack purchasing = template.copy();
            purchasing.setCount(attempted);
            player.getInventory().add(purchasing);
            // Inventory.add lowers purchasing's count by what it stored, so the difference is the
            // number delivered.
            int delivered = attempted - purchasing.getCount();
            if (delivered <= 0) break;
            inserted += delivered;
            if (delivered < attempted) break; // inventory is full
        }
        if (inserted == 0) {
            say(player, "Your inventory is full.");
            return;
        }
        // Charged on inserted, not quantity, so items that did not fit cost nothing.
        long cost = rule.buyPrice * inserted;
        account.balance -= cost;
        usage.bought += inserted;
        data.save();
        SkillsData.get(player.level().getServer()).traded(player, true, inserted);
        String message = "Bought " + inserted + " " + ShopCatalog.label(template) + " for " + TalvaNor.money(cost)
                + ". Balance: " + TalvaNor.money(account.balance) + ".";
        if (usage.bought >= rule.buyDaily) message += " Daily buy limit reached.";
        // Shown only for a partial purchase that did not hit the daily limit.
        if (inserted < requested && usage.bought < rule.buyDaily) message += " (Limited by available balance, daily allowance or inventory space.)";
        say(player, message);
        TalvaNor.syncAll(player.level().getServer());
    }

    static void say(ServerPlayer player, String message) {
        // Prefixed and sent as a chat message rather than an action-bar overlay.
        player.sendSystemMessage(Component.literal("[Item Shop] " + message), false);
    }

}
