/*
 * Tests the server item shop and its admin screen through the client: help text by role, browsing
 * and searching categories, buying by one, by 64 or a chosen quantity, selling the held stack,
 * daily limits, saving item rules to disk and sending them to players, and two-step resets. Prices
 * and balances are integer cents, so 50 shows as $0.50. Tests set rules, balances and usage in the
 * economy data directly, then act by commands, clicks and typed fields and check chat, inventory
 * and stored values.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvanor.client.TalvaNorClient;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ShopJobsTest extends JobTest {
    static final String COBBLE = "minecraft:cobblestone";

    /** Owner Alice (admin) and plain Bob join; the client plays Bob. */
    ServerPlayer bob() {
        host.join("Alice", false, true);
        ServerPlayer bob = host.join("Bob", false, true);
        // From here on, commands and clicks come from Bob, a player without admin rights.
        host.as("Bob");
        return bob;
    }

    int has(String id) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            // Reads the player the client currently plays and matches items by full registry id
            // over slots 0 to 35.
            ItemStack stack = host.current().getInventory().getItem(slot);
            if (BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)) total += stack.getCount();
        }
        return total;
    }

    long balance(ServerPlayer player) { return economy().account(player).balance; }

    EconomyData.ItemRule rule(String id) { return economy().rule(id); }

    @Test
    void helpListsForPlayersAndAdmins() {
        ServerPlayer alice = host.join("Alice", false, true);
        host.chat("/adminsshelp");
        assertTrue(said(alice, "/adminshop balance all subtract <amount> - Deduct from every known player"));
        ServerPlayer bob = host.join("Bob", false, true);
        host.as("Bob");
        host.chat("/survivalshophelp");
        assertTrue(said(bob, "/sellitem - Sell your selected hotbar stack, up to today's sell limit."));
        // For Bob the admin help command is unknown, and none of its text is shown.
        host.chat("/adminsshelp");
        assertTrue(said(bob, "Unknown or incomplete command"));
        assertFalse(said(bob, "Admin commands"));
        // Carol joins with the second flag set and, unlike Bob, is shown the admin help.
        ServerPlayer carol = host.join("Carol", true, true);
        host.as("Carol");
        host.chat("/adminsshelp");
        assertTrue(said(carol, "/adminshop balance set <player> <amount> - Set exact balance."));
    }

    @Test
    void browseShowsAvailableItemsPricesAndTodaysUsage() {
        ServerPlayer bob = bob();
        // Stone is made unavailable, so Building Blocks lists 4 items and Stone does not appear.
        rule("minecraft:stone").available = false;
        // The usage set here shows on the Cobblestone page as 3 bought and 2 sold today.
        EconomyData.Usage usage = economy().usage(bob, COBBLE, 0);
        usage.bought = 3;
        usage.sold = 2;
        host.chat("/itemshop");
        assertTrue(screen().startsWith("Screen: Item Shop"));
        host.click("Ingred");
        assertTrue(screen().contains("item 1 Coal"));
        assertFalse(screen().contains("item 1 Diamond"));
        host.click("Build");
        assertTrue(screen().contains("Building Blocks (4)"));
        assertFalse(screen().contains("item 1 Stone "));
        host.click("Cobblestone");
        String text = screen();
        assertTrue(text.contains("Buy: $0.50") && text.contains("Sell: $0.05"));
        assertTrue(text.contains("Buy today: 3 / 64") && text.contains("Sell today: 2 / 64"));
        host.click("Search");
        // Searching for log finds three logs across categories and leaves out cobblestone.
        host.type(0, "log");
        text = screen();
        assertTrue(text.contains("Search Items (3)") && text.contains("item 1 Birch Log"));
        assertFalse(text.contains("item 1 Cobblestone"));
    }

    @Test
    void buyOneSixtyFourAndSelectedQuantity() {
        ServerPlayer bob = bob();
        economy().account(bob).balance = 10_000;
        host.chat("/itemshop");
        host.click("Cobblestone");
        // One cobblestone at 50 cents takes the balance from 10000 to 9950.
        host.click("Buy 1");
        assertEquals(1, has(COBBLE));
        assertEquals(9_950, balance(bob));
        // Buy 64 stops at the daily limit: with one already bought, 63 are left, costing 63 × 50 =
        // 3150, so the balance falls to 6800, or $68.00.
        host.click("Buy 64");
        assertEquals(64, has(COBBLE));
        assertTrue(said(bob, "Bought 63 Cobblestone for $31.50. Balance: $68.00. Daily buy limit reached."));
        assertTrue(screen().contains("Buy today: 64 / 64"));
        host.click("Nature");
        host.click("Dirt");
        // A fixed position on the quantity control; the screen then shows 10 selected.
        host.click(362, 240);
        assertTrue(screen().contains("[Quantity: 10 / 64]"));
        // Ten dirt cost 350, so the balance goes from 6800 to 6450, or $64.50.
        host.click("Buy Selected");
        assertEquals(10, has("minecraft:dirt"));
        assertEquals(6_450, balance(bob));
        assertTrue(screen().contains("Balance: $64.50"));
    }

    @Test
    void sellHeldStackByCommandAndButton() {
        ServerPlayer bob = bob();
        host.give("coal", 40);
        // Coal sells at 60 cents with a daily limit of 32: of 40 held, 32 sell for 1920 and 8
        // remain.
        host.chat("/sellitem");
        assertTrue(said(bob, "Sold 32 Coal for $19.20. Balance: $19.20. Daily sell limit reached (32/32)."));
        assertEquals(8, has("minecraft:coal"));
        host.give("wheat", 5);
        host.hold(1);
        host.chat("/itemshop");
        host.click("Ingred");
        host.click("Wheat");
        // Five wheat add 75 to the 1920, so wheat sells at 15 cents each.
        host.click("Sell Held Stack");
        assertEquals(0, has("minecraft:wheat"));
        assertEquals(1_995, balance(bob));
        assertTrue(screen().contains("Sell today: 5 / 32"));
    }

    @Test
    void adminSavesItemRuleToDiskAndPlayersSeeIt() throws Exception {
        ServerPlayer alice = host.join("Alice", false, true);
        ServerPlayer bob = host.join("Bob", false, true);
        host.chat("/adminshop");
        assertTrue(screen().startsWith("Screen: Shop Administration"));
        host.click("Ingred");
        host.click("Diamond");
        // Each toggle flips the current value: availability becomes YES and selling becomes NO.
        host.click("Available in Store: NO");
        host.click("Allowed to Sell: YES");
        // Field 0 is the buy price, with 2.50 stored as 250; field 2 is the daily buy limit of 10.
        host.type(0, "2.50");
        host.type(2, "10");
        host.click("Save Item Settings");
        assertTrue(said(alice, "Updated shop settings for minecraft:diamond."));
        assertTrue(screen().contains("Item settings sent"));
        EconomyData.ItemRule saved = rule("minecraft:diamond");
        assertTrue(saved.available && saved.allowBuy && !saved.allowSell);
        assertEquals(250, saved.buyPrice);
        assertEquals(10, saved.buyDaily);
        // The saved JSON is checked with its exact line breaks and indentation.
        assertTrue(saved("survival_economy_item_shop.json").contains("\"minecraft:diamond\": {\n      \"available\": true,\n      \"buyPrice\": 250"));
        assertTrue(TalvaNorClient.view.rules.get("minecraft:diamond").available);
        // The last packet sent to Bob is a snapshot holding the diamond rule, so connected players
        // get the change.
        assertTrue(((ShopPackets.Snapshot) bob.connection.sent.get(bob.connection.sent.size() - 1)).json().contains("minecraft:diamond"));
        host.as("Bob");
        host.chat("/itemshop");
        host.click("Ingred");
        host.click("Diamond");
        assertTrue(screen().contains("Buy: $2.50") && screen().contains("Buy today: 0 / 10"));
        assertTrue(screen().contains("[Sell Held Stack] (inactive)"));
    }

    @Test
    void resetCategoryAndShopTwiceRestoreDefaultsKeepingBalancesAndUsage() throws Exception {
        ServerPlayer alice = host.join("Alice", false, true);
        economy().account(alice).balance = 500;
        economy().usage(alice, COBBLE, 0).bought = 5;
        // Cobblestone is a Building Block and wheat is not, so the category reset restores only
        // cobblestone; the added diamond rule shows that a full reset drops rules not among the
        // defaults.
        rule(COBBLE).buyPrice = 999;
        rule("minecraft:wheat").buyPrice = 999;
        economy().rules.put("minecraft:diamond", new EconomyData.ItemRule());
        host.chat("/adminshop");
        // The first click only warns and shows CONFIRM RESET; nothing changes until that button is
        // pressed.
        host.click("Reset Selected");
        assertTrue(said(alice, "WARNING: Reset Building Blocks item settings"));
        assertTrue(screen().contains("CONFIRM RESET"));
        assertEquals(999, rule(COBBLE).buyPrice);
        host.click("CONFIRM RESET");
        assertTrue(said(alice, "item rule(s) in Building Blocks to defaults."));
        assertEquals(50, rule(COBBLE).buyPrice);
        assertEquals(999, rule("minecraft:wheat").buyPrice);
        host.click("Reset Shop");
        assertTrue(said(alice, "WARNING: Reset will restore ALL shop item settings"));
        assertEquals(999, rule("minecraft:wheat").buyPrice);
        host.click("CONFIRM RESET");
        assertTrue(said(alice, "Shop item settings restored to defaults."));
        assertEquals(200, rule("minecraft:wheat").buyPrice);
        assertFalse(economy().rules.containsKey("minecraft:diamond"));
        // Resets change item rules only, so balances and daily usage are kept.
        assertEquals(500, balance(alice));
        assertEquals(5, economy().usage(alice, COBBLE, 0).bought);
        assertFalse(saved("survival_economy_item_shop.json").contains("minecraft:diamond"));
    }

    @Test
    void buyIsLimitedByMoneyRoomAndAvailability() {
        ServerPlayer bob = bob();
        host.chat("/itemshop");
        host.click("Cobblestone");
        // The balance is 0, so even one item is refused.
        host.click("Buy 1");
        assertTrue(said(bob, "Not enough money to buy this item."));
        economy().account(bob).balance = 120;
        // A fixed position that sets the quantity to its maximum of 64.
        host.click(510, 240);
        assertTrue(screen().contains("[Quantity: 64 / 64]"));
        host.click("Buy Selected");
        // With 120 cents, only 2 of the 64 are affordable: 100 is spent and 20 is left.
        assertTrue(said(bob, "Bought 2 Cobblestone for $1.00. Balance: $0.20. (Limited by available balance"));
        economy().account(bob).balance = 10_000;
        // 35 stacks of stone plus the slot holding 2 cobblestone fill all 36 slots, so the oak log
        // has nowhere to go and no money is taken.
        host.give("stone", 35 * 64);
        host.click("Oak Log");
        host.click("Buy 1");
        assertTrue(said(bob, "Your inventory is full."));
        assertEquals(10_000, balance(bob));
        // With buying switched off, the purchase fails and the earlier 2 cobblestone are all Bob
        // has.
        rule(COBBLE).allowBuy = false;
        host.click("Cobblestone");
        host.click("Buy 1");
        assertTrue(said(bob, "This item is not available to buy."));
        assertEquals(2, has(COBBLE));
    }

    @Test
    void dailyBuyAndSellLimitsResetOnANewDay() {
        ServerPlayer bob = bob();
        economy().account(bob).balance = 10_000;
        host.give("coal", 64);
        host.chat("/sellitem");
        // The second sell finds the limit already used, so the other 32 coal stay.
        host.chat("/sellitem");
        assertTrue(said(bob, "Daily sell limit reached for this item (32/32)."));
        assertEquals(32, has("minecraft:coal"));
        host.chat("/itemshop");
        host.click("Cobblestone");
        host.click("Buy 64");
        host.click("Buy 1");
        assertTrue(said(bob, "Daily buy limit reached for this item."));
        assertEquals(64, has(COBBLE));
        // 24000 ticks is one in-game day; afterwards the daily counts start again, so buying and
        // selling work once more.
        host.tick(24_000);
        host.click("Buy 1");
        assertEquals(65, has(COBBLE));
        assertTrue(screen().contains("Buy today: 1 / 64"));
        host.chat("/sellitem");
        assertEquals(0, has("minecraft:coal"));
    }

    @Test
    void sellRefusesEmptyHandUnlistedChangedCreativeAndMismatchedItems() {
        ServerPlayer bob = bob();
        host.chat("/sellitem");
        assertTrue(said(bob, "Hold an item in your selected hotbar slot first."));
        host.give("diamond", 3);
        // Diamond is not sold to the shop by default, so holding it is refused.
        host.chat("/sellitem");
        assertTrue(said(bob, "This item is not available for selling."));
        host.hold(1);
        // Cobblestone with an enchantment does not match the plain item rule and is refused.
        host.give("cobblestone[sharpness=1]", 1);
        host.chat("/sellitem");
        assertTrue(said(bob, "This item configuration is not available for selling."));
        host.hold(2);
        host.give("coal", 4);
        host.chat("/itemshop");
        host.click("Ingred");
        // The Wheat page's sell button needs wheat in the selected slot, but coal is held.
        host.click("Wheat");
        host.click("Sell Held Stack");
        assertTrue(said(bob, "Select the matching item in your hotbar to sell it."));
        host.mode("creative");
        host.chat("/sellitem");
        assertTrue(said(bob, "Selling is disabled in Creative mode."));
        // No refusal took items or paid anything.
        assertEquals(3 + 4, has("minecraft:diamond") + has("minecraft:coal"));
        assertEquals(0, balance(bob));
    }

    @Test
    void invalidItemSettingsAndNonAdminsAreRefused() {
        host.join("Alice", false, true);
        ServerPlayer carol = host.join("Carol", true, true);
        host.as("Carol");
        host.chat("/adminshop");
        host.click("Cobblestone");
        // -1 fails on the screen, and 2.505, with three decimals, is tried next.
        host.type(0, "-1");
        host.click("Save Item Settings");
        assertTrue(screen().contains("Invalid item settings"));
        host.type(0, "2.505");
        host.click("Save Item Settings");
        host.type(0, "1");
        // Operator status is taken away while the admin screen stays open, so the server refuses
        // the save and the reset itself.
        carol.setOperator(false);
        host.click("Save Item Settings");
        assertTrue(said(carol, "You are not permitted to configure the shop."));
        host.click("Reset Shop");
        assertTrue(said(carol, "You are not permitted to reset the shop."));
        assertEquals(50, rule(COBBLE).buyPrice);
    }

    @Test
    void categoryResetNeedsTwoClicksOnTheSameCreativeTab() {
        ServerPlayer alice = host.join("Alice", false, true);
        rule(COBBLE).buyPrice = 999;
        host.chat("/adminshop");
        // Switching tabs between two Reset Selected clicks starts a new warning for the new tab
        // instead of confirming, so three clicks give three warnings.
        host.click("Reset Selected");
        host.click("Nature");
        host.click("Reset Selected");
        assertTrue(said(alice, "WARNING: Reset Natural Blocks item settings"));
        host.click("Build");
        host.click("Reset Selected");
        assertEquals(3, count(alice, "WARNING: Reset"));
        host.click("Search");
        // Search is not a creative tab, so the screen asks for one; pressing that button adds no
        // shop message, and the price stays at 999.
        assertTrue(screen().contains("Select Creative"));
        host.click("Select Creative");
        assertEquals(3, count(alice, "[Item Shop]"));
        assertEquals(999, rule(COBBLE).buyPrice);
    }
}
