/*
 * Client-side screen for browsing, searching and managing player-run shops, drawn as a full
 * layout, a compact layout, or only a notice with a Back button when the window is too small. Each
 * server request goes through TalvaNorClient.marketSend, and receive applies the "list" and
 * "store" snapshots that come back. A list request carries "offset|filter" and fills the paged
 * store directory. Picking a store sends a "store" request whose reply fills the 45-slot listing
 * grid. The mode tabs choose which widgets show and what is requested, and refreshButtons gates
 * the actions on the selected listing and on whether the shown store is the local player's.
 */
package com.talvanor.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.talvanor.TalvaNor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;

public final class PlayerShopsScreen extends Screen {
    /**
     * The full layout needs at least FULL_W by FULL_H. Below that and down to MIN_W by MIN_H the
     * compact panel is used, and under the minimum only the notice and Back button are built.
     */
    private static final int FULL_W = 540;
    private static final int FULL_H = 292;
    private static final int MIN_W = 400;
    private static final int MIN_H = 232;
    private static final int LEFT_BUTTON = 0;
    /**
     * Directory rows in the full layout; the compact layout takes its count from visibleRows
     * instead.
     */
    private static final int ROWS = 9;
    /**
     * init maps tab button i to Mode.values()[i], so this order must match the names array there.
     */
    private enum Mode { BROWSE, CREATE, MINE, SEARCH }

    private final Screen parent;
    private Mode mode = Mode.BROWSE;
    /**
     * init runs again whenever the screen is re-laid out, so this flag keeps the "open" request to
     * once per screen instance.
     */
    private boolean opened = false;
    private boolean tooSmall = false;
    private boolean compact = false;
    private boolean dragging = false;
    /**
     * Set while a list page is outstanding so fetchMore does not ask twice; any list snapshot
     * clears it.
     */
    private boolean awaitingMore = false;
    /**
     * Top-left corner of the centred panel, recomputed on every init and used by drawing and
     * hit-testing alike.
     */
    private int x0;
    private int y0;
    /**
     * Index of the first store shown in the directory, kept within 0..shops.size() minus the
     * visible rows by the scroll handlers.
     */
    private int rowOffset = 0;
    /**
     * Stores received so far in one unbroken run from offset 0; it is also the offset of the next
     * page to request.
     */
    private int loaded = 0;
    private int total = 0;
    /**
     * UUID string of the store shown in the grid, empty when none; refreshButtons compares it with
     * localId to decide ownership.
     */
    private String owner = "";
    private String ownerName = "";
    private String search = "";
    private String status = "Select a store to browse.";
    /**
     * Always an element of listings or null; it is cleared whenever listings is rebuilt.
     */
    private PlayerMarketsClientView.ListingRow selected;
    private final List<PlayerMarketsClientView.StoreRow> shops = new ArrayList<>();
    private final List<PlayerMarketsClientView.ListingRow> listings = new ArrayList<>();
    private EditBox searchField;
    private EditBox quantityField;
    private EditBox priceField;
    private Button buyBtn;
    private Button createBtn;
    private Button restockBtn;
    private Button cancelBtn;
    private Button priceBtn;

