/*
 * Drives the player-run store screens through the client: browsing, paging and searching stores,
 * listing the held item, buying, restocking, repricing and canceling, plus the admin tools for
 * other players' stores. A helper writes listings straight into the economy data. Each test then
 * acts by clicks and typed fields and checks chat replies, inventory counts and stored listing
 * fields. Each listing carries a revision taken from a shared counter, and several tests bump it
 * while a screen is open to show that the server refuses actions based on an outdated view.
 */
package com.talvanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvanor.client.TalvaNorClient;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.GameHost;

class PlayerShopJobsTest extends JobTest {
    ServerPlayer alice, bob;

    /**
     * Both players join with the client mod before each test; until a test calls host.as, replies
     * land with Alice, so the client acts as her.
     */
    @BeforeEach
    void players() {
        alice = host.join("Alice", false, true);
        bob = host.join("Bob", false, true);
    }

    /** Puts a listing into a player's store in the mod's data. */
    EconomyData.MarketListing listing(String owner, int slot, String item, int quantity, long price) {
        // The store is keyed by the UUID string derived from the offline player name, so it is the
        // same store a logged-in player of that name owns.
        EconomyData.PlayerStore store = economy().playerStores.computeIfAbsent(uuid(owner).toString(), key -> new EconomyData.PlayerStore());
        store.ownerName = owner;
        ItemStack stack = GameHost.stack(item, 1);
        EconomyData.MarketListing listing = new EconomyData.MarketListing();
        listing.slot = slot;
        listing.quantity = quantity;
        listing.unitPrice = price;
        // Takes the next value of the shared counter; tests later assign a fresh one to make the
        // revision a client already holds outdated.
        listing.revision = economy().nextMarketRevision++;
        // The stack is encoded with a count of 1 and the stock lives in quantity, so one listing
        // can hold up to a full stack.
        listing.stackJson = PlayerMarkets.encodeStack(stack, host.server);
        listing.itemName = ShopCatalog.label(stack);
        store.listings.put(slot, listing);
        return listing;
    }

    /**
     * Returns null both when the owner has no store and when the slot is empty, which the cancel
     * and removal tests rely on.
     */
    EconomyData.MarketListing listed(String owner, int slot) {
        EconomyData.PlayerStore store = economy().playerStores.get(uuid(owner).toString());
        return store == null ? null : store.listings.get(slot);
    }

