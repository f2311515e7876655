/*
 * Shows a paged, scrollable server leaderboard for one of ten boards at a time, with a player-name
 * filter. Pages of 40 rows are requested from the server through SkillsClient.requestBoard and
 * arrive in acceptBoard, which stores them in a small page cache and then prefetches whatever the
 * current scroll position needs. Switching board, searching or a season change clears the cache,
 * the scroll position and the pending requests. Rendering reads rows only from that cache and
 * shows a loading line where a page has not arrived yet.
 */
package com.talvanor.client;

import com.talvanor.SkillsData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class SkillsLeaderboardScreen extends Screen {
	private static final String[] BOARDS = { "Mining", "Woodcutting", "Farming", "Excavation", "Fishing", "Hunter", "Slayer", "Balance", "Items Purchased", "Items Sold" };
	private static final String[] ACTIVITY_COLUMNS = { "Blocks Mined", "Blocks Chopped", "Crops Harvested", "Blocks Excavated", "Fish Caught", "Animals Hunted", "Mobs Slayed" };
	private static final int LEFT_MOUSE_BUTTON = 0;
	/**
	 * PAGE_SIZE is rows per server page and ROWS is rows visible at once; the other values are
	 * pixel offsets inside the W by H panel.
	 */
	private static final int PAGE_SIZE = 40, W = 400, H = 232, ROWS = 8, ROW_H = 14, LIST_TOP = 89, LIST_HEIGHT = ROWS * ROW_H, SCROLLBAR_X = 388, SCROLLBAR_WIDTH = 7;
	/**
	 * total stays -1 until a page reports a count, which the code reads as still loading;
	 * seasonNumber starts at Long.MIN_VALUE so there is a value before any page arrives.
	 */
	private int left, top, scroll, boardIndex, total = -1; private long seasonNumber = Long.MIN_VALUE; private boolean tooSmall, draggingScrollbar; private String filter = ""; private EditBox search;
	// Keeps at most 8 loaded pages, evicting the least recently accessed one.
	private final Map<Integer, List<SkillsData.Row>> chunks = new LinkedHashMap<>(8, 0.75F, true) { @Override protected boolean removeEldestEntry(Map.Entry<Integer, List<SkillsData.Row>> eldest) { return size() > 8; } };
	/**
	 * Page numbers already requested but not yet answered, so a page is asked for at most once
	 * while in flight.
	 */
	private final Set<Integer> pending = new HashSet<>();
	public SkillsLeaderboardScreen() { super(Component.literal("Server Leaderboards")); }
	/**
	 * When the window is under 400 by 232 only a Back button is added. setValue(filter) puts the
	 * current filter back after init runs again, for example on resize.
	 */
	@Override protected void init() { tooSmall = width < W || height < H; left = (width-W)/2; top = (height-H)/2; if(tooSmall) { addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(width/2-42,height/2+24,84,20).build()); return; }
		addRenderableWidget(Button.builder(Component.literal("<"), b -> navigate(-1)).bounds(left + 8, top + 28, 24, 18).build()); addRenderableWidget(Button.builder(Component.literal(">"), b -> navigate(1)).bounds(left + 188, top + 28, 24, 18).build());
		search = addRenderableWidget(new EditBox(font, left + 219, top + 28, 121, 18, Component.literal("Search players"))); search.setHint(Component.literal("Search players...")); search.setMaxLength(60); search.setValue(filter);
		addRenderableWidget(Button.builder(Component.literal("Go"), b -> search()).bounds(left + 343, top + 28, 48, 18).build()); addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose()).bounds(left + 295, top + 207, 96, 19).build()); }
	/**
	 * Clears the cache before asking for page 0 so rows from the old query are never shown with
	 * the new one.
	 */
	private void search() { filter = search.getValue(); resetRows(); requestPage(0); }
	/**
	 * Adding BOARDS.length keeps the index non-negative, so going left from 0 lands on 9.
	 */
	private void navigate(int delta) { boardIndex = (boardIndex + delta + BOARDS.length) % BOARDS.length; resetRows(); requestPage(0); }
	private void resetRows() { scroll = 0; total = -1; chunks.clear(); pending.clear(); }
	/**
	 * A request is skipped when the page is negative, lies past a known total (page 2 starts at
	 * row 80, skipped when total is 80), is cached, or is pending. pending.add is checked last so
	 * it only records pages that are actually requested.
	 */
	private void requestPage(int page) { if(page < 0 || total >= 0 && (long) page * PAGE_SIZE >= total || chunks.containsKey(page) || !pending.add(page)) return; SkillsClient.requestBoard(BOARDS[boardIndex], filter, page); }
	/**
	 * Pages for an unknown board are dropped. A page for another board or query is adopted only
	 * when it is not passive and nothing is pending or loaded, so late replies cannot replace what
	 * the user chose. The page number and total are clamped to zero or more, and scroll is clamped
	 * so a smaller total cannot leave rows past the end on screen.
	 */
	public void acceptBoard(SkillsData.View page, boolean passive) { if(page == null || page.board == null) return; String pageQuery = page.query == null ? "" : page.query; int requested = -1; for(int i = 0; i < BOARDS.length; i++) if(BOARDS[i].equals(page.board)) { requested = i; break; } if(requested < 0) return; if(requested != boardIndex || !pageQuery.equals(filter)) { if(passive || !pending.isEmpty() || total >= 0) return; boardIndex = requested; filter = pageQuery; if(search != null) search.setValue(filter); } if(seasonNumber != page.seasonNumber) { resetRows(); seasonNumber = page.seasonNumber; } int pageNumber = Math.max(0, page.page); pending.remove(pageNumber); total = Math.max(0, page.total); chunks.put(pageNumber, page.rows == null ? List.of() : page.rows); scroll = Math.min(scroll, Math.max(0, total - ROWS)); if(!tooSmall) prefetchVisible(); }
	/**
	 * Sets board and filter from the page before acceptBoard, so the page matches and is taken as
	 * the current view.
	 */
	public void openFromSnapshot(SkillsData.View page) { if(page == null || page.board == null) return; resetRows(); for(int i = 0; i < BOARDS.length; i++) if(BOARDS[i].equals(page.board)) { boardIndex = i; break; } filter = page.query == null ? "" : page.query; if(search != null) search.setValue(filter); acceptBoard(page, false); }
	// Requests the pages covering the visible rows, and the next page when near the end of the current one.
	private void prefetchVisible() { if(total <= 0) return; int first = scroll / PAGE_SIZE; int last = Math.min(total - 1, scroll + ROWS - 1) / PAGE_SIZE; for(int page = first; page <= last; page++) requestPage(page); int remaining = Math.min(total - 1, scroll + ROWS - 1) % PAGE_SIZE; if(remaining >= 32) requestPage(last + 1); }
	/**
	 * Keeps scroll between 0 and total minus ROWS. While total is -1 or at most 8 this gives 0.
	 */
	private void setScroll(int requested) { scroll = Math.max(0, Math.min(Math.max(0, total - ROWS), requested)); prefetchVisible(); }
	/**
	 * Returns null when the page is not cached, including pages the cache has evicted, or when a
	 * short page has no row at that offset.
	 */
	private SkillsData.Row rowAt(int index) { List<SkillsData.Row> page = chunks.get(index / PAGE_SIZE); int offset = index % PAGE_SIZE; return page == null || offset >= page.size() ? null : page.get(offset); }
	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
		g.fill(0,0,width,height,0xD0101520); if(tooSmall) { g.centeredText(font,"Reduce GUI scale for leaderboards",width/2,height/2,0xFFFFFFFF); super.extractRenderState(g,mx,my,pt); return; }
		g.fill(left,top,left+W,top+H,0xFF313845); g.text(font,"Server Leaderboards",left+9,top+10,0xFFFFFFFF,true);
		g.centeredText(font,BOARDS[boardIndex],left+110,top+33,0xFFFFD76A);
		g.text(font,total < 0 ? "Loading players..." : "Recorded players: " + total,left+10,top+51,0xFFDCE3EE,false);
		if(total > 0) g.text(font,"Showing " + (scroll+1) + "-" + Math.min(total,scroll+ROWS),left+289,top+51,0xFFDCE3EE,false);
		// Index 4 is Fishing and gets three count columns. Other indexes below
		// SkillsData.SKILL_COUNT get one activity column whose label is split at the first space
		// into two lines.
		boolean skill=boardIndex<SkillsData.SKILL_COUNT; g.fill(left+9,top+65,left+395,top+LIST_TOP-1,0xFF252D39); if(boardIndex == 4) { g.text(font,"Rank",left+14,top+72,0xFFFFD76A,false); g.text(font,"Name",left+48,top+72,0xFFFFD76A,false); g.text(font,"Status",left+127,top+72,0xFFFFD76A,false); g.text(font,"Prestige",left+172,top+72,0xFFFFD76A,false); g.text(font,"Level",left+224,top+72,0xFFFFD76A,false); g.centeredText(font,"Fish",left+276,top+67,0xFFFFD76A); g.centeredText(font,"Caught",left+276,top+77,0xFFFFD76A); g.centeredText(font,"Treasure",left+324,top+67,0xFFFFD76A); g.centeredText(font,"Caught",left+324,top+77,0xFFFFD76A); g.centeredText(font,"Junk",left+368,top+67,0xFFFFD76A); g.centeredText(font,"Caught",left+368,top+77,0xFFFFD76A); } else if(skill) { g.text(font,"Rank",left+14,top+72,0xFFFFD76A,false); g.text(font,"Name",left+55,top+72,0xFFFFD76A,false); g.text(font,"Status",left+154,top+72,0xFFFFD76A,false); g.text(font,"Prestige",left+206,top+72,0xFFFFD76A,false); g.text(font,"Level",left+267,top+72,0xFFFFD76A,false); String[] label=ACTIVITY_COLUMNS[boardIndex].split(" ",2); g.centeredText(font,label[0],left+346,top+67,0xFFFFD76A); if(label.length > 1) g.centeredText(font,label[1],left+346,top+77,0xFFFFD76A); } else { g.text(font,"Rank",left+14,top+72,0xFFFFD76A,false); g.text(font,"Name",left+68,top+72,0xFFFFD76A,false); g.text(font,"Status",left+205,top+72,0xFFFFD76A,false); g.text(font,BOARDS[boardIndex],left+282,top+72,0xFFFFD76A,false); }
		// Only the first missing row, or one right after a loaded row, shows the loading text, so
		// a gap shows one message rather than one per row.
		for(int row=0;row<ROWS;row++) { int y=top+LIST_TOP+row*ROW_H; g.fill(left+9,y,left+386,y+ROW_H-1,row%2==0?0xFF414957:0xFF394250); int index=scroll+row; if(index >= total || total < 0) continue; SkillsData.Row data=rowAt(index); if(data == null) { if(row == 0 || rowAt(index-1) != null) g.text(font,"Loading players...",left+54,y+3,0xFFAEBCCB,false); continue; }
			g.text(font,fit("#"+data.rank,36),left+14,y+3,0xFFFFD76A,false); String name=data.name == null ? "Unknown" : data.name; String status=data.online ? "Online" : "Offline"; int statusColor=data.online ? 0xFF83E5A9 : 0xFFC3C5CE;
			if(boardIndex == 4) { g.text(font,fit(name,74),left+48,y+3,0xFFFFFFFF,false); g.text(font,status,left+127,y+3,statusColor,false); g.text(font,Integer.toString(data.prestige),left+184,y+3,0xFFFFFFFF,false); g.text(font,Integer.toString(data.level),left+229,y+3,0xFFFFFFFF,false); drawRightAlignedCount(g,data.value,left+293,34,y+3); drawRightAlignedCount(g,data.fishingTreasureCaught,left+349,48,y+3); drawRightAlignedCount(g,data.fishingJunkCaught,left+383,29,y+3); }
			else if(skill) { g.text(font,fit(name,94),left+55,y+3,0xFFFFFFFF,false); g.text(font,status,left+154,y+3,statusColor,false); g.text(font,Integer.toString(data.prestige),left+223,y+3,0xFFFFFFFF,false); g.text(font,Integer.toString(data.level),left+274,y+3,0xFFFFFFFF,false); String xp=String.format(Locale.ROOT,"%,d",data.value); g.text(font,fit(xp,77),left+381-Math.min(77,font.width(xp)),y+3,0xFFFFFFFF,false); }
			else { g.text(font,fit(name,130),left+68,y+3,0xFFFFFFFF,false); g.text(font,status,left+205,y+3,statusColor,false); String value=boardIndex == 7 ? "$"+String.format(Locale.ROOT,"%,.2f",data.value/100.0) : String.format(Locale.ROOT,"%,d",data.value); g.text(font,fit(value,106),left+385-Math.min(106,font.width(value)),y+3,0xFFFFFFFF,false); } }
		// The empty-result message needs a total of exactly 0, so it does not appear while the
		// count is still unknown.
		if(total == 0) g.centeredText(font,"No matching players",left+195,top+123,0xFFDCE3EE); drawScrollbar(g); g.text(font,"Mouse wheel or drag to scroll",left+10,top+213,0xFFB9C5D2,false); super.extractRenderState(g,mx,my,pt); }
	private void drawRightAlignedCount(GuiGraphicsExtractor g, long value, int rightX, int maxWidth, int y) {
		// Right-aligns by subtracting the width of the shortened text, so a cut value still ends
		// at rightX.
		String full=String.format(Locale.ROOT,"%,d",value); String shown=fit(full,maxWidth); g.text(font,shown,rightX-font.width(shown),y,0xFFFFFFFF,false);
	}
	/**
	 * Cuts the text to leave room for "..." inside the pixel width. A width narrower than "..."
	 * leaves just the dots.
	 */
	private String fit(String value,int width) { if(font.width(value) <= width) return value; return font.plainSubstrByWidth(value,Math.max(0,width-font.width("..."))) + "..."; }
	/**
	 * The thumb shrinks with the list but never below 12 px: total 80 gives 112*8/80 = 11, raised
	 * to 12, and total 20 gives 44.
	 */
	private int thumbHeight() { return total <= ROWS ? LIST_HEIGHT : Math.max(12,(int)((long)LIST_HEIGHT*ROWS/total)); }
	/**
	 * The thumb's offset is scroll as a fraction of total minus ROWS, times the free track. With
	 * total 20, scroll 6 and a 44 px thumb, it sits at 68.
	 */
	private void drawScrollbar(GuiGraphicsExtractor g) { int x=left+SCROLLBAR_X,y=top+LIST_TOP; g.fill(x,y,x+SCROLLBAR_WIDTH,y+LIST_HEIGHT,0xFF202733); if(total <= ROWS) return; int height=thumbHeight(); int offset=(int)Math.round((LIST_HEIGHT-height)*((double)scroll/(total-ROWS))); g.fill(x+1,y+offset,x+SCROLLBAR_WIDTH-1,y+offset+height,0xFFC5CAD3); }
	/**
	 * Centres the thumb on the pointer: percent is the pointer's distance from the track top, less
	 * half the thumb, divided by the free track. It is clamped to 0..1 and then scaled to a scroll
	 * value.
	 */
	private void scrollTo(double mouseY) { if(total <= ROWS) return; int height=thumbHeight(); int travel=LIST_HEIGHT-height; if(travel <= 0) return; double percent=(mouseY-(top+LIST_TOP)-height/2.0)/travel; setScroll((int)Math.round(Math.max(0,Math.min(1,percent))*(total-ROWS))); }
	/**
	 * A left click inside the scrollbar track starts a drag and jumps there at once.
	 * setDragging(true) makes the screen pass later drag events to mouseDragged.
	 */
	@Override public boolean mouseClicked(MouseButtonEvent click, boolean count) { if(!tooSmall && click.button() == LEFT_MOUSE_BUTTON && click.x() >= left+SCROLLBAR_X && click.x() < left+SCROLLBAR_X+SCROLLBAR_WIDTH && click.y() >= top+LIST_TOP && click.y() < top+LIST_TOP+LIST_HEIGHT) { draggingScrollbar=true; setDragging(true); scrollTo(click.y()); return true; } return super.mouseClicked(click,count); }
	@Override public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) { if(draggingScrollbar) { scrollTo(click.y()); return true; } return super.mouseDragged(click,dx,dy); }
	@Override public boolean mouseReleased(MouseButtonEvent click) { if(draggingScrollbar && click.button() == LEFT_MOUSE_BUTTON) { draggingScrollbar=false; setDragging(false); return true; } return super.mouseReleased(click); }
	/**
	 * Only wheel events over the list are used. Each wheel unit moves two rows, up for positive
	 * vy, and fractional amounts round to at least one unit.
	 */
	@Override public boolean mouseScrolled(double mx, double my, double hx, double vy) { if(tooSmall || mx < left+9 || mx >= left+395 || my < top+LIST_TOP || my >= top+LIST_TOP+LIST_HEIGHT) return super.mouseScrolled(mx,my,hx,vy); if(vy != 0) setScroll(scroll+(vy>0?-2:2)*Math.max(1,(int)Math.round(Math.abs(vy)))); return true; }
	/**
	 * Closing hands off to SkillsClient.openPlayer instead of the default screen close.
	 */
	@Override public void onClose() { SkillsClient.openPlayer(); }
}
