/*
 * Admin screen that shows player balances from the client's cached economy view, filtered by a
 * search box and sorted by display name, in an eight-row scrollable list with edit controls beside
 * it. Clicking a row stores that player's UUID. The Set, Add, Subtract, Reset and View buttons
 * call change, which sends a "balance" request through TalvaNorClient.send, and Refresh sends
 * "refresh". rebuildList recomputes the visible rows, clamps the scroll and enables or disables
 * the buttons. Drawing and click hit-tests use the same layout offsets, so a layout change must be
 * made in both places.
 */
package com.talvanor.client;

import com.talvanor.BalanceManager;
import com.talvanor.EconomyData;
import com.talvanor.TalvaNor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class PlayerBalanceScreen extends Screen {
    private static final int LEFT_BUTTON = 0;
    private static final int WIDTH = 400;
    private static final int HEIGHT = 232;
    private static final int LIST_ROWS = 8;
    private static final int ROW_HEIGHT = 17;
    private static final int LIST_TOP = 67;
    /**
     * Total list height in pixels: 8 rows times 17 gives 136, shared by row drawing, the scrollbar
     * track and hit-testing.
     */
    private static final int LIST_HEIGHT = LIST_ROWS * ROW_HEIGHT;
    private static final int SCROLLBAR_X = 194;
    private static final int SCROLLBAR_WIDTH = 8;

    private final Screen parent;
    private int left;
    private int top;
    private int scroll;
    private boolean tooSmall;
    private boolean draggingScrollbar;
    /**
     * The selection is kept as a map key rather than an entry, so selected() re-reads it from the
     * current view after each refresh. It resolves to null once the player disappears.
     */
    private String selectedUuid;
    private String filter = "";
    private String status = "";
    /**
     * Arms the two-click reset. Choosing another operation, succeeding with any operation, or
     * picking a different row clears it.
     */
    private boolean resetConfirmation;

    /**
     * Filtered and sorted entries. Row i on screen shows index scroll + i.
     */
    private List<Map.Entry<String, EconomyData.PlayerBalance>> visible = new ArrayList<>();

    private EditBox search;
    private EditBox amount;
    private Button setButton;
    private Button addButton;
    private Button subtractButton;
    private Button resetButton;
    private Button viewButton;

    public PlayerBalanceScreen(Screen parent) {
        super(Component.literal("Shop - Player Balances"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Below 400 by 232 only a Back button is created, so the fields, buttons and list handlers
        // stay unused, and the mouse handlers check tooSmall first.
        tooSmall = width < WIDTH || height < HEIGHT;
        // Centres the panel; for example, a 480-wide screen gives left = (480 - 400) / 2 = 40.
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        if (tooSmall) {
            addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).bounds(width / 2 - 40, height / 2 + 25, 80, 20).build());
            return;
        }

        search = addRenderableWidget(new EditBox(font, left + 9, top + 29, 190, 18, Component.literal("Search players")));
        search.setHint(Component.literal("Search players / UUID..."));
        search.setMaxLength(80);
        // Restores the previous query when init runs again, so the typed filter survives
        // re-initialisation.
        search.setValue(filter);
        search.setResponder(text -> {
            filter = text;
            // A new filter can shrink the list, so the view jumps back to the top before
            // rebuilding.
            scroll = 0;
            rebuildList();
        });

        amount = addRenderableWidget(new EditBox(font, left + 214, top + 85, 177, 18, Component.literal("Amount in dollars")));
        amount.setHint(Component.literal("e.g. 25.50"));
        amount.setMaxLength(24);

        setButton = addRenderableWidget(Button.builder(Component.literal("Set"), b -> change("set")).bounds(left + 214, top + 109, 84, 20).build());
        addButton = addRenderableWidget(Button.builder(Component.literal("Add"), b -> change("add")).bounds(left + 306, top + 109, 85, 20).build());
        subtractButton = addRenderableWidget(Button.builder(Component.literal("Subtract"), b -> change("subtract")).bounds(left + 214, top + 133, 177, 20).build());
        resetButton = addRenderableWidget(Button.builder(Component.literal("Reset to $0"), b -> change("reset")).bounds(left + 214, top + 157, 100, 20).build());
        viewButton = addRenderableWidget(Button.builder(Component.literal("View"), b -> change("view")).bounds(left + 320, top + 157, 71, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Back to Shop"), b -> onClose()).bounds(left + 9, top + 208, 125, 20).build());
        addRenderableWidget(Button.builder(Component.literal("All Players"), b -> minecraft.gui.setScreen(new AllPlayerBalancesScreen(this))).bounds(left + 137, top + 208, 120, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> {
            TalvaNorClient.send("refresh", "", "");
            status = "Refreshing player list...";
        }).bounds(left + 260, top + 208, 131, 20).build());
        // Called after the buttons exist, so their enabled state reflects the current selection.
        rebuildList();
    }

    private void rebuildList() {
        visible = new ArrayList<>();
        EconomyData.View view = TalvaNorClient.view;
        if (view != null && view.admin && view.playerBalances != null) {
            // Matching is a case-insensitive substring test against either the display name or the
            // UUID key; for example, "ste" matches "Steve".
            String query = filter.toLowerCase(Locale.ROOT).trim();
            for (Map.Entry<String, EconomyData.PlayerBalance> entry : view.playerBalances.entrySet()) {
                EconomyData.PlayerBalance player = entry.getValue();
                // Null balances are skipped, which keeps the sort and rendering below free of null
                // values.
                if (player == null) continue;
                String name = player.name == null ? entry.getKey() : player.name;
                if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query) && !entry.getKey().toLowerCase(Locale.ROOT).contains(query)) continue;
                visible.add(entry);
            }
        }
        // Sorts by display name, or by the UUID when the name is null, ignoring case.
        visible.sort(Comparator.comparing((Map.Entry<String, EconomyData.PlayerBalance> e) -> e.getValue().name == null ? e.getKey() : e.getValue().name, String.CASE_INSENSITIVE_ORDER));
        // Clamps scroll to the range 0 to size minus 8; for example, 10 entries with scroll 5
        // becomes 2.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, visible.size() - LIST_ROWS)));
        boolean hasSelection = selected() != null;
        // When the screen was too small, or before init, the buttons were never created, so
        // refresh() can reach here with them still null.
        if (setButton != null) {
            setButton.active = hasSelection;
            addButton.active = hasSelection;
            subtractButton.active = hasSelection;
            resetButton.active = hasSelection;
            viewButton.active = hasSelection;
        }
    }

    /**
     * Public hook that rebuilds the list against the latest TalvaNorClient.view.
     */
    public void refresh() { rebuildList(); }

    /**
     * Returns null when nothing is selected, no view exists, the view is not an admin view, or the
     * UUID is absent from it.
     */
    private EconomyData.PlayerBalance selected() {
        EconomyData.View snapshot = TalvaNorClient.view;
        if (selectedUuid == null || snapshot == null || !snapshot.admin || snapshot.playerBalances == null) return null;
        return snapshot.playerBalances.get(selectedUuid);
    }

    private void change(String operation) {
        if (selected() == null) return;
        if ("reset".equals(operation)) {
            // The first Reset click only arms confirmation and relabels the button; the second
            // click sends the request.
            if (!resetConfirmation) {
                resetConfirmation = true;
                resetButton.setMessage(Component.literal("Confirm Reset"));
                status = "Click again to reset the balance.";
                return;
            }
        } else {
            resetConfirmation = false;
            resetButton.setMessage(Component.literal("Reset to $0"));
        }
        String value = "";
        // Only set, add and subtract read the amount. A parse failure or a parsed value above
        // 100_000_000_000_000 shows the error status and sends nothing.
        if (!"reset".equals(operation) && !"view".equals(operation)) {
            value = amount.getValue().trim();
            try { if (BalanceManager.parseAmount(value) > 100_000_000_000_000L) throw new NumberFormatException(); }
            catch (RuntimeException ex) {
                status = "Enter a valid dollar amount (e.g. 12.50).";
                return;
            }
        }
        resetConfirmation = false;
        resetButton.setMessage(Component.literal("Reset to $0"));
        // The payload is the operation, optionally followed by a space and the amount, for example
        // "add 25.50". Reset and view send the bare operation.
        TalvaNorClient.send("balance", selectedUuid, operation + (value.isEmpty() ? "" : " " + value));
        status = "Request sent. See chat for result.";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // A dimmed backdrop is drawn first, in both the normal and the too-small layouts.
        graphics.fill(0, 0, width, height, 0xD0101520);
        if (tooSmall) {
            graphics.centeredText(font, "Player balance UI requires 400 x 232 GUI pixels", width / 2, height / 2 - 19, 0xFFFFFFFF);
            graphics.centeredText(font, "Lower GUI Scale or enlarge the window.", width / 2, height / 2 - 2, 0xFFFFD76A);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
            return;
        }
        graphics.fill(left + 1, top + 1, left + WIDTH - 1, top + HEIGHT - 1, 0xFF313845);
        graphics.fill(left + 5, top + 24, left + 205, top + 203, 0xFF252B35);
        graphics.fill(left + 209, top + 24, left + WIDTH - 4, top + 203, 0xFF252B35);
        graphics.text(font, "Shop Admin - Player Balances", left + 9, top + 9, 0xFFFFFFFF, true);
        graphics.text(font, "Players: " + visible.size(), left + 9, top + 50, 0xFFDCE3EE, false);
        // Shows the 1-based visible range; for example, scroll 3 with 20 entries gives "4-11".
        if (!visible.isEmpty()) graphics.text(font, (scroll + 1) + "-" + Math.min(visible.size(), scroll + LIST_ROWS), left + 151, top + 50, 0xFFDCE3EE, false);
        // All eight row backgrounds are drawn in alternating shades, but text appears only for
        // indices that hold an entry.
        for (int i = 0; i < LIST_ROWS; i++) {
            int idx = scroll + i;
            int y = top + LIST_TOP + i * ROW_HEIGHT;
            graphics.fill(left + 10, y, left + 192, y + 16, i % 2 == 0 ? 0xFF444B58 : 0xFF394250);
            if (idx < visible.size()) {
                Map.Entry<String, EconomyData.PlayerBalance> entry = visible.get(idx);
                // The highlight is drawn over the stripe before the name, so the text stays
                // readable.
                if (entry.getKey().equals(selectedUuid)) graphics.fill(left + 10, y, left + 192, y + 16, 0xFF927440);
                String name = entry.getValue().name == null ? entry.getKey() : entry.getValue().name;
                // Names are cut to fit 171 pixels, which stays inside the 182-pixel row.
                graphics.text(font, font.plainSubstrByWidth(name, 171), left + 14, y + 4, 0xFFFFFFFF, false);
            }
        }
        drawScrollbar(graphics);
        EconomyData.PlayerBalance player = selected();
        if (player == null) {
            graphics.text(font, "Select a player", left + 214, top + 44, 0xFFFFFFFF, false);
        } else {
            String name = player.name == null ? selectedUuid : player.name;
            // Long names are cut to 17 characters plus "...", so the header never exceeds 20
            // characters.
            if (name.length() > 20) name = name.substring(0, 17) + "...";
            graphics.text(font, name, left + 214, top + 43, 0xFFFFFFFF, true);
            graphics.text(font, "Balance: " + TalvaNor.money(player.balance), left + 214, top + 60, 0xFFFFD76A, false);
        }
        graphics.text(font, "Amount ($):", left + 214, top + 75, 0xFFDCE3EE, false);
        if (!status.isEmpty()) {
            String line = status;
            // Status messages longer than 28 characters are cut to 25 plus "...".
            if (line.length() > 28) line = line.substring(0, 25) + "...";
            graphics.text(font, line, left + 214, top + 186, 0xFFFFD76A, false);
        }
        // Widgets are drawn after the panels, so they appear on top.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    private int thumbHeight() {
        // The thumb is proportional to the visible fraction, with a 12-pixel minimum; for example,
        // 20 entries give 136 * 8 / 20 = 54. The long cast keeps the product from overflowing.
        return visible.size() <= LIST_ROWS ? LIST_HEIGHT : Math.max(12, (int) ((long) LIST_HEIGHT * LIST_ROWS / visible.size()));
    }

    private void drawScrollbar(GuiGraphicsExtractor g) {
        int x = left + SCROLLBAR_X;
        int y = top + LIST_TOP;
        g.fill(x, y, x + SCROLLBAR_WIDTH, y + LIST_HEIGHT, 0xFF203233);
        if (visible.size() <= LIST_ROWS) return;
        int thumb = thumbHeight();
        // Maps scroll onto the free track; for example, 20 entries at scroll 6 give (136 - 54) * 6
        // / 12 = 41 pixels.
        int offset = (int) Math.round((LIST_HEIGHT - thumb) * ((double) scroll / (visible.size() - LIST_ROWS)));
        g.fill(x + 1, y + offset, x + SCROLLBAR_WIDTH - 1, y + offset + thumb, 0xFFC5CAD3);
    }

    private void setScroll(int target) {
        // Shared clamp for wheel and drag input, holding scroll between 0 and size minus 8.
        scroll = Math.max(0, Math.min(Math.max(0, visible.size() - LIST_ROWS), target));
    }

    private void scrollToMouse(double mouseY) {
        if (visible.size() <= LIST_ROWS) return;
        int available = LIST_HEIGHT - thumbHeight();
        if (available <= 0) return;
        // Positions the thumb's centre under the cursor, clamps the fraction to the range 0 to 1,
        // and scales it to the scroll range.
        double fraction = (mouseY - (top + LIST_TOP) - thumbHeight() / 2.0) / available;
        setScroll((int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * (visible.size() - LIST_ROWS)));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!tooSmall && event.button() == LEFT_BUTTON) {
            double x = event.x();
            double y = event.y();
            // A click anywhere on the track jumps there and starts a drag.
            if (x >= left + SCROLLBAR_X && x < left + SCROLLBAR_X + SCROLLBAR_WIDTH && y >= top + LIST_TOP && y < top + LIST_TOP + LIST_HEIGHT) {
                draggingScrollbar = true;
                // Marks the screen as dragging so that later drag and release events arrive in the
                // overrides below.
                setDragging(true);
                scrollToMouse(y);
                return true;
            }
            if (x >= left + 10 && x < left + 192 && y >= top + LIST_TOP && y < top + LIST_TOP + LIST_HEIGHT) {
                // The pixel offset divided by 17 gives the row; for example, y 40 pixels below the
                // list top gives 40 / 17 = 2, so the index is scroll + 2.
                int index = scroll + ((int) y - (top + LIST_TOP)) / ROW_HEIGHT;
                if (index < visible.size()) {
                    selectedUuid = visible.get(index).getKey();
                    resetConfirmation = false;
                    resetButton.setMessage(Component.literal("Reset to $0"));
                    status = "";
                    // Rebuilding refreshes the buttons' enabled state for the newly selected
                    // player.
                    rebuildList();
                }
                // Clicks on empty rows are consumed as well, so they do not reach the widgets.
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // While the thumb is held, every drag event re-positions the scroll from the pointer's y.
        if (draggingScrollbar) { scrollToMouse(event.y()); return true; }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a left-button release ends the scrollbar drag that a left click started.
        if (draggingScrollbar && event.button() == LEFT_BUTTON) { draggingScrollbar = false; setDragging(false); return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (!tooSmall && x >= left + 9 && x < left + 205 && y >= top + LIST_TOP && y < top + LIST_TOP + LIST_HEIGHT) {
            // Each wheel notch moves two rows, and a positive scrollY moves toward the top; for
            // example, scrollY 1 subtracts 2 and scrollY -3 adds 6.
            if (scrollY != 0) setScroll(scroll - (scrollY > 0 ? 2 : -2) * Math.max(1, (int) Math.round(Math.abs(scrollY))));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
