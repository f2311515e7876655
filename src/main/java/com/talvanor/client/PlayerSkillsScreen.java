/*
 * Shows an admin panel that pages through a server-built player list and sends skill edits for one
 * chosen player. Rows arrive in pages of PAGE_SIZE through acceptList and are cached in an
 * access-ordered map capped at eight pages. requestChunk fetches pages and uses the pending set to
 * skip duplicate requests, while prefetchVisible asks for every page the eight visible rows touch.
 * A selection keeps the player's key, record and page, so send can drop and refetch that page
 * after an edit. The search filter travels with each request, and replies for any other filter are
 * ignored.
 */
package com.talvanor.client;

import com.google.gson.JsonObject;
import com.talvanor.SkillLevelManager;
import com.talvanor.SkillsData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Admin screen listing players in server-loaded pages and editing their skill levels. */
public final class PlayerSkillsScreen extends Screen {
    /**
     * Rows map to pages by absolute index, with page index / PAGE_SIZE and offset index %
     * PAGE_SIZE, so row 85 is offset 5 of page 2.
     */
    private static final int W = 400, H = 232, ROWS = 8, ROW_H = 17, PAGE_SIZE = 40, MOUSE_LEFT = 0;
    private static final int LIST_Y = 67;
    /**
     * Eight rows of 17 pixels give a 136-pixel list, which is also the scrollbar track height.
     */
    private static final int LIST_HEIGHT = ROWS * ROW_H;
    private static final int SCROLLBAR_X = 194, SCROLLBAR_W = 8;