    /**
     * Counts only slots 0 to 35, the main inventory and hotbar, so offhand and armor are not
     * included.
     */
    static int items(ServerPlayer player, String item) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(GameHost.stack(item, 1).getItem())) total += stack.getCount();
        }
        return total;
    }

    void openShops() {
        host.chat("/itemshop");
        host.click("Player Shops");
    }

    @Test
    void browsesPagesSearchesAndOpensAStore() {
        // Fifty one-listing stores, P00 to P49. P45 also gets a Diamond in slot 44 at 1250, shown
        // as $12.50, so it appears as P45 (2).
        for (int i = 0; i < 50; i++) listing(String.format("P%02d", i), 0, "dirt", 5, 100);
        listing("P45", 44, "diamond", 3, 1250);
        openShops();
        String shown = screen();
        assertTrue(shown.contains("Active Player Stores (50)"));
        // Nine stores fit on the first page: P00 through P08 show, and P09 does not.
        assertTrue(shown.contains("P00 (1)") && shown.contains("P08 (1)") && !shown.contains("P09 (1)"));
        // Each scroll step of -1 moves the list down, and 45 steps bring P49, the last store, into
        // view.
        for (int i = 0; i < 45; i++) host.scroll(100, 200, -1);
        assertTrue(screen().contains("P49 (1)"));

        host.click("P45 (2)");
        // A fixed screen position; the assertions after it show the Diamond listing opened from
        // P45's store.
        host.click(375, 207);
        shown = screen();
        assertTrue(shown.contains("P45's Shop") && shown.contains("Slots used: 2 / 45"));
        assertTrue(shown.contains("Diamond") && shown.contains("Stock: 3 / 64") && shown.contains("Price: $12.50 each"));

        host.click("Search");
        // Searching by item name keeps only P45, whose Diamond matches, and leaves its store open.
        host.type(0, "diamond");
        shown = screen();
        assertTrue(shown.contains("Active Player Stores (1)") && shown.contains("P45 (2)") && shown.contains("P45's Shop"));
        // Search also matches owner names: p4 hits P40 to P49, ten stores, while P04 does not
        // contain p4.
        host.type(0, "p4");
        assertTrue(screen().contains("Active Player Stores (10)"));
    }

    @Test
    void listsTheHeldItem() {
        host.give("oak_log", 64);
        // 64 plus 6 gives 70 logs; listing 40 leaves 30 in the inventory.
        host.give("oak_log", 6);
        openShops();
        host.click("Create Listing");
        host.type(0, "40");
        // 2.50 is stored as 250, the price in cents.
        host.type(1, "2.50");
        host.click("List Held Item");
        assertTrue(said(alice, "[Player Shops] Listed 40 Oak Log at $2.50 each."));
        assertEquals(30, items(alice, "oak_log"));
        assertEquals(40, listed("Alice", 0).quantity);
        assertEquals(250, listed("Alice", 0).unitPrice);
        assertTrue(screen().contains("Alice (1)") && screen().contains("Slots used: 1 / 45"));
        // The listing and its stock are still there after a restart, so listings are saved with
        // the world.
        restart();
        assertEquals(40, listed("Alice", 0).quantity);
    }

    @Test
    void refusesListingsAboveAStackWithoutItemsOrInCreative() {
        host.give("oak_log", 10);
        openShops();
        host.click("Create Listing");
        // 65 is stopped on the screen before anything is sent, since one listing holds at most 64.
        host.type(0, "65");
        host.click("List Held Item");
        assertTrue(screen().contains("Maximum per listing: 64 items (one native stack)."));
        // 11 passes the screen check, but the player holds only 10, so the server refuses it in
        // chat.
        host.type(0, "11");
        host.click("List Held Item");
        assertTrue(said(alice, "You do not have enough matching items in your inventory."));
        // Slot 5 is empty, so there is no held item to list.
        host.hold(5);
        host.type(0, "5");
        host.click("List Held Item");
        assertTrue(screen().contains("Hold the item you want to list in your main hand."));
        host.hold(0);
        // In creative mode the request is refused; the checks after it confirm that no logs were
        // taken and that no store holds a listing.
        host.mode("creative");
        host.click("List Held Item");
        assertTrue(said(alice, "Trading is disabled in Creative/Spectator mode."));
        assertEquals(10, items(alice, "oak_log"));
        assertTrue(economy().playerStores.values().stream().allMatch(store -> store.listings.isEmpty()));
    }

    @Test
    void buysFromAnotherPlayersStore() {
        // Ten logs at 250 each. Bob starts with 1500, so 4 cost 1000, leaving him 500 and paying
        // Alice 1000.
        listing("Alice", 0, "oak_log", 10, 250);
        host.as("Bob");
        economy().account(bob).balance = 1_500;
        openShops();
        host.click("Oak Log");
        host.type(0, "4");
        host.click("Purchase Quantity");
        assertEquals(4, items(bob, "oak_log"));
        assertEquals(500, economy().account(bob).balance);
        assertEquals(1_000, economy().account(alice).balance);
        assertTrue(said(bob, "[Player Shops] Purchased 4 Oak Log for $10.00."));
        assertTrue(said(alice, "[Player Shops] Bob purchased 4 Oak Log for $10.00."));
        assertEquals(6, listed("Alice", 0).quantity);
        // The open screen shows the reduced stock after the sale.
        assertTrue(screen().contains("Stock: 6 / 64"));
    }

    @Test
    void refusesOwnStaleUnpaidAndUnfittingPurchases() {
        EconomyData.MarketListing logs = listing("Alice", 0, "oak_log", 10, 250);
        openShops();
        host.click("Oak Log");
        // A player cannot buy from their own store, so the purchase button is drawn inactive.
        assertTrue(screen().contains("[Purchase Quantity] (inactive)"));

        host.as("Bob");
        openShops();
        host.click("Oak Log");
        // Bob has no money, so the default quantity of one at $2.50 is refused.
        host.click("Purchase Quantity");
        assertTrue(said(bob, "Insufficient funds for $2.50 purchase."));
        economy().account(bob).balance = 10_000;
        // A new revision makes the one held by Bob's screen outdated, so the next purchase is
        // declined.
        logs.revision = economy().nextMarketRevision++;
        host.click("Purchase Quantity");
        assertTrue(said(bob, "Order declined: this listing was changed or already fulfilled."));
        // 36 full stacks of dirt leave no free slot; this third attempt gets as far as the space
        // check and is refused before money moves.
        for (int i = 0; i < 36; i++) host.give("dirt", 64);
        host.click("Purchase Quantity");
        assertTrue(said(bob, "Free up inventory space for the entire purchase; no funds were deducted."));
        // None of the three refusals moved money or stock.
        assertEquals(10_000, economy().account(bob).balance);
        assertEquals(0, economy().account(alice).balance);
        assertEquals(10, logs.quantity);
    }

    @Test
    void restocksRepricesAndCancelsOwnListing() {
        listing("Alice", 0, "oak_log", 10, 250);
        host.give("oak_log", 20);
        openShops();
        host.click("My Listings");
        host.click("Oak Log");
        host.type(0, "5");
        // Restock moves 5 from the inventory: stock goes from 10 to 15 and the inventory from 20
        // to 15.
        host.click("Restock");
        assertTrue(said(alice, "Restocked 5 Oak Log (15 available)."));
        assertEquals(15, items(alice, "oak_log"));
        host.type(1, "3.75");
        host.click("Set Price");
        assertTrue(said(alice, "Updated Oak Log to $3.75 each."));
        assertEquals(375, listed("Alice", 0).unitPrice);
        assertTrue(screen().contains("Stock: 15 / 64") && screen().contains("Price: $3.75 each"));
        // Cancel returns all 15, bringing the inventory to 30 and removing the listing.
        host.click("Cancel & Reclaim Listing");
        assertTrue(said(alice, "Listing canceled: 15 Oak Log returned to inventory."));
        assertEquals(30, items(alice, "oak_log"));
        assertNull(listed("Alice", 0));
        assertTrue(screen().contains("Slots used: 0 / 45"));
    }

    @Test
    void administersPlayerStores() {
        // Bob has two listings and Carol one, so the admin list counts two stores before
        // filtering.
        listing("Bob", 0, "oak_log", 10, 250);
        listing("Bob", 1, "diamond", 2, 5_000);
        listing("Carol", 0, "dirt", 5, 100);
        host.chat("/adminshop");
        host.click("Player Shops");
        assertTrue(screen().contains("Stores: 2"));
        // The filter matches owner names, leaving Bob's store with its two listings.
        host.type(0, "bob");
        assertTrue(screen().contains("Stores: 1") && screen().contains("Bob (2)"));
        host.click("Oak Log");
        host.type(1, "3.00");
        host.click("Set Price");
        // An admin can change another player's price; 3.00 is stored as 300.
        assertTrue(said(alice, "Admin price updated: Oak Log -> $3.00 each."));
        assertEquals(300, listed("Bob", 0).unitPrice);

        // Removal takes two clicks: the first only asks for confirmation and leaves the stock
        // untouched.
        host.click("Remove Slot");
        assertTrue(said(alice, "CLICK AGAIN within 15 seconds to confirm."));
        assertEquals(10, listed("Bob", 0).quantity);
        host.click("Remove Slot");
        assertTrue(said(alice, "Admin removed Oak Log listing (10 items deleted)."));
        assertNull(listed("Bob", 0));

        // Deleting a whole store also needs two clicks; after the first one the store still
        // exists.
        host.click("DELETE SHOP");
        assertTrue(economy().playerStores.containsKey(uuid("Bob").toString()));
        host.click("DELETE SHOP");
        assertTrue(said(alice, "Admin deleted store of Bob and its escrowed stock."));
        assertFalse(economy().playerStores.containsKey(uuid("Bob").toString()));
        assertTrue(economy().playerStores.containsKey(uuid("Carol").toString()));
    }

    @Test
    void staleRevisionsAndNonAdminsAreRefused() {
        EconomyData.MarketListing logs = listing("Alice", 0, "oak_log", 10, 250);
        listing("Bob", 0, "dirt", 5, 100);
        host.give("oak_log", 5);
        openShops();
        host.click("My Listings");
        host.click("Oak Log");
        // Bumping the revision after the listing was selected makes the restock outdated, so it is
        // refused and the stock stays at 10.
        logs.revision = economy().nextMarketRevision++;
        host.type(0, "5");
        host.click("Restock");
        assertTrue(said(alice, "Listing changed; refresh and try again."));
        assertEquals(10, logs.quantity);
        // Selecting the listing again picks up the current revision, so the same 5 now restock it
        // to 15.
        host.click("Oak Log");
        host.click("Restock");
        assertEquals(15, logs.quantity);

        host.chat("/adminshop");
        host.click("Player Shops");
        host.type(0, "bob");
        host.click("Dirt");
        host.click("Remove Slot");
        // The revision changes between the two Remove Slot clicks, so the second click is refused
        // instead of confirming.
        listed("Bob", 0).revision = economy().nextMarketRevision++;
        host.click("Remove Slot");
        assertTrue(said(alice, "Listing changed. Refresh and try again."));
        assertEquals(5, listed("Bob", 0).quantity);
        host.click("DELETE SHOP");
        // Changing the stock between the two DELETE SHOP clicks makes the second click ask again,
        // giving two prompts and no deletion.
        listed("Bob", 0).quantity = 4;
        host.click("DELETE SHOP");
        assertEquals(2, count(alice, "DELETE entire store of Bob?"));
        assertTrue(economy().playerStores.containsKey(uuid("Bob").toString()));

        host.as("Bob");
        host.chat("/adminshop");
        // Bob is not an admin, so the command opens no screen.
        assertNull(host.screen());
        // Sending the delete request straight from the client, twice to pass a two-click
        // confirmation, still leaves the store in place.
        TalvaNorClient.marketSend("admin_delete_shop", uuid("Bob").toString(), "");
        TalvaNorClient.marketSend("admin_delete_shop", uuid("Bob").toString(), "");
        host.deliver();
        assertTrue(economy().playerStores.containsKey(uuid("Bob").toString()));
    }

    @Test
    void pricesNeedAtMostTwoDecimalsAndMustBePositive() {
        host.give("oak_log", 10);
        openShops();
        host.click("Create Listing");
        host.type(0, "5");
        // 2.505 has three decimals and 0 is not positive, so both are refused on the screen.
        host.type(1, "2.505");
        host.click("List Held Item");
        host.type(1, "0");
        host.click("List Held Item");
        assertTrue(screen().contains("Enter a valid quantity and positive price"));
        // A raw create request with price -1 skips the screen check and is refused by the server.
        TalvaNorClient.marketSend("create", "", "5 -1");
        host.deliver();
        assertTrue(said(alice, "Invalid shop request."));
        assertEquals(10, items(alice, "oak_log"));
        assertNull(listed("Alice", 0));
    }

    @Test
    void restockStaysWithinOneStackAndCancelNeedsRoom() {
        // With 60 in stock, restocking 5 would make 65, which is over one stack, while 4 fills it
        // to exactly 64.
        EconomyData.MarketListing logs = listing("Alice", 0, "oak_log", 60, 250);
        host.give("oak_log", 10);
        openShops();
        host.click("My Listings");
        host.click("Oak Log");
        host.type(0, "5");
        host.click("Restock");
        assertTrue(screen().contains("Restock must fit within one native stack"));
        // The payload gives slot 0, an amount of 5 and the listing's current revision, so only the
        // capacity rule can refuse it.
        TalvaNorClient.marketSend("restock", uuid("Alice").toString(), "0 5 " + logs.revision);
        host.deliver();
        assertTrue(said(alice, "Cannot restock: listing capacity is one native stack (64 items)."));
        assertEquals(60, logs.quantity);
        host.type(0, "4");
        host.click("Restock");
        assertEquals(64, logs.quantity);
        // With no free slot, the listing stays at 64 and the 6 remaining logs stay in the
        // inventory.
        for (int i = 0; i < 36; i++) host.give("dirt", 64);
        host.click("Cancel & Reclaim Listing");
        assertTrue(said(alice, "Free up inventory space to reclaim ALL unsold items. Listing remains active."));
        assertEquals(64, logs.quantity);
        assertEquals(6, items(alice, "oak_log"));
    }
}
