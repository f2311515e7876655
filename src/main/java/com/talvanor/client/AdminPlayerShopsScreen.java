/*
 * Admin view of player stores: a searchable, paged store list on the left, a 45-slot grid of the
 * selected store's listings, and price and delete controls. Each action only sends a market
 * request through TalvaNorClient.marketSend. The screen changes state only when receive gets the
 * matching snapshot. An "admin_list" request carries "offset|search" and brings back one page of
 * stores. An "admin_store" request for the selected owner brings back that store's listings, which
 * the edit actions refer to by slot and revision.
 */
package com.talvanor.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.talvanor.TalvaNor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

public final class AdminPlayerShopsScreen extends Screen {
    private static final int MIN_W = 400;
    private static final int MIN_H = 232;
    private static final int ROWS = 10;
    private static final int ROW_HEIGHT = 13;
    private static final int LEFT_BUTTON = 0;

    private final Screen parent;
    private final List<PlayerMarketsClientView.StoreRow> shops = new ArrayList<>();
    private final List<PlayerMarketsClientView.ListingRow> listings = new ArrayList<>();
    private boolean tooSmall;
    private int x0;
    private int y0;
    private int rowOffset;
    /**
     * Count of stores appended so far; also the offset for the next page request.
     */
    private int loaded;
    /**
     * Store count reported by the server for the current search.
     */
    private int total;
    private boolean dragging;
    /**
     * True while a list page is requested and not yet answered, so scrolling cannot send the same
     * page twice.
     */
    private boolean awaitingMore;
    /**
     * init runs again on every resize, so this flag limits the automatic first list request to a
     * single one.
     */
    private boolean opened;
    private String search = "";
    /**
     * UUID string of the selected store, or empty when none is selected.
     */
    private String owner = "";
    private String ownerName = "";
    private String status = "Select a player store.";
    /**
     * Selected grid slot, or -1. It is only kept while a listing exists at that slot.
     */
    private int selectedSlot = -1;
    private EditBox searchBox;
    private EditBox priceBox;
    private Button priceButton;
    private Button removeListingButton;
    private Button deleteShopButton;

    public AdminPlayerShopsScreen(Screen parent) { super(Component.literal("Admin Player Shops")); this.parent = parent; }

    private static void send(String operation, String target, String value) { TalvaNorClient.marketSend(operation, target, value); }