    private final Screen parent;
    /**
     * scroll is the absolute index of the top visible row, total stays -1 until a page is
     * accepted, skill indexes the seven skills cycled by the arrow buttons, and chosenPage is the
     * page that held the selected row.
     */
    private int left, top, scroll, skill, total = -1, chosenPage;
    private boolean tooSmall, resetArmed, draggingScrollbar;
    private String chosenId, filter = "", status = "";
    /**
     * Holds the selected row's record apart from chunks, so the selection survives its page being
     * evicted; acceptList replaces it whenever an accepted page contains chosenId.
     */
    private SkillsData.AdminPlayerSkills chosenRecord;
    private EditBox search, amount;
    private Button setButton, addButton, subtractButton, resetButton, viewButton;
    /**
     * Server-authored rows are retained only in a small LRU window of at most 8 pages.
     */
    private final Map<Integer, List<Map.Entry<String, SkillsData.AdminPlayerSkills>>> chunks = new LinkedHashMap<>(
            8, .75F, true) {
        // Once a ninth page is inserted, the least recently accessed page is evicted; because
        // access order is on, the rowAt lookups made while rendering keep the visible pages
        // recent.
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, List<Map.Entry<String, SkillsData.AdminPlayerSkills>>> eldest) {
            return size() > 8;
        }
    };
    /**
     * Holds pages that were requested but not yet accepted; requestChunk skips these, so a page
     * must be removed here before it can be asked for again.
     */
    private final Set<Integer> pending = new HashSet<>();

    public PlayerSkillsScreen(Screen parent) {
        super(Component.literal("Player Skills Administration"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The layout needs a fixed 400x232 panel; when the window is smaller only a Back button is
        // added and the other widgets stay null, which is why updateButtons and clearReset
        // null-check them.
        tooSmall = width < W || height < H;
        left = (width - W) / 2;
        top = (height - H) / 2;
        if (tooSmall) {
            addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose())
                    .bounds(width / 2 - 40, height / 2 + 25, 80, 20).build());
            return;
        }
        search = addRenderableWidget(new EditBox(font, left + 9, top + 29, 190, 18, Component.literal("Search players")));
        search.setHint(Component.literal("Search player or UUID..."));
        search.setMaxLength(60);
        search.setValue(filter);
        // Returning early when the value equals filter avoids a reload when setValue restores the
        // saved filter during init.
        search.setResponder(value -> {
            if (value.equals(filter)) return;
            // '|' is stripped because requestChunk joins page and filter with '|'; typing "a|b"
            // stores the filter "ab".
            filter = value.replace("|", "");
            resetRows();
            requestChunk(0);
        });
        // Adding 6 modulo 7 steps backward without going negative, so skill 0 becomes 6.
        addRenderableWidget(Button.builder(Component.literal("<"), button -> { skill = (skill + 6) % 7; clearReset(); }).bounds(left + 213, top + 38, 22, 19).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> { skill = (skill + 1) % 7; clearReset(); }).bounds(left + 371, top + 38, 20, 19).build());
        amount = addRenderableWidget(new EditBox(font, left + 214, top + 100, 177, 18, Component.literal("Skill level count")));
        amount.setHint(Component.literal("Whole skill levels (#)"));
        amount.setMaxLength(7);
        amount.setResponder(value -> clearReset());
        setButton = addRenderableWidget(Button.builder(Component.literal("Set Level"), button -> send("set")).bounds(left + 214, top + 123, 84, 19).build());
        addButton = addRenderableWidget(Button.builder(Component.literal("Add Levels"), button -> send("add")).bounds(left + 306, top + 123, 85, 19).build());
        subtractButton = addRenderableWidget(Button.builder(Component.literal("Subtract Levels"), button -> send("subtract")).bounds(left + 214, top + 146, 177, 19).build());
        resetButton = addRenderableWidget(Button.builder(Component.literal("Reset Skill"), button -> send("reset")).bounds(left + 214, top + 169, 103, 19).build());
        viewButton = addRenderableWidget(Button.builder(Component.literal("View"), button -> send("view")).bounds(left + 324, top + 169, 67, 19).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).bounds(left + 9, top + 208, 56, 19).build());
        addRenderableWidget(Button.builder(Component.literal("All Player Skills"), button -> minecraft.gui.setScreen(new AllPlayerSkillsScreen(this))).bounds(left + 70, top + 208, 139, 19).build());
        addRenderableWidget(Button.builder(Component.literal("Refresh"), button -> refreshList()).bounds(left + 294, top + 208, 97, 19).build());
        updateButtons();
        // A negative total means no page has been accepted yet; when init reruns after a resize,
        // cached pages are kept and only missing visible pages are fetched.
        if (total < 0) {
            SkillsData.View initial = SkillsClient.view;
            // The current client view is used as page data only if it is an admin player-skills
            // view for the same filter; otherwise page 0 is requested.
            if (initial != null && initial.admin && "playerskills".equals(initial.screen)
                    && (initial.query == null ? "" : initial.query).equals(filter)) acceptList(initial);
            else requestChunk(0);
        } else prefetchVisible();
    }

    /**
     * Drops cached and pending pages so rows or in-flight markers from the old filter cannot show
     * or block new requests.
     */
    private void resetRows() {
        scroll = 0;
        total = -1;
        chunks.clear();
        pending.clear();
        status = "Loading players...";
    }

    /**
     * Unlike resetRows this keeps scroll and total, so the list stays in place and requests the
     * page under the top row, or page 0 while total is still -1.
     */
    private void refreshList() {
        chunks.clear();
        pending.clear();
        status = "Refreshing player list...";
        requestChunk(total < 0 ? 0 : scroll / PAGE_SIZE);
    }

    private void requestChunk(int page) {
        // The check skips negative pages, pages past a known total, cached pages and pages already
        // pending; pending.add both tests and marks the page, and the long cast keeps the multiply
        // from overflowing. With total 85, page 2 (rows 80-84) is requested but page 3 is not.
        if (page < 0 || total >= 0 && page * (long) PAGE_SIZE >= total || chunks.containsKey(page) || !pending.add(page)) return;
        SkillsClient.send("manage_players", page + "|" + filter.replace("|", ""));
    }

    /** Applies a server-authored page; pages for a different search filter are ignored. */
    public void acceptList(SkillsData.View incoming) {
        if (incoming == null || !incoming.admin || incoming.adminPlayerSkills == null) return;
        String responseFilter = incoming.query == null ? "" : incoming.query;
        // Replies for another filter are dropped, so a late reply to an earlier search cannot mix
        // its rows in.
        if (!responseFilter.equals(filter)) return;
        int chunk = Math.max(0, incoming.page);
        pending.remove(chunk);
        total = Math.max(0, incoming.total);
        // The entries are copied into a list so rowAt can reach a row by its offset within the
        // page.
        chunks.put(chunk, new ArrayList<>(incoming.adminPlayerSkills.entrySet()));
        if (chosenId != null) {
            SkillsData.AdminPlayerSkills updated = incoming.adminPlayerSkills.get(chosenId);
            if (updated != null) chosenRecord = updated;
        }
        // Clamps scroll when the total shrinks, so a total of 20 limits scroll to 12 and the last
        // eight rows fill the view.
        scroll = Math.min(scroll, Math.max(0, total - ROWS));
        // Only the loading messages are cleared, so a validation or request-sent message stays
        // visible.
        if ("Loading players...".equals(status) || "Refreshing player list...".equals(status)) status = "";
        updateButtons();
        if (!tooSmall) prefetchVisible();
    }

    /** Re-applies the latest server view if it belongs to this screen; otherwise loads the visible pages. */
    public void refresh() {
        if (SkillsClient.view != null && "playerskills".equals(SkillsClient.view.screen)) acceptList(SkillsClient.view);
        else prefetchVisible();
    }

    private void prefetchVisible() {
        if (total <= 0) return;
        // For scroll 36 and total 100, first is 0 and last is min(99, 43) / 40 = 1, so pages 0 and
        // 1 are requested. The next page is also requested when the bottom row falls in the last
        // eight of its page; scroll 30 gives 37 % 40 = 37 >= 32, so page 1 is fetched early.
        int first = scroll / PAGE_SIZE;
        int last = Math.min(total - 1, scroll + ROWS - 1) / PAGE_SIZE;
        for (int page = first; page <= last; page++) requestChunk(page);
        // Request the next page early once the view nears the end of the current one.
        if ((scroll + ROWS - 1) % PAGE_SIZE >= PAGE_SIZE - ROWS) requestChunk(last + 1);
    }

    private void scrollTo(int target) {
        // Clamps to 0..total-8; with total -1 or fewer than eight players the upper bound becomes
        // 0.
        scroll = Math.max(0, Math.min(Math.max(0, total - ROWS), target));
        prefetchVisible();
    }

    /**
     * Returns null for indexes outside 0..total-1, for pages not cached and for offsets past a
     * short page's end; callers treat null as a row still loading.
     */
    private Map.Entry<String, SkillsData.AdminPlayerSkills> rowAt(int absoluteIndex) {
        if (absoluteIndex < 0 || absoluteIndex >= total) return null;
        var chunk = chunks.get(absoluteIndex / PAGE_SIZE);
        int offset = absoluteIndex % PAGE_SIZE;
        return chunk == null || offset >= chunk.size() ? null : chunk.get(offset);
    }

    private SkillsData.AdminPlayerSkills selected() {
        return chosenId == null ? null : chosenRecord;
    }

    /**
     * The five edit buttons are enabled only while a player is selected; setButton stands for all
     * of them because they are created together in init.
     */
    private void updateButtons() {
        boolean enabled = selected() != null;
        if (setButton != null) {
            setButton.active = enabled;
            addButton.active = enabled;
            subtractButton.active = enabled;
            resetButton.active = enabled;
            viewButton.active = enabled;
        }
    }

    private void clearReset() {
        resetArmed = false;
        if (resetButton != null) resetButton.setMessage(Component.literal("Reset Skill"));
    }

    /**
     * A reset takes two clicks, because the first only arms it. A skill change, an amount edit, a
     * new selection or any completed send disarms it through clearReset.
     */
    private void send(String operation) {
        if (selected() == null) return;
        if ("reset".equals(operation) && !resetArmed) {
            resetArmed = true;
            resetButton.setMessage(Component.literal("Confirm Reset"));
            status = "Reset selected skill to level 1, 0 SKILL XP?";
            return;
        }
        String text = amount.getValue().trim();
        // The amount is checked only for set, add and subtract; set needs at least 1, the other
        // two at least 0, and all are capped at SkillLevelManager.MAX_LEVEL, so "0" is rejected
        // for set but accepted for add.
        if (!"reset".equals(operation) && !"view".equals(operation)) try {
            int value = Integer.parseInt(text);
            if (value < ("set".equals(operation) ? 1 : 0) || value > SkillLevelManager.MAX_LEVEL) throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            status = "Enter whole skill levels (up to 1,000,000).";
            clearReset();
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("player", chosenId);
        data.addProperty("skill", skill);
        data.addProperty("operation", operation);
        // The trimmed text is sent as it is, including for reset and view, where it was not
        // validated.
        data.addProperty("amount", text);
        SkillsClient.send("player_skill", data.toString());
        if (!"view".equals(operation)) {
            // Reload the page holding the selected player so its values update.
            chunks.remove(chosenPage);
            // Clearing the pending mark is needed too, or requestChunk would skip the page as
            // still in flight.
            pending.remove(chosenPage);
            requestChunk(chosenPage);
        }
        clearReset();
        status = "Request sent. See chat for server result.";
    }

    private String skillName() {
        SkillsData.View v = SkillsClient.view;
        // Server-provided skill names are used when present; otherwise the built-in SKILLS name
        // for the index is shown.
        return v == null || v.settings == null || v.settings.skillNames == null ? SkillsData.SKILLS[skill] : v.settings.skillNames[skill];
    }

    private int thumbHeight() {
        // The thumb is sized by the visible share of rows, with a 12-pixel minimum: 40 players
        // give 136*8/40 = 27, while 200 players give 5, raised to 12.
        return total <= ROWS ? LIST_HEIGHT : Math.max(12, (int) ((long) LIST_HEIGHT * ROWS / total));
    }

    private void drawScrollbar(GuiGraphicsExtractor g) {
        int x = left + SCROLLBAR_X, y = top + LIST_Y;
        g.fill(x, y, x + SCROLLBAR_W, y + LIST_HEIGHT, 0xFF202733);
        if (total <= ROWS) return;
        int thumb = thumbHeight(), travel = LIST_HEIGHT - thumb;
        // Maps scroll 0..total-8 onto 0..travel; with 40 players the thumb is 27, travel is 109,
        // and scroll 16 gives round(109 * 0.5) = 55.
        int offset = (int) Math.round(travel * ((double) scroll / (total - ROWS)));
        g.fill(x + 1, y + offset, x + SCROLLBAR_W - 1, y + offset + thumb, 0xFFC5CAD3);
    }

    private void scrollToMouse(double mouseY) {
        if (total <= ROWS) return;
        int thumb = thumbHeight(), travel = LIST_HEIGHT - thumb;
        if (travel <= 0) return;
        // Subtracting half the thumb centers it on the cursor, and the fraction is clamped to 0..1
        // before it is scaled to a scroll index.
        double fraction = (mouseY - (top + LIST_Y) - thumb / 2.0) / travel;
        scrollTo((int) Math.round(Math.max(0, Math.min(1, fraction)) * (total - ROWS)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0xD0101520);
        if (tooSmall) {
            g.centeredText(font, "Player Skills needs " + W + "x" + H + " GUI pixels", width / 2, height / 2 - 17, -1);
            super.extractRenderState(g, mx, my, delta);
            return;
        }
        g.fill(left, top, left + W, top + H, 0xFF313845);
        g.fill(left + 5, top + 24, left + 205, top + 203, 0xFF252B35);
        g.fill(left + 209, top + 24, left + W - 4, top + 203, 0xFF252B35);
        g.text(font, "Skills Admin - Player Skills", left + 9, top + 9, -1, true);
        String summary = total < 0 ? "Loading players..." : "Players: " + total;
        g.text(font, summary, left + 9, top + 50, 0xFFDCE3EE, false);
        if (total > 0) g.text(font, (scroll + 1) + "-" + Math.min(total, scroll + ROWS), left + 148, top + 50, 0xFFDCE3EE, false);
        for (int i = 0; i < ROWS; i++) {
            int ix = i + scroll, y = top + LIST_Y + i * ROW_H;
            g.fill(left + 10, y, left + 192, y + 16, i % 2 == 0 ? 0xFF444B58 : 0xFF394250);
            // This also skips every row while total is -1, since any row index is at least -1.
            if (ix >= total || total < 0) continue;
            var entry = rowAt(ix);
            if (entry == null) {
                // Show the loading hint only on the first missing row of a run.
                if (i == 0 || rowAt(ix - 1) != null) g.text(font, "Loading players...", left + 14, y + 4, 0xFFAEBCCB, false);
                continue;
            }
            if (entry.getKey().equals(chosenId)) g.fill(left + 10, y, left + 192, y + 16, 0xFF927440);
            String name = entry.getValue().name == null ? entry.getKey() : entry.getValue().name;
            g.text(font, font.plainSubstrByWidth(name, 171), left + 14, y + 4, -1, false);
        }
        drawScrollbar(g);
        g.centeredText(font, font.plainSubstrByWidth(skillName(), 126), left + 303, top + 43, 0xFFFFD76A);
        var chosen = selected();
        if (chosen == null) g.text(font, "Select a player", left + 214, top + 67, -1, false);
        else {
            g.text(font, font.plainSubstrByWidth(chosen.name == null ? chosenId : chosen.name, 173), left + 214, top + 66, -1, true);
            g.text(font, "Prestige " + chosen.prestiges[skill] + "  Level " + chosen.levels[skill], left + 214, top + 80, 0xFFDCE3EE, false);
            g.text(font, "Skill XP: " + chosen.xp[skill], left + 214, top + 91, 0xFFFFD76A, false);
        }
        g.text(font, "Vanilla XP never changes.", left + 10, top + 193, 0xFFA9D8B7, false);
        if (!status.isBlank()) g.text(font, font.plainSubstrByWidth(status, 173), left + 214, top + 195, 0xFFFFD76A, false);
        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        if (!tooSmall && event.button() == MOUSE_LEFT) {
            double x = event.x(), y = event.y();
            // The scrollbar hit test runs before the row test; it starts a drag that mouseDragged
            // continues until the left button is released.
            if (x >= left + SCROLLBAR_X && x < left + SCROLLBAR_X + SCROLLBAR_W && y >= top + LIST_Y && y < top + LIST_Y + LIST_HEIGHT) {
                draggingScrollbar = true;
                setDragging(true);
                scrollToMouse(y);
                return true;
            }
            if (x >= left + 10 && x < left + 192 && y >= top + LIST_Y && y < top + LIST_Y + LIST_HEIGHT) {
                // The row comes from the pixel offset divided by the row height, so an offset of
                // 40 with scroll 10 picks row 12.
                int idx = scroll + ((int) y - (top + LIST_Y)) / ROW_H;
                var entry = rowAt(idx);
                // A click on a loading or empty row is consumed without changing the selection.
                if (entry != null) {
                    chosenId = entry.getKey();
                    chosenRecord = entry.getValue();
                    chosenPage = idx / PAGE_SIZE;
                    clearReset();
                    status = "";
                    updateButtons();
                }
                return true;
            }
        }
        return super.mouseClicked(event, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScrollbar) {
            // The drag keeps tracking even with the cursor outside the track, since scrollToMouse
            // clamps the position.
            scrollToMouse(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingScrollbar && event.button() == MOUSE_LEFT) {
            draggingScrollbar = false;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // The wheel is handled only over the left list panel; other positions go to the default
        // handling.
        if (tooSmall || x < left + 9 || x >= left + 205 || y < top + LIST_Y || y >= top + LIST_Y + LIST_HEIGHT) {
            return super.mouseScrolled(x, y, dx, dy);
        }
        // Each wheel step scrolls two rows.
        if (dy != 0) scrollTo(scroll - (dy > 0 ? 2 : -2) * Math.max(1, (int) Math.round(Math.abs(dy))));
        return true;
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one instead of leaving all screens.
        minecraft.gui.setScreen(parent);
    }
}