    public PlayerShopsScreen(Screen parent) {
        super(Component.literal("Player Shops"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Example: a 450 by 260 window is not too small (450 >= 400, 260 >= 232) but is compact
        // (450 < 540), so the 400-wide panel starts at x0 = (450 - 400) / 2 = 25.
        tooSmall = width < MIN_W || height < MIN_H;
        compact = width < FULL_W || height < FULL_H;
        int viewW = compact ? MIN_W : FULL_W;
        int viewH = compact ? MIN_H : FULL_H;
        x0 = (width - viewW) / 2;
        y0 = (height - viewH) / 2;
        if (tooSmall) {
            addRenderableWidget(Button.builder(Component.literal("Back"), b -> back())
                    .bounds(width / 2 - 38, height / 2 + 18, 76, 20).build());
            return;
        }

        String[] names = {"Browse Listings", "Create Listing", "My Listings", "Search"};
        for (int i = 0; i < names.length; i++) {
            // Captured per iteration so each tab's lambda switches to its own mode.
            Mode target = Mode.values()[i];
            addRenderableWidget(Button.builder(Component.literal(names[i]), b -> mode(target))
                    .bounds(compact ? x0 + 5 + i * 98 : x0 + 10 + i * 133,
                            compact ? y0 + 24 : y0 + 31, compact ? 96 : 126, compact ? 18 : 19).build());
        }
        searchField = addRenderableWidget(new EditBox(font, compact ? x0 + 8 : x0 + 10,
                compact ? y0 + 48 : y0 + 61, compact ? 104 : 130, compact ? 17 : 18,
                Component.literal("Search player shops")));
        searchField.setMaxLength(80);
        searchField.setHint(Component.literal("Player or item..."));
        // Restores text typed before a re-layout; the responder is attached afterwards, so this
        // does not fire a request.
        searchField.setValue(search);
        searchField.setResponder(value -> {
            search = value;
            // In search mode each keystroke drops the shown store and reloads the directory from
            // offset 0 with the new filter.
            if (mode == Mode.SEARCH) {
                owner = "";
                ownerName = "";
                listings.clear();
                selected = null;
                rowOffset = 0;
                awaitingMore = true;
                TalvaNorClient.marketSend("list", "", "0|" + search);
            }
        });

        // Quantity, price and action widgets share this right-hand column.
        int formX = compact ? x0 + 309 : x0 + 352;
        int formW = compact ? 82 : 173;
        quantityField = addRenderableWidget(new EditBox(font, formX, compact ? y0 + 116 : y0 + 136, formW,
                compact ? 17 : 18, Component.literal("Quantity")));
        quantityField.setMaxLength(5);
        quantityField.setValue("1");
        priceField = addRenderableWidget(new EditBox(font, formX, compact ? y0 + 149 : y0 + 168, formW,
                compact ? 17 : 18, Component.literal("Unit price ($)")));
        priceField.setMaxLength(20);
        priceField.setValue("1.00");

        int actionY = compact ? y0 + 171 : y0 + 199;
        // Buy and create use the same bounds; refreshButtons makes at most one of them visible per
        // mode.
        buyBtn = addRenderableWidget(Button.builder(Component.literal(compact ? "Buy" : "Purchase Quantity"), b -> buy())
                .bounds(formX, actionY, formW, compact ? 17 : 19).build());
        createBtn = addRenderableWidget(Button.builder(Component.literal(compact ? "List" : "List Held Item"), b -> create())
                .bounds(formX, actionY, formW, compact ? 17 : 19).build());
        restockBtn = addRenderableWidget(Button.builder(Component.literal(compact ? "Add" : "Restock"), b -> restock())
                .bounds(formX, actionY, compact ? 39 : 83, compact ? 17 : 19).build());
        // Restock and Set Price share one row, split into two narrower buttons.
        priceBtn = addRenderableWidget(Button.builder(Component.literal(compact ? "Price" : "Set Price"), b -> reprice())
                .bounds(compact ? formX + 43 : x0 + 440, actionY, compact ? 39 : 85, compact ? 17 : 19).build());
        cancelBtn = addRenderableWidget(Button.builder(Component.literal(compact ? "Cancel" : "Cancel & Reclaim Listing"),
                b -> cancel()).bounds(formX, compact ? y0 + 190 : y0 + 222, formW, compact ? 17 : 19).build());
        addRenderableWidget(Button.builder(Component.literal(compact ? "Back" : "Back to Item Shop"), b -> back())
                .bounds(compact ? x0 + 7 : x0 + 10, compact ? y0 + 210 : y0 + 264, compact ? 91 : 155,
                        compact ? 18 : 20).build());
        // Reapplies visibility for the current mode, since every widget was just rebuilt.
        refreshButtons();
        if (!opened) {
            opened = true;
            TalvaNorClient.marketSend("open", "", "");
        }
    }

    private void mode(Mode next) {
        mode = next;
        selected = null;
        status = "";
        // Browse and search start from an empty grid until a store is picked or auto-selected by
        // receive.
        if (next == Mode.BROWSE || next == Mode.SEARCH) {
            owner = "";
            ownerName = "";
            listings.clear();
        }
        // The seller views load the local player's own store; the others reload directory page 0,
        // with the filter only in search mode.
        if (next == Mode.MINE || next == Mode.CREATE) {
            String id = localId();
            if (!id.isEmpty()) TalvaNorClient.marketSend("store", id, "");
        } else {
            rowOffset = 0;
            awaitingMore = true;
            TalvaNorClient.marketSend("list", "", "0|" + (next == Mode.SEARCH ? search : ""));
        }
        refreshButtons();
    }

    /**
     * Empty when no player exists, which also keeps the own-store request from being sent.
     */
    private String localId() { return minecraft.player == null ? "" : minecraft.player.getUUID().toString(); }

    private void refreshButtons() {
        // Nothing to update until a full or compact layout has built the form widgets.
        if (buyBtn == null) return;
        // True only when the shown store belongs to the local player; buying is then blocked and
        // seller actions enabled.
        boolean own = owner.equals(localId());
        searchField.setVisible(mode == Mode.SEARCH);
        priceField.setVisible(mode == Mode.CREATE || mode == Mode.MINE);
        buyBtn.visible = mode == Mode.BROWSE || mode == Mode.SEARCH;
        buyBtn.active = selected != null && !own;
        createBtn.visible = mode == Mode.CREATE;
        restockBtn.visible = mode == Mode.MINE;
        cancelBtn.visible = mode == Mode.MINE;
        priceBtn.visible = mode == Mode.MINE;
        // Seller actions need both a selected listing and ownership.
        restockBtn.active = cancelBtn.active = priceBtn.active = selected != null && own;
    }

    private void back() {
        // Back and onClose both send "close" so the server is told however the screen is left.
        TalvaNorClient.marketSend("close", "", "");
        minecraft.gui.setScreen(parent);
    }

    @Override public void onClose() { TalvaNorClient.marketSend("close", "", ""); super.onClose(); }

    public void receive(PlayerMarketsClientView.Snapshot snap) {
        if (snap == null) return;
        if ("list".equals(snap.type)) {
            // Offset 0 marks a fresh directory, so earlier pages and the scroll position are
            // dropped.
            if (snap.offset == 0) {
                shops.clear();
                loaded = 0;
                rowOffset = 0;
            }
            // Only append pages that continue exactly where the loaded list ends
            if (snap.offset == loaded && snap.shops != null) {
                shops.addAll(snap.shops);
                loaded += snap.shops.size();
            }
            total = snap.total;
            awaitingMore = false;
            // With no store shown yet, the first store in the directory is opened automatically.
            if ((mode == Mode.BROWSE || mode == Mode.SEARCH) && !shops.isEmpty() && owner.isEmpty()) {
                selectShop(shops.get(0).uuid);
            }
            // An empty result leaves nothing to show, so the store view is cleared too.
            if (shops.isEmpty() && (mode == Mode.BROWSE || mode == Mode.SEARCH)) {
                owner = "";
                ownerName = "";
                listings.clear();
                selected = null;
            }
        } else if ("store".equals(snap.type)) {
            owner = snap.owner == null ? "" : snap.owner;
            ownerName = snap.ownerName == null ? "Player Shop" : snap.ownerName;
            // Remembers the selected slot so the selection can survive a refresh of the same
            // store.
            int previous = selected == null ? -1 : selected.slot;
            listings.clear();
            if (snap.listings != null) listings.addAll(snap.listings);
            // Sorted by slot so bySlot and the grid see a stable order.
            listings.sort(Comparator.comparingInt(e -> e.slot));
            selected = null;
            // Re-selects the row with the remembered slot; if it no longer exists the selection
            // stays null.
            for (PlayerMarketsClientView.ListingRow l : listings) if (l.slot == previous) { selected = l; break; }
            if (selected != null && mode == Mode.MINE && priceField != null) {
                // Drop the leading currency symbol from the formatted price
                priceField.setValue(TalvaNor.money(selected.price).substring(1));
            }
        }
        refreshButtons();
    }

    /**
     * Shows a placeholder name until the store snapshot for this UUID arrives.
     */
    private void selectShop(String uuid) {
        owner = uuid;
        selected = null;
        listings.clear();
        ownerName = "Loading...";
        TalvaNorClient.marketSend("store", uuid, "");
        refreshButtons();
    }

    private void fetchMore() {
        // Asks for the page starting at loaded, with the same filter rule as mode(), unless a page
        // is pending or everything is loaded.
        if (!awaitingMore && loaded < total) {
            awaitingMore = true;
            TalvaNorClient.marketSend("list", "", loaded + "|" + (mode == Mode.SEARCH ? search : ""));
        }
    }

    private void buy() {
        if (selected == null) return;
        try {
            int n = Integer.parseInt(quantityField.getValue());
            // Out-of-range counts reuse the parse-failure path so both give the same message; a
            // listing with 10 in stock accepts 1 to 10.
            if (n < 1 || n > selected.quantity) throw new NumberFormatException();
            sendListing("buy", n); status = "Purchase submitted; awaiting server validation.";
        } catch (NumberFormatException ex) { status = "Select a valid quantity up to available stock."; }
    }

    /**
     * Maximum stack size of the main-hand item, or 0 when nothing is held; it caps the quantity of
     * a new listing.
     */
    private int heldStackLimit() {
        if (minecraft.player == null) return 0;
        ItemStack held = minecraft.player.getMainHandItem();
        return held.isEmpty() ? 0 : held.getMaxStackSize();
    }

    private void create() {
        try {
            int n = Integer.parseInt(quantityField.getValue());
            int maximum = heldStackLimit();
            // A limit below 1 means an empty hand, so that message comes before the range check.
            if (maximum < 1) {
                status = "Hold the item you want to list in your main hand."; return;
            }
            if (n < 1 || n > maximum) {
                status = "Maximum per listing: " + maximum + " items (one native stack)."; return;
            }
            // Catching RuntimeException also covers a malformed decimal from the BigDecimal
            // constructor; zero or negative prices are routed to the same message.
            BigDecimal price = new BigDecimal(priceField.getValue());
            if (price.signum() <= 0) throw new NumberFormatException();
            // Payload is "count price", for example "32 2.5", with no store id.
            TalvaNorClient.marketSend("create", "", n + " " + price.toPlainString());
            status = "Listing submitted; server checks actual inventory and capacity.";
        } catch (RuntimeException ex) {
            status = "Enter a valid quantity and positive price, e.g. 32 and 2.50.";
        }
    }
    private void restock() {
        if (selected == null) return;
        try {
            int n = Integer.parseInt(quantityField.getValue());
            // Room left is maxQuantity minus quantity, e.g. 64 - 50 = 14; when quantity exceeds
            // maxQuantity the upper bound is negative and every count fails.
            if (n < 1 || n > selected.maxQuantity - selected.quantity) throw new NumberFormatException();
            sendListing("restock", n); status = "Restock submitted.";
        } catch (NumberFormatException ex) { status = "Restock must fit within one native stack; legacy overstock cannot be restocked."; }
    }
    /**
     * Cancel sends a count of 0 through the shared listing payload.
     */
    private void cancel() { if (selected != null) { sendListing("cancel", 0); status = "Cancellation submitted; inventory space will be validated."; } }
    private void reprice() {
        if (selected == null) return;
        try {
            BigDecimal price = new BigDecimal(priceField.getValue());
            if (price.signum() <= 0) throw new NumberFormatException();
            // Payload is "slot revision price", addressed to the shown store.
            TalvaNorClient.marketSend("reprice", owner, selected.slot + " " + selected.revision + " " + price.toPlainString());
            status = "Price update submitted.";
        } catch (RuntimeException ex) { status = "Enter a valid positive price, e.g. 2.50."; }
    }
    /**
     * Payload is "slot count revision" with the shown store's owner as id; callers check selected
     * for null first.
     */
    private void sendListing(String op, int count) {
        TalvaNorClient.marketSend(op, owner, selected.slot + " " + count + " " + selected.revision);
    }

    /**
     * Linear search; returns null for empty slots, which the grid draws as blank cells.
     */
    private PlayerMarketsClientView.ListingRow bySlot(int slot) {
        for (PlayerMarketsClientView.ListingRow l : listings) if (l.slot == slot) return l;
        return null;
    }

    /**
     * Decodes the listing's JSON with registry-aware ops; a missing world, bad JSON or a codec
     * error all give an empty stack, which is not drawn.
     */
    private ItemStack icon(PlayerMarketsClientView.ListingRow l) {
        if (l == null || l.stackJson == null || minecraft.level == null) return ItemStack.EMPTY;
        try {
            return ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, minecraft.level.registryAccess()),
                    JsonParser.parseString(l.stackJson)).result().orElse(ItemStack.EMPTY);
        } catch (RuntimeException ignored) { return ItemStack.EMPTY; }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Dimmed backdrop over the whole window, drawn before any layout branch.
        g.fill(0, 0, width, height, 0xCF10151F);
        if (tooSmall) {
            g.centeredText(font, "Player Shops needs at least the same window size as Item Shop.",
                    width / 2, height / 2 - 15, 0xFFFFD76A);
            super.extractRenderState(g, mouseX, mouseY, delta);
            return;
        }
        if (compact) {
            renderCompact(g, mouseX, mouseY);
            super.extractRenderState(g, mouseX, mouseY, delta);
            return;
        }
        g.fill(x0, y0, x0 + FULL_W, y0 + FULL_H, 0xFF313845);
        g.text(font, "Player Shops", x0 + 10, y0 + 11, 0xFFFFFFFF, true);
        g.text(font, "45 listings per shop  |  1 native stack per listing", x0 + 110, y0 + 12, 0xFFD0D8E0, false);
        g.fill(x0 + 7, y0 + 57, x0 + 146, y0 + 258, 0xFF252B35);
        g.fill(x0 + 151, y0 + 57, x0 + 345, y0 + 258, 0xFF252B35);
        g.fill(x0 + 348, y0 + 57, x0 + 533, y0 + 258, 0xFF252B35);
        g.text(font, "Active Player Stores (" + total + ")", x0 + 11, y0 + 78, 0xFFE7E9EF, false);
        if (mode != Mode.SEARCH) g.text(font, "Scroll to browse", x0 + 12, y0 + 92, 0xFF9FAAB7, false);

        // Rows are 15 pixels apart, matching rowHeight() for the full layout.
        int listY = y0 + 110;
        for (int i = 0; i < ROWS; i++) {
            int index = rowOffset + i;
            int yy = listY + i * 15;
            if (index >= shops.size()) break;
            PlayerMarketsClientView.StoreRow shop = shops.get(index);
            g.fill(x0 + 11, yy, x0 + 135, yy + 14,
                    shop.uuid.equals(owner) ? 0xFF66542C : 0xFF373E4A);
            String label = shop.name + " (" + shop.listingCount + ")";
            // Labels wider than 118 pixels are cut to 107 so the added "..." still fits the row.
            if (font.width(label) > 118) label = font.plainSubstrByWidth(label, 107) + "...";
            g.text(font, label, x0 + 13, yy + 3, 0xFFFFFFFF, false);
        }
        int scrollbar = x0 + 137;
        int top = y0 + 110;
        int h = ROWS * 15;
        g.fill(scrollbar, top, scrollbar + 5, top + h, 0xFF15181C);
        // The scroll range covers at least ROWS rows and the larger of the server total and the
        // loaded count, so stores not yet fetched count too.
        int all = Math.max(ROWS, Math.max(total, shops.size()));
        // Example: total 30 gives thumb = max(12, 135 * 9 / 30) = 40 and max = 21; at rowOffset 21
        // the thumb top is 95 * 21 / 21 = 95 pixels down, ending at the track bottom.
        int thumb = Math.max(12, h * ROWS / all);
        int max = Math.max(1, all - ROWS);
        g.fill(scrollbar, top + (h - thumb) * rowOffset / max, scrollbar + 5,
                top + (h - thumb) * rowOffset / max + thumb, 0xFFABB4BD);

        String head = ownerName.isBlank() ? "Select a store" : ownerName + "'s Shop";
        if (font.width(head) > 186) head = font.plainSubstrByWidth(head, 174) + "...";
        g.text(font, head, x0 + 155, y0 + 63, 0xFFF8E5AC, true);
        // Slot i sits in column i % 9 and row i / 9 of a 9 by 5 grid of 20-pixel cells, e.g. slot
        // 11 is column 2, row 1.
        for (int i = 0; i < 45; i++) {
            int px = x0 + 156 + (i % 9) * 20;
            int py = y0 + 84 + (i / 9) * 20;
            PlayerMarketsClientView.ListingRow listing = bySlot(i);
            // Compared by reference, since selected always comes from listings.
            int fill = listing != null && listing == selected ? 0xFF9D8641 : 0xFF474F5C;
            g.fill(px, py, px + 19, py + 19, fill);
            if (listing != null) {
                ItemStack item = icon(listing);
                if (!item.isEmpty()) {
                    g.item(item, px + 1, py + 1);
                    if (mouseX >= px && mouseX < px + 19 && mouseY >= py && mouseY < py + 19) {
                        g.setTooltipForNextFrame(font, item, mouseX, mouseY);
                    }
                }
            }
        }
        g.text(font, "Click listing to view stock / price", x0 + 155, y0 + 197, 0xFFC4CDD9, false);
        g.text(font, "Slots used: " + listings.size() + " / 45", x0 + 155, y0 + 212, 0xFFE6E9EF, false);
        g.text(font, "Seller controls in My Listings", x0 + 155, y0 + 227, 0xFFB2C2D0, false);

        g.text(font, "Store Details", x0 + 352, y0 + 66, 0xFFFFFFFF, true);
        if (selected != null) {
            String item = selected.itemName == null ? "Item" : selected.itemName;
            if (font.width(item) > 170) item = font.plainSubstrByWidth(item, 159) + "...";
            g.text(font, item, x0 + 352, y0 + 84, 0xFFE4E8ED, false);
            g.text(font, "Stock: " + selected.quantity + " / " + selected.maxQuantity
                            + (selected.quantity > selected.maxQuantity ? " (legacy)" : ""),
                    x0 + 352, y0 + 99, 0xFFCDDAE9, false);
            g.text(font, "Price: " + TalvaNor.money(selected.price) + " each",
                    x0 + 352, y0 + 113, 0xFFFFD76A, false);
        } else {
            g.text(font, mode == Mode.CREATE ? "Hold merchandise in hotbar" : "Select a listing",
                    x0 + 352, y0 + 85, 0xFFBEC8D3, false);
        }
        // In create mode the label shows the held item's stack limit, the same cap create()
        // checks.
        g.text(font, mode == Mode.CREATE ? "Quantity (max " + heldStackLimit() + "):"
                        : "Quantity:",
                x0 + 352, y0 + 124, 0xFFE1E6EA, false);
        if (mode == Mode.CREATE || mode == Mode.MINE)
            g.text(font, mode == Mode.CREATE ? "Unit price in $:" : "Change unit price ($):",
                    x0 + 352, y0 + 156, 0xFFE1E6EA, false);
        if (!status.isEmpty()) {
            // Status text is cut to fit the bottom line of the panel, leaving space for the
            // ellipsis.
            String shown = font.width(status) > 506 ? font.plainSubstrByWidth(status, 490) + "..." : status;
            g.text(font, shown, x0 + 11, y0 + 248, 0xFFFFD76A, false);
        }
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /**
     * Same structure as the full layout with smaller geometry; directory placement comes from the
     * shared helpers used by mouse handling.
     */
    private void renderCompact(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.fill(x0, y0, x0 + MIN_W, y0 + MIN_H, 0xFF313845);
        g.text(font, "Player Shops", x0 + 7, y0 + 7, 0xFFFFFFFF, true);
        g.text(font, "45 slots / shop  |  1 stack / listing", x0 + 109, y0 + 8, 0xFFD0D8E0, false);
        g.fill(x0 + 5, y0 + 45, x0 + 118, y0 + 199, 0xFF252B35);
        g.fill(x0 + 121, y0 + 45, x0 + 306, y0 + 199, 0xFF252B35);
        g.fill(x0 + 308, y0 + 45, x0 + 395, y0 + 208, 0xFF252B35);
        if (mode != Mode.SEARCH) g.text(font, "Stores (" + total + ")", x0 + 9, y0 + 52, 0xFFE7E9EF, false);
        else g.text(font, "Search stores", x0 + 9, y0 + 69, 0xFFDAE1EA, false);

        // Search mode moves the directory down and shows one row fewer to leave room for the
        // search field.
        int listY = directoryTop();
        int rows = visibleRows();
        for (int i = 0; i < rows; i++) {
            int index = rowOffset + i;
            int yy = listY + i * 13;
            if (index >= shops.size()) break;
            PlayerMarketsClientView.StoreRow shop = shops.get(index);
            g.fill(x0 + 8, yy, x0 + 108, yy + 12,
                    shop.uuid.equals(owner) ? 0xFF66542C : 0xFF373E4A);
            String label = shop.name + " (" + shop.listingCount + ")";
            if (font.width(label) > 96) label = font.plainSubstrByWidth(label, 86) + "...";
            g.text(font, label, x0 + 9, yy + 2, 0xFFFFFFFF, false);
        }
        int scrollbar = x0 + 111;
        int h = rows * 13;
        g.fill(scrollbar, listY, scrollbar + 5, listY + h, 0xFF15181C);
        // Same thumb math as the full layout, with 13-pixel rows and a minimum thumb of 11.
        int all = Math.max(rows, Math.max(total, shops.size()));
        int thumb = Math.max(11, h * rows / all);
        int max = Math.max(1, all - rows);
        int trackY = listY + (h - thumb) * rowOffset / max;
        g.fill(scrollbar, trackY, scrollbar + 5, trackY + thumb, 0xFFABB4BD);

        String heading = ownerName.isBlank() ? "Select a store" : ownerName + "'s Shop";
        if (font.width(heading) > 174) heading = font.plainSubstrByWidth(heading, 163) + "...";
        g.text(font, heading, x0 + 124, y0 + 47, 0xFFF8E5AC, true);
        // Grid cells keep the full layout's 20-pixel pitch; only the origin moves.
        for (int i = 0; i < 45; i++) {
            int px = x0 + 124 + (i % 9) * 20;
            int py = y0 + 59 + (i / 9) * 20;
            PlayerMarketsClientView.ListingRow listing = bySlot(i);
            g.fill(px, py, px + 19, py + 19,
                    listing != null && listing == selected ? 0xFF9D8641 : 0xFF474F5C);
            if (listing != null) {
                ItemStack item = icon(listing);
                if (!item.isEmpty()) {
                    g.item(item, px + 1, py + 1);
                    if (mouseX >= px && mouseX < px + 19 && mouseY >= py && mouseY < py + 19) {
                        g.setTooltipForNextFrame(font, item, mouseX, mouseY);
                    }
                }
            }
        }
        g.text(font, listings.size() + "/45 listings", x0 + 125, y0 + 167, 0xFFCDD8E5, false);
        g.text(font, "Click item for details", x0 + 125, y0 + 180, 0xFFADBACA, false);
        g.text(font, "Details", x0 + 310, y0 + 50, 0xFFFFFFFF, true);
        if (selected != null) {
            String name = selected.itemName == null ? "Item" : selected.itemName;
            if (font.width(name) > 80) name = font.plainSubstrByWidth(name, 70) + "...";
            g.text(font, name, x0 + 310, y0 + 65, 0xFFE4E8ED, false);
            g.text(font, "Stock: " + selected.quantity, x0 + 310, y0 + 78, 0xFFCDDAE9, false);
            String price = TalvaNor.money(selected.price);
            if (font.width(price) > 80) price = font.plainSubstrByWidth(price, 70) + "...";
            g.text(font, price + " ea.", x0 + 310, y0 + 91, 0xFFFFD76A, false);
        } else g.text(font, mode == Mode.CREATE ? "Hold item" : "Select item", x0 + 310, y0 + 69, 0xFFBEC8D3, false);
        g.text(font, mode == Mode.CREATE ? "Max: " + heldStackLimit() : "Quantity", x0 + 310, y0 + 105, 0xFFE1E6EA, false);
        if (mode == Mode.CREATE || mode == Mode.MINE) g.text(font, "Unit price ($)", x0 + 310, y0 + 138, 0xFFE1E6EA, false);
        if (!status.isEmpty()) {
            String shown = font.width(status) > 285 ? font.plainSubstrByWidth(status, 275) + "..." : status;
            g.text(font, shown, x0 + 108, y0 + 215, 0xFFFFD76A, false);
        }
    }

    /**
     * Must match the drawn row counts, or clicks and scrolling would map to the wrong stores.
     */
    private int visibleRows() {
        return compact ? (mode == Mode.SEARCH ? 7 : 8) : ROWS;
    }

    /**
     * Top edge of the directory; it has to agree with the listY used by both render paths.
     */
    private int directoryTop() {
        return compact ? (mode == Mode.SEARCH ? y0 + 83 : y0 + 70) : y0 + 110;
    }

    /**
     * Row pitch used when drawing and when turning a click position into a row index.
     */
    private int rowHeight() {
        return compact ? 13 : 15;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Only left clicks are handled here; the too-small layout has just its Back button.
        if (!tooSmall && e.button() == LEFT_BUTTON) {
            double x = e.x();
            double y = e.y();
            int dTop = directoryTop();
            int dBottom = dTop + visibleRows() * rowHeight();
            int listLeft = compact ? x0 + 8 : x0 + 11;
            int listRight = compact ? x0 + 109 : x0 + 136;
            if ((mode == Mode.BROWSE || mode == Mode.SEARCH)
                    && x >= listLeft && x < listRight && y >= dTop && y < dBottom) {
                // Example: compact browse with rowOffset 4 and a click 30 pixels below the top
                // gives 4 + 30 / 13 = 6.
                int idx = rowOffset + (int) (y - dTop) / rowHeight();
                if (idx >= 0 && idx < shops.size()) { selectShop(shops.get(idx).uuid); return true; }
            }
            int sbLeft = compact ? x0 + 110 : x0 + 136;
            // The scrollbar strip starts a drag and jumps to the clicked position at once.
            if (x >= sbLeft && x < sbLeft + 8 && y >= dTop && y < dBottom) {
                dragging = true; setDragging(true); scrollTo(y); return true;
            }
            int gridLeft = compact ? x0 + 124 : x0 + 156;
            int gridTop = compact ? y0 + 59 : y0 + 84;
            if (x >= gridLeft && x < gridLeft + 180
                    && y >= gridTop && y < gridTop + 100) {
                // Same mapping as the grid drawing: the row from y and the column from x, each 20
                // pixels, so a click in the gap between cells counts for the cell to its upper
                // left.
                int slot = ((int) (y - gridTop) / 20) * 9 + ((int) (x - gridLeft) / 20);
                selected = bySlot(slot);
                // Seller view preloads the price field with the listing's current price.
                if (selected != null && mode == Mode.MINE)
                    priceField.setValue(TalvaNor.money(selected.price).substring(1));
                refreshButtons();
                return true;
            }
        }
        return super.mouseClicked(e, dbl);
    }

    /**
     * Maps a pointer height to a row offset, clamped to 0..shops.size() minus the visible rows.
     */
    private void scrollTo(double y) {
        int rows = visibleRows();
        int max = Math.max(0, shops.size() - rows);
        int top = directoryTop();
        int h = rows * rowHeight();
        // Example: compact browse, 8 rows (h = 104), 20 stores, pointer 52 pixels down gives 52 *
        // 20 / 104 = 10, under the limit 12; 10 + 8 >= 18 then asks for more.
        rowOffset = Math.max(0, Math.min(max, (int) ((y - top) * Math.max(1, shops.size()) / h)));
        // Request the next page when scrolled near the end of the loaded stores
        if (rowOffset + rows >= shops.size() - 2) fetchMore();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        // Keeps scrolling while the pointer is held after a press on the scrollbar.
        if (dragging) { scrollTo(e.y()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // The drag ends only when the left button is released.
        if (dragging && e.button() == LEFT_BUTTON) { dragging = false; setDragging(false); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        int rows = visibleRows();
        if (!tooSmall && (mode == Mode.BROWSE || mode == Mode.SEARCH)
                && x >= (compact ? x0 + 5 : x0 + 7) && x < (compact ? x0 + 118 : x0 + 146)
                && y >= directoryTop() - 6 && y < directoryTop() + rows * rowHeight() + 3) {
            // A positive wheel delta moves up one row and any other value moves down one, clamped
            // to the scroll range.
            rowOffset = Math.max(0, Math.min(Math.max(0, shops.size() - rows), rowOffset - (dy > 0 ? 1 : -1)));
            if (rowOffset + rows >= shops.size() - 2) fetchMore();
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }
}