    @Override protected void init() {
        tooSmall = width < MIN_W || height < MIN_H;
        // Centres the fixed 400x232 panel; every widget and drawing position below is offset from
        // x0 and y0.
        x0 = (width - MIN_W) / 2; y0 = (height - MIN_H) / 2;
        // In a window below the minimum size only a Back button is added, so priceButton stays
        // null and refreshButtons returns early.
        if (tooSmall) { addRenderableWidget(Button.builder(Component.literal("Back"), button -> back()).bounds(width / 2 - 40, height / 2 + 18, 80, 20).build()); return; }
        searchBox = addRenderableWidget(new EditBox(font, x0 + 7, y0 + 26, 105, 17, Component.literal("Find store")));
        // The text is restored before the responder is attached, so re-init after a resize does
        // not send a new search.
        searchBox.setMaxLength(80); searchBox.setHint(Component.literal("Find player...")); searchBox.setValue(search);
        // Each edit starts a new search from offset 0 and drops the current selection and loaded
        // pages.
        searchBox.setResponder(value -> { search = value; shops.clear(); rowOffset = total = loaded = 0; owner = ownerName = ""; listings.clear(); selectedSlot = -1; awaitingMore = true; send("admin_list", "", "0|" + value); });
        priceBox = addRenderableWidget(new EditBox(font, x0 + 309, y0 + 91, 83, 17, Component.literal("New unit price"))); priceBox.setMaxLength(20); priceBox.setValue("1.00");
        priceButton = addRenderableWidget(Button.builder(Component.literal("Set Price"), button -> reprice()).bounds(x0 + 309, y0 + 111, 83, 18).build());
        removeListingButton = addRenderableWidget(Button.builder(Component.literal("Remove Slot").withStyle(ChatFormatting.RED), button -> removeListing()).bounds(x0 + 309, y0 + 137, 83, 18).build());
        deleteShopButton = addRenderableWidget(Button.builder(Component.literal("DELETE SHOP").withStyle(ChatFormatting.RED), button -> deleteShop()).bounds(x0 + 309, y0 + 164, 83, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> refresh()).bounds(x0 + 309, y0 + 189, 83, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Back to Admin Shop"), button -> back()).bounds(x0 + 7, y0 + 209, 147, 19).build());
        refreshButtons();
        if (!opened) { opened = true; requestList(0); }
    }

    private void back() { minecraft.gui.setScreen(parent); }
    private void requestList(int offset) { awaitingMore = true; send("admin_list", "", offset + "|" + search); }
    /**
     * Reloads the open store's listings as well as the first page of the list.
     */
    private void refresh() { status = "Refreshing player stores..."; selectedSlot = -1; if (!owner.isEmpty()) send("admin_store", owner, ""); requestList(0); }

    public void receive(PlayerMarketsClientView.Snapshot snapshot) {
        if (snapshot == null) return;
        if ("admin_list".equals(snapshot.type)) {
            // Drops pages answering an older search text, so slow replies cannot mix results from
            // two searches.
            if (snapshot.query != null && !snapshot.query.equals(search)) return;
            if (snapshot.offset == 0) { shops.clear(); loaded = rowOffset = 0; }
            // A page is appended only if it starts exactly where loading stopped, so duplicate or
            // out-of-order pages are skipped. total is still updated from them.
            if (snapshot.offset == loaded && snapshot.shops != null) { shops.addAll(snapshot.shops); loaded += snapshot.shops.size(); }
            total = snapshot.total; awaitingMore = false;
            // If the selected shop no longer exists (removed/purged), clear its panel.
            boolean stillPresent = shops.stream().anyMatch(s -> s.uuid.equals(owner));
            // The selection is cleared only once every page is loaded, because until then the
            // store may simply be on a page not yet fetched.
            if (!stillPresent && loaded >= total) { owner = ""; ownerName = ""; selectedSlot = -1; listings.clear(); }
            if (owner.isEmpty() && !shops.isEmpty()) select(shops.get(0).uuid);
        } else if ("admin_store".equals(snapshot.type)) {
            // Ignores store details that arrive after the admin has picked another store.
            if (!snapshot.owner.equals(owner)) return;
            ownerName = snapshot.ownerName == null ? "Store" : snapshot.ownerName;
            listings.clear(); if (snapshot.listings != null) listings.addAll(snapshot.listings);
            listings.sort(Comparator.comparingInt(row -> row.slot));
            // Drops the selected slot if that listing is gone, then refills the price box from the
            // listing if it is still there.
            if (bySlot(selectedSlot) == null) selectedSlot = -1;
            PlayerMarketsClientView.ListingRow selected = bySlot(selectedSlot);
            // Removes the leading character of the formatted amount and keeps the rest as the
            // editable number.
            if (selected != null) priceBox.setValue(TalvaNor.money(selected.price).substring(1));
        }
        refreshButtons();
    }

    private void refreshButtons() {
        if (priceButton == null) return; boolean selected = bySlot(selectedSlot) != null;
        priceButton.active = selected; removeListingButton.active = selected; deleteShopButton.active = !owner.isEmpty();
    }

    private PlayerMarketsClientView.ListingRow bySlot(int slot) {
        for (PlayerMarketsClientView.ListingRow row : listings) if (row.slot == slot) return row;
        return null;
    }

    private void select(String store) {
        owner = store; ownerName = "Loading..."; selectedSlot = -1; listings.clear(); send("admin_store", store, ""); refreshButtons();
    }

    /**
     * Asks for the next page only when no request is pending and the server reports more stores.
     */
    private void fetchMore() { if (!awaitingMore && loaded < total) requestList(loaded); }

    private void reprice() {
        PlayerMarketsClientView.ListingRow row = bySlot(selectedSlot); if (row == null) return;
        try {
            // A zero or negative price throws into the same catch as unparsable text, so both show
            // one message.
            BigDecimal price = new BigDecimal(priceBox.getValue()); if (price.signum() <= 0) throw new NumberFormatException();
            // The value is "slot revision price", e.g. "3 7 2.50". toPlainString avoids exponent
            // forms such as 1E+3.
            send("admin_reprice", owner, row.slot + " " + row.revision + " " + price.toPlainString()); status = "Price edit submitted. Server will validate and save.";
        } catch (RuntimeException invalid) { status = "Enter a positive price in dollars, such as 2.50."; }
    }

    private void removeListing() {
        PlayerMarketsClientView.ListingRow row = bySlot(selectedSlot); if (row == null) return;
        // Each click sends one request; the status text tells the admin that two clicks are
        // needed.
        send("admin_remove_listing", owner, row.slot + " " + row.revision); status = "Remove Slot: click TWICE within 15s. Stock is deleted, NOT returned.";
    }

    private void deleteShop() { if (owner.isEmpty()) return; send("admin_delete_shop", owner, ""); status = "DELETE SHOP: click TWICE within 15s. ALL stored items are deleted."; }

    private ItemStack icon(PlayerMarketsClientView.ListingRow row) {
        if (row == null || row.stackJson == null || minecraft.level == null) return ItemStack.EMPTY;
        // The stack JSON is decoded with the level's registries on every call. Any decode failure
        // yields an empty stack, and empty stacks are not drawn.
        try { return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, minecraft.level.registryAccess()), JsonParser.parseString(row.stackJson)).result().orElse(ItemStack.EMPTY); }
        catch (RuntimeException corrupt) { return ItemStack.EMPTY; }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, 0xCF10151F);
        if (tooSmall) { g.centeredText(font, "Admin Player Shops requires 400x232 GUI pixels.", width / 2, height / 2 - 15, 0xFFFFD76A); super.extractRenderState(g, mouseX, mouseY, delta); return; }
        g.fill(x0, y0, x0 + 400, y0 + 232, 0xFF313845); g.text(font, "Admin Player Shops", x0 + 9, y0 + 9, 0xFFFFFFFF, true); g.text(font, "Stores: " + total, x0 + 7, y0 + 49, 0xFFE0E7F1, false);
        g.fill(x0 + 6, y0 + 62, x0 + 119, y0 + 196, 0xFF252B35);
        // Draws up to 10 loaded stores from rowOffset. Labels wider than 98 pixels are cut to 89
        // and given "...".
        for (int i = 0; i < ROWS; i++) { int index = rowOffset + i; int y = y0 + 64 + i * ROW_HEIGHT; if (index >= shops.size()) break; PlayerMarketsClientView.StoreRow row = shops.get(index); g.fill(x0 + 8, y, x0 + 110, y + 12, row.uuid.equals(owner) ? 0xFF66542C : 0xFF373E4A); String label = row.name + " (" + row.listingCount + ")"; if (font.width(label) > 98) label = font.plainSubstrByWidth(label, 89) + "..."; g.text(font, label, x0 + 10, y + 2, 0xFFFFFFFF, false); }
        // Scrollbar sizing uses the larger of the loaded and total counts, and at least the 10
        // visible rows. With total 40 the thumb is max(12, 130*10/40) = 32, its range is 98, and
        // its top is 98*rowOffset/30.
        int viewport = ROWS, scrollable = Math.max(viewport, Math.max(shops.size(), total)), track = 130, thumb = Math.max(12, track * viewport / scrollable), top = y0 + 64, range = track - thumb; g.fill(x0 + 112, y0 + 64, x0 + 117, y0 + 194, 0xFF161B24); int thumbTop = range * rowOffset / Math.max(1, scrollable - viewport); g.fill(x0 + 112, top + thumbTop, x0 + 117, top + thumbTop + thumb, 0xFFABB4BD);
        g.text(font, ownerName.isBlank() ? "Select shop" : font.plainSubstrByWidth(ownerName, 166), x0 + 124, y0 + 25, 0xFFECDDAA, false);
        // Slot i is drawn at column i % 9 and row i / 9 on a 20-pixel pitch. Only filled slots get
        // an item and a hover tooltip.
        for (int i = 0; i < 45; i++) { int sx = x0 + 124 + i % 9 * 20, sy = y0 + 41 + i / 9 * 20; PlayerMarketsClientView.ListingRow row = bySlot(i); g.fill(sx, sy, sx + 19, sy + 19, i == selectedSlot ? 0xFF9D8641 : 0xFF474F5C); if (row != null) { ItemStack stack = icon(row); if (!stack.isEmpty()) { g.item(stack, sx + 1, sy + 1); if (mouseX >= sx && mouseX < sx + 19 && mouseY >= sy && mouseY < sy + 19) g.setTooltipForNextFrame(font, stack, mouseX, mouseY); } } }
        g.text(font, "Slots: " + listings.size() + " / 45", x0 + 125, y0 + 147, 0xFFC7D3DC, false);
        PlayerMarketsClientView.ListingRow selected = bySlot(selectedSlot);
        if (selected != null) { String name = selected.itemName == null ? "Item" : selected.itemName; g.text(font, font.plainSubstrByWidth(name, 166), x0 + 125, y0 + 160, 0xFFE5EEF6, false); g.text(font, "Stock: " + selected.quantity + "  Price: " + TalvaNor.money(selected.price), x0 + 125, y0 + 173, 0xFFFFD76A, false); } else g.text(font, "Select an item to edit", x0 + 125, y0 + 161, 0xFFBCC7D5, false);
        g.text(font, "New price ($)", x0 + 309, y0 + 78, 0xFFE5EEF6, false); g.text(font, "2-click delete", x0 + 309, y0 + 130, 0xFFFFA0A0, false); if (!status.isBlank()) g.text(font, font.plainSubstrByWidth(status, 390), x0 + 7, y0 + 199, 0xFFFFD76A, false);
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /**
     * Maps the cursor's place on the 130-pixel track to a row among the loaded stores. With 25
     * loaded and the cursor 65 pixels down, this gives 12, which is inside the cap of 15. It
     * fetches more once the view is within 2 rows of the loaded end.
     */
    private void scrollTo(double mouseY) { int maxOffset = Math.max(0, shops.size() - ROWS); rowOffset = Math.max(0, Math.min(maxOffset, (int)((mouseY - (y0 + 64)) * Math.max(1, shops.size()) / 130.0))); if (rowOffset + ROWS >= shops.size() - 2) fetchMore(); }
    /**
     * The grid hit area is 180x100, exactly 9x5 cells of 20. Clicking 45 pixels right and 25 down
     * gives row 1, column 2, slot 11. Clicking an empty slot clears the selection.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { if (!tooSmall && event.button() == LEFT_BUTTON) { double mouseX = event.x(), mouseY = event.y(); if (mouseX >= x0 + 8 && mouseX < x0 + 111 && mouseY >= y0 + 64 && mouseY < y0 + 194) { int row = rowOffset + (int) ((mouseY - y0 - 64.0) / ROW_HEIGHT); if (row >= 0 && row < shops.size()) { select(shops.get(row).uuid); return true; } } if (mouseX >= x0 + 111 && mouseX < x0 + 119 && mouseY >= y0 + 64 && mouseY < y0 + 194) { dragging = true; setDragging(true); scrollTo(mouseY); return true; } if (mouseX >= x0 + 124 && mouseX < x0 + 304 && mouseY >= y0 + 41 && mouseY < y0 + 141) { int slot = (int) (mouseY - y0 - 41.0) / 20 * 9 + (int) (mouseX - x0 - 124.0) / 20; selectedSlot = bySlot(slot) == null ? -1 : slot; PlayerMarketsClientView.ListingRow selected = bySlot(selectedSlot); if (selected != null) priceBox.setValue(TalvaNor.money(selected.price).substring(1)); refreshButtons(); return true; } } return super.mouseClicked(event, doubleClick); }
    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { if (dragging) { scrollTo(event.y()); return true; } return super.mouseDragged(event, dx, dy); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { if (dragging && event.button() == LEFT_BUTTON) { dragging = false; setDragging(false); return true; } return super.mouseReleased(event); }
    /**
     * A positive wheel amount moves the list up one row and a negative one moves it down. The
     * offset is clamped to the loaded stores.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) { if (!tooSmall && mouseX >= x0 + 6 && mouseX < x0 + 119 && mouseY >= y0 + 60 && mouseY < y0 + 196) { rowOffset = Math.max(0, Math.min(Math.max(0, shops.size() - ROWS), rowOffset - (amountY > 0 ? 1 : -1))); if (rowOffset + ROWS >= shops.size() - 2) fetchMore(); return true; } return super.mouseScrolled(mouseX, mouseY, amountX, amountY); }
}
