/*
 * Displays the item shop: a 9×5 scrolling grid of items on one side and a detail panel on the
 * other, laid out in a fixed 400×232 panel centred on screen. The item list comes from a creative
 * tab or the catalog's search entries. It is filtered against the rules in TalvaNorClient.view.
 * Clicking a slot sets selectedId, and refreshEditor then loads that item's rule into either the
 * admin editing controls or the player buy/sell buttons. These controls talk to the server only
 * through TalvaNorClient.send. The two reset buttons are drawn by hand and hit-tested in
 * mouseClicked. Each needs a second click within 15 seconds to confirm.
 */
package com.talvanor.client;

import com.talvanor.EconomyData;
import com.talvanor.ShopCatalog;
import com.talvanor.ShopCategories;
import com.talvanor.TalvaNor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public final class ShopScreen extends Screen {
    private static final int LEFT_MOUSE_BUTTON = 0;
    /**
     * Fifteen seconds in nanoseconds, 15,000,000,000. This is past int range, so the L suffix
     * keeps the multiplication in long arithmetic.
     */
    private static final long RESET_CONFIRM_WINDOW_NANOS = 15L * 1_000_000_000L;
    /**
     * The grid is COLUMNS×ROWS slots at a SLOT-pixel pitch, a 180×100 area. Scrolling, hit-testing
     * and the scrollbar all assume that 100-pixel height.
     */
    private static final int WIDTH = 400, HEIGHT = 232, COLUMNS = 9, ROWS = 5, SLOT = 20;
    /**
     * The labels run parallel to TAB_NAMES, and the last index is the search tab. Any other tab
     * index i loads the creative tab at TAB_KEYS[i].
     */
    private static final String[] TAB_LABELS = {"Build","Color","Nature","Func","Redst","Tools","Combat","Food","Ingred","Eggs","Search"};
    private static final String[] TAB_NAMES = {"Building Blocks","Colored Blocks","Natural Blocks","Functional Blocks","Redstone Blocks","Tools & Utilities","Combat","Food & Drinks","Ingredients","Spawn Eggs","Search Items"};
    private static final ResourceKey<CreativeModeTab>[] TAB_KEYS = ShopCategories.KEYS;
    /**
     * tab is the current tab index, and rowOffset is the first grid row shown. selectedId is the
     * catalog key of the selected item, or null when nothing is selected. visible holds the
     * filtered stacks in display order.
     */
    private final boolean admin; private int left, top, tab, rowOffset; private String selectedId, searchText=""; private List<ItemStack> visible=new ArrayList<>();
    private ItemStack selectedStack = ItemStack.EMPTY;
    private boolean draggingScrollbar, tooSmall; private EditBox searchBox,buyPrice,sellPrice,buyLimit,sellLimit; private Button availableToggle,buyToggle,sellToggle,saveButton,buyOne,buyStack,buySelected,sellHeld; private PurchaseQuantitySlider purchaseQuantity;
    /**
     * An armed-until time of 0 means disarmed. categoryResetArmedIndex ties the category arming to
     * the tab it was armed on.
     */
    private boolean toggleAvailable,toggleBuy,toggleSell; private String error=""; private long resetArmedUntil=0, categoryResetArmedUntil=0; private int categoryResetArmedIndex=-1;
    /**
     * The admin flag is fixed for the screen's lifetime and picks the title, the controls and the
     * hit areas.
     */
    public ShopScreen(boolean admin){super(Component.literal(admin?"Shop Administration":"Item Shop"));this.admin=admin;}
    @Override protected void init(){
        // The panel is centred; for example, a width of 480 gives left = (480-400)/2 = 40. tab,
        // searchText and selectedId are fields, so they keep their values when init runs again.
        tooSmall=width<WIDTH||height<HEIGHT; left=(width-WIDTH)/2; top=(height-HEIGHT)/2;
        // On a small window only a Close button is created. searchBox and the editor widgets stay
        // null, which is why chooseTab and refreshEditor check for null.
        if(tooSmall){addRenderableWidget(Button.builder(Component.literal("Close"),btn->onClose()).bounds(width/2-35,height/2+22,70,20).build());return;}
        // Rebuilds the creative tab contents from the level's features and registries so that
        // getDisplayItems has items to list.
        if(minecraft.level!=null)CreativeModeTabs.tryRebuildTabContents(minecraft.level.enabledFeatures(),true,minecraft.level.registryAccess());
        // Eleven buttons, 34 px wide at a 35 px pitch, spanning 385 px. Each lambda captures its
        // own index copy.
        int x=left+5; for(int i=0;i<TAB_LABELS.length;i++){int index=i;addRenderableWidget(Button.builder(Component.literal(TAB_LABELS[i]),button->chooseTab(index)).bounds(x+i*35,top+6,34,20).build());}
        // Each keystroke stores the text, jumps back to the top row and rebuilds the list. The box
        // is shown only on the search tab.
        searchBox=addRenderableWidget(new EditBox(font,left+9,top+31,180,17,Component.literal("Search items"))); searchBox.setHint(Component.literal("Search items...")); searchBox.setMaxLength(100); searchBox.setValue(searchText); searchBox.setResponder(value->{searchText=value;rowOffset=0;rebuildItems();}); searchBox.setVisible(tab==TAB_LABELS.length-1);
        // Each sub-screen receives this screen as its parent.
        if(admin){addRenderableWidget(Button.builder(Component.literal("Balances"),btn->minecraft.gui.setScreen(new PlayerBalanceScreen(this))).bounds(left+9,top+208,66,20).build()); addRenderableWidget(Button.builder(Component.literal("Player Shops"),btn->minecraft.gui.setScreen(new AdminPlayerShopsScreen(this))).bounds(left+78,top+208,83,20).build()); addRenderableWidget(Button.builder(Component.literal("Close"),btn->onClose()).bounds(left+164,top+208,42,20).build());}
        else{addRenderableWidget(Button.builder(Component.literal("Player Shops"),btn->minecraft.gui.setScreen(new PlayerShopsScreen(this))).bounds(left+9,top+187,136,18).build()); addRenderableWidget(Button.builder(Component.literal("Close"),btn->onClose()).bounds(left+148,top+187,55,18).build()); addRenderableWidget(Button.builder(Component.literal("Move Balance HUD"),btn->minecraft.gui.setScreen(new HudPositionScreen(this))).bounds(left+9,top+208,95,20).build()); addRenderableWidget(Button.builder(Component.literal("Move Ability HUD"),btn->minecraft.gui.setScreen(new AbilityHudPositionScreen(this))).bounds(left+108,top+208,95,20).build());}
        // The controls must exist before refreshEditor, which writes into those widgets.
        if(admin)createAdminControls(); else createPlayerControls(); rebuildItems(); refreshEditor();
    }
    /**
     * The toggles flip local booleans only. Nothing reaches the server until Save Item Settings is
     * pressed.
     */
    private void createAdminControls(){int x=left+214; availableToggle=addRenderableWidget(Button.builder(Component.empty(),btn->{toggleAvailable=!toggleAvailable;updateToggleLabels();}).bounds(x,top+63,177,18).build()); buyToggle=addRenderableWidget(Button.builder(Component.empty(),btn->{toggleBuy=!toggleBuy;updateToggleLabels();}).bounds(x,top+83,177,18).build()); sellToggle=addRenderableWidget(Button.builder(Component.empty(),btn->{toggleSell=!toggleSell;updateToggleLabels();}).bounds(x,top+103,177,18).build()); buyPrice=field(x+88,top+127,88,"Buy price"); sellPrice=field(x+88,top+147,88,"Sell price"); buyLimit=field(x+88,top+167,88,"Buy per day"); sellLimit=field(x+88,top+187,88,"Sell per day"); saveButton=addRenderableWidget(Button.builder(Component.literal("Save Item Settings"),btn->saveSelected()).bounds(x,top+210,177,18).build());}
    /**
     * Limits input to 20 characters. The numbers are parsed later in saveSelected.
     */
    private EditBox field(int x,int y,int w,String label){EditBox input=addRenderableWidget(new EditBox(font,x,y,w,17,Component.literal(label))); input.setMaxLength(20); return input;}
    /**
     * Buy Selected reads the slider when it is clicked, not when it is created. Sell passes an
     * empty quantity string.
     */
    private void createPlayerControls(){int x=left+214; buyOne=addRenderableWidget(Button.builder(Component.literal("Buy 1"),btn->action("buy","1")).bounds(x,top+146,83,18).build()); buyStack=addRenderableWidget(Button.builder(Component.literal("Buy 64"),btn->action("buy","64")).bounds(x+92,top+146,83,18).build()); purchaseQuantity=addRenderableWidget(new PurchaseQuantitySlider(x,top+167,177,18)); buySelected=addRenderableWidget(Button.builder(Component.literal("Buy Selected"),btn->action("buy",Integer.toString(purchaseQuantity.amount()))).bounds(x,top+187,177,18).build()); sellHeld=addRenderableWidget(Button.builder(Component.literal("Sell Held Stack"),btn->action("sell","")).bounds(x,top+208,177,18).build());}
    /**
     * Maps the slider position 0..1 to a whole amount of 1..64.
     */
    private static final class PurchaseQuantitySlider extends AbstractSliderButton {
        private int amount=1;
        /**
         * The start value 0.0 matches the initial amount of 1.
         */
        PurchaseQuantitySlider(int x,int y,int width,int height){super(x,y,width,height,Component.empty(),0.0);updateMessage();}
        int amount(){return amount;}
        @Override protected void updateMessage(){setMessage(Component.literal("Quantity: "+amount+" / 64"));}
        /**
         * amount = 1 + round(value × 63). For example, value 0.5 gives 1 + round(31.5) = 33, and
         * value 1.0 gives 64.
         */
        @Override protected void applyValue(){amount=1+(int)Math.round(value*63.0); updateMessage();}
    }
    /**
     * Disarms the category reset, because its confirmation belongs to the tab it was armed on.
     * Also hides the search box and removes its focus away from the search tab.
     */
    private void chooseTab(int index){categoryResetArmedUntil=0; categoryResetArmedIndex=-1; tab=index;rowOffset=0;if(searchBox!=null){searchBox.setVisible(tab==TAB_LABELS.length-1);if(tab!=TAB_LABELS.length-1)searchBox.setFocused(false);}rebuildItems();}
    /**
     * The LinkedHashMap is keyed by catalog key. It drops duplicate items while keeping their
     * insertion order.
     */
    private void rebuildItems(){ LinkedHashMap<String,ItemStack> found=new LinkedHashMap<>();
        // The search tab draws on the whole catalog. Other tabs look up their creative tab in the
        // registry, and a missing tab yields an empty list.
        if(tab==TAB_LABELS.length-1)found.putAll(ShopCatalog.searchEntries());else{CreativeModeTab group = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(TAB_KEYS[tab].identifier());
        if(group!=null)for(ItemStack stack:group.getDisplayItems())ShopCatalog.add(found,stack);}
        // The query is trimmed and lowercased with Locale.ROOT, so matching does not depend on the
        // user's locale.
        EconomyData.View view=TalvaNorClient.view; String query=searchText.trim().toLowerCase(Locale.ROOT); visible=new ArrayList<>();
        // With no view or no rules, every entry is skipped and the grid stays empty.
        for(var entry:found.entrySet()){ if(view==null||view.rules==null)continue; EconomyData.ItemRule rule=view.rules.get(entry.getKey());
            // Players see only items whose rule is available, while admins see every item. Search
            // keeps an entry if the query appears in its label or its key.
            if(!admin&&(rule==null||!rule.available))continue; if(tab==TAB_LABELS.length-1&&!query.isEmpty()){String name=ShopCatalog.label(entry.getValue()).toLowerCase(Locale.ROOT); if(!name.contains(query)&&!entry.getKey().toLowerCase(Locale.ROOT).contains(query))continue;}
            // rows rounds up, and rowOffset is clamped so that the last page stays full. For
            // example, 50 items give 6 rows, so rowOffset can be at most 1.
            visible.add(entry.getValue()); } int rows=(visible.size()+COLUMNS-1)/COLUMNS; rowOffset=Math.min(rowOffset,Math.max(0,rows-ROWS));}
    /**
     * Keeps its own copy of the stack for the detail panel, plus the key used for rule lookups.
     */
    private void select(ItemStack stack){selectedStack=stack.copy();selectedId=ShopCatalog.key(stack);refreshEditor();}
    /**
     * rule is null when nothing is selected or no rules have arrived.
     */
    private void refreshEditor(){EconomyData.View view=TalvaNorClient.view; EconomyData.ItemRule rule=selectedId==null||view==null||view.rules==null?null:view.rules.get(selectedId);
        // A missing rule is shown as a default ItemRule. The money string loses its first
        // character so the field holds a bare number that saveSelected can parse. All inputs are
        // disabled until an item is selected.
        if(admin&&availableToggle!=null){if(rule==null)rule=new EconomyData.ItemRule(); toggleAvailable=rule.available;toggleBuy=rule.allowBuy;toggleSell=rule.allowSell; updateToggleLabels(); buyPrice.setValue(TalvaNor.money(rule.buyPrice).substring(1)); sellPrice.setValue(TalvaNor.money(rule.sellPrice).substring(1)); buyLimit.setValue(String.valueOf(rule.buyDaily)); sellLimit.setValue(String.valueOf(rule.sellDaily)); availableToggle.active=buyToggle.active=sellToggle.active=saveButton.active=selectedId!=null; buyPrice.setEditable(selectedId!=null);sellPrice.setEditable(selectedId!=null);buyLimit.setEditable(selectedId!=null);sellLimit.setEditable(selectedId!=null);}
        // The buy controls need available and allowBuy; Sell Held needs available and allowSell.
        // With no rule, all of them are disabled.
        if(!admin&&buyOne!=null){boolean purchasable=rule!=null&&rule.available&&rule.allowBuy;buyOne.active=buyStack.active=buySelected.active=purchaseQuantity.active=purchasable;sellHeld.active=rule!=null&&rule.available&&rule.allowSell;}}
    private void updateToggleLabels(){availableToggle.setMessage(Component.literal("Available in Store: "+(toggleAvailable?"YES":"NO"))); buyToggle.setMessage(Component.literal("Allowed to Buy: "+(toggleBuy?"YES":"NO"))); sellToggle.setMessage(Component.literal("Allowed to Sell: "+(toggleSell?"YES":"NO")));}
    /**
     * Prices become whole cents: "2.50" moves to 250. RoundingMode.UNNECESSARY throws on a third
     * decimal such as "2.505", longValueExact throws on overflow, and parseInt throws on
     * non-integers. The catch handles all of these as RuntimeException. A rule is sent only after
     * valid() passes.
     */
    private void saveSelected(){if(!admin||selectedId==null)return;try{EconomyData.ItemRule rule=new EconomyData.ItemRule();rule.available=toggleAvailable;rule.allowBuy=toggleBuy;rule.allowSell=toggleSell;rule.buyPrice=new BigDecimal(buyPrice.getValue()).movePointRight(2).setScale(0,RoundingMode.UNNECESSARY).longValueExact();rule.sellPrice=new BigDecimal(sellPrice.getValue()).movePointRight(2).setScale(0,RoundingMode.UNNECESSARY).longValueExact();rule.buyDaily=Integer.parseInt(buyLimit.getValue());rule.sellDaily=Integer.parseInt(sellLimit.getValue()); if(!rule.valid()){error="Prices / limits must be nonnegative and within range.";return;} error="Settings submitted to server."; TalvaNorClient.send("save",selectedId,EconomyData.JSON.toJson(rule));}catch(RuntimeException ex){error="Enter valid prices (e.g. 2.50) and whole-number daily limits.";}}
    /**
     * The first click arms the reset and sends reset_prepare. A second click within the window
     * sends reset_confirm and disarms. A click after the window expires starts over as a first
     * click.
     */
    private void onResetShopClicked(){if(!admin)return;long now=System.nanoTime();if(resetArmedUntil!=0&&now<=resetArmedUntil){resetArmedUntil=0;error="";TalvaNorClient.send("reset_confirm","","");}else{resetArmedUntil=now+RESET_CONFIRM_WINDOW_NANOS;TalvaNorClient.send("reset_prepare","","");}}
    /**
     * A tab with no entry in ShopCategories.KEYS cannot be reset. Confirmation counts only on the
     * same tab that was armed, so clicking on another tab re-arms for that tab.
     */
    private void onResetCategoryClicked(){if(!admin||tab>=ShopCategories.KEYS.length)return;long now=System.nanoTime();if(categoryResetArmedIndex==tab&&categoryResetArmedUntil!=0&&now<=categoryResetArmedUntil){categoryResetArmedUntil=0;categoryResetArmedIndex=-1;error="";TalvaNorClient.send("category_confirm","",Integer.toString(tab));}else{categoryResetArmedIndex=tab;categoryResetArmedUntil=now+RESET_CONFIRM_WINDOW_NANOS;TalvaNorClient.send("category_prepare","",Integer.toString(tab));}}
    /**
     * action does nothing without a selection. refresh only reloads the editor for players, so
     * values an admin has typed are not overwritten.
     */
    private void action(String op,String quantity){if(selectedId!=null)TalvaNorClient.send(op,selectedId,quantity);} public void refresh(){rebuildItems(); if(!admin)refreshEditor();}
    /**
     * Clears all arming and messages. For players, it also drops a selection whose rule no longer
     * exists, so its buttons end up disabled.
     */
    public void onShopRulesReset(){resetArmedUntil=0; categoryResetArmedUntil=0; categoryResetArmedIndex=-1; error=""; rebuildItems(); if(!admin&&selectedId!=null&&(TalvaNorClient.view.rules==null||!TalvaNorClient.view.rules.containsKey(selectedId)))selectedId=null; refreshEditor();}
    /**
     * Draws a dim backdrop, then either the size warning or the panel, grid, details and admin
     * reset buttons. super draws the widgets last, on top.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float partialTick){graphics.fill(0,0,width,height,0xD0101520);if(tooSmall){graphics.centeredText(font,"Shop UI needs at least 400 x 232 GUI pixels",width/2,height/2-19,0xFFFFFFFF);graphics.centeredText(font,"Lower GUI Scale or enlarge the window, then reopen the shop.",width/2,height/2-3,0xFFFFD76A);super.extractRenderState(graphics,mouseX,mouseY,partialTick);return;}graphics.fill(left+1,top+1,left+WIDTH-1,top+HEIGHT-1,0xFF313845);graphics.fill(left+5,top+29,left+205,top+230,0xFF252B35);graphics.fill(left+209,top+29,left+396,top+230,0xFF252B35);EconomyData.View view=TalvaNorClient.view;if(view!=null)graphics.text(font,"Balance: "+TalvaNor.money(view.balance),left+215,top+32,0xFFFFD76A,true);graphics.text(font,TAB_NAMES[tab]+" ("+visible.size()+")",left+10,top+51,0xFFFFFFFF,false);renderGrid(graphics,mouseX,mouseY);renderDetails(graphics);if(admin)renderResetShopButton(graphics);super.extractRenderState(graphics,mouseX,mouseY,partialTick);}
    /**
     * Slot i shows item rowOffset×9 + i. The selected key gets a gold fill, and the hovered slot
     * sets a tooltip.
     */
    private void renderGrid(GuiGraphicsExtractor graphics,int mouseX,int mouseY){int sx=left+10,sy=top+64;for(int i=0;i<COLUMNS*ROWS;i++){int x=sx+(i%COLUMNS)*SLOT,y=sy+(i/COLUMNS)*SLOT;int index=rowOffset*COLUMNS+i;graphics.fill(x,y,x+19,y+19,0xFF4A505B);if(index<visible.size()){ItemStack stack=visible.get(index);String id=ShopCatalog.key(stack);if(id.equals(selectedId))graphics.fill(x,y,x+19,y+19,0xFF9F8142);graphics.item(stack,x+1,y+1);if(mouseX>=x&&mouseX<x+19&&mouseY>=y&&mouseY<y+19)graphics.setTooltipForNextFrame(font,stack,mouseX,mouseY);}}
        // The thumb height is max(12, 500/totalRows), and maxScroll is at least 1 to avoid
        // division by zero. For example, with 12 rows the height is 41 and maxScroll is 7; at
        // rowOffset 3 the thumb offset is 59×3/7 = 25.
        int trackX=left+192, trackY=top+64; graphics.fill(trackX,trackY,trackX+8,trackY+100,0xFF15181C); int totalRows=Math.max(ROWS,(visible.size()+COLUMNS-1)/COLUMNS), thumbHeight=Math.max(12,100*ROWS/totalRows), maxScroll=Math.max(1,totalRows-ROWS), thumbOffset=(100-thumbHeight)*rowOffset/maxScroll; graphics.fill(trackX+1,trackY+thumbOffset,trackX+7,trackY+thumbOffset+thumbHeight,0xFFA5A9B1);
        // The admin footer is chosen by whether error starts with "Settings submitted".
        String footer=admin&&!error.isEmpty()?(error.startsWith("Settings submitted")?"Item settings sent":"Invalid item settings"):"Scroll / Click to select";graphics.text(font,footer,left+9,top+172,admin&&!error.isEmpty()?0xFFFFD76A:0xFFC4CBD6,false);}
    /**
     * Names wider than 175 px are cut to 162 px plus "...". Missing rule or usage data shows as
     * defaults and zero counts.
     */
    private void renderDetails(GuiGraphicsExtractor graphics){int x=left+214,y=top+48;if(selectedId==null){graphics.text(font,"Select an item to begin",x,y,0xFFCFD9E6,true);if(!admin)graphics.text(font,"Use /sellitem for the held stack.",x,y+30,0xFFC8CED8,false);return;}if(selectedStack.isEmpty())return;String selectedName=ShopCatalog.label(selectedStack);if(font.width(selectedName)>175)selectedName=font.plainSubstrByWidth(selectedName,162)+"...";graphics.text(font,selectedName,x,y,0xFFFFFFFF,true);EconomyData.View view=TalvaNorClient.view;if(view==null)return;EconomyData.ItemRule rule=view.rules==null?null:view.rules.get(selectedId);if(rule==null)rule=new EconomyData.ItemRule();if(admin){graphics.text(font,"Buy price ($)",x,top+131,0xFFE1E4E8,false);graphics.text(font,"Sell price ($)",x,top+151,0xFFE1E4E8,false);graphics.text(font,"Buy / day",x,top+171,0xFFE1E4E8,false);graphics.text(font,"Sell / day",x,top+191,0xFFE1E4E8,false);}else{EconomyData.Usage usage=view.usage==null?null:view.usage.get(selectedId);int bought=usage==null?0:usage.bought,sold=usage==null?0:usage.sold;graphics.text(font,"Buy: "+TalvaNor.money(rule.buyPrice),x,top+66,0xFFF4E4A6,false);graphics.text(font,"Sell: "+TalvaNor.money(rule.sellPrice),x,top+82,0xFFF4E4A6,false);graphics.text(font,"Buy today: "+bought+" / "+rule.buyDaily,x,top+104,0xFFE1E4E8,false);graphics.text(font,"Sell today: "+sold+" / "+rule.sellDaily,x,top+121,0xFFE1E4E8,false);graphics.text(font,"Sell Held uses hotbar selection.",x,top+133,0xFFC7D0DC,false);}}
    /**
     * These controls are drawn, not widgets, so their rectangles must match the hit areas in
     * mouseClicked.
     */
    private void renderResetShopButton(GuiGraphicsExtractor graphics){
        // Arming is checked against the clock every frame, so the confirm label disappears once
        // the window passes without needing any event.
        boolean allArmed=resetArmedUntil!=0&&System.nanoTime()<=resetArmedUntil;
        boolean categoryAvailable=tab<ShopCategories.KEYS.length;
        // Shows as armed only while still on the armed tab and inside its window.
        boolean categoryArmed=categoryAvailable&&categoryResetArmedIndex==tab&&categoryResetArmedUntil!=0&&System.nanoTime()<=categoryResetArmedUntil;
        renderRedControl(graphics,left+9,top+184,left+104,top+203,
                categoryArmed?"CONFIRM RESET":categoryAvailable?"Reset Selected":"Select Creative",
                categoryArmed?"CATEGORY":"Category",categoryAvailable,categoryArmed);
        renderRedControl(graphics,left+109,top+184,left+203,top+203,
                allArmed?"CONFIRM RESET":"Reset Shop",allArmed?"ALL ITEMS":"to Defaults",true,allArmed);
    }
    /**
     * Draws a filled button with a bevel: light top and left edges when enabled, dark bottom and
     * right edges. The fill is grey when disabled, bright red when armed, and dark red otherwise.
     */
    private void renderRedControl(GuiGraphicsExtractor graphics,int x1,int y1,int x2,int y2,String label,String secondLine,boolean enabled,boolean armed){
        graphics.fill(x1,y1,x2,y2,!enabled?0xFF49434B:armed?0xFFB92127:0xFF7B2026); graphics.fill(x1,y1,x2,y1+1,enabled?0xFFFF8686:0xFF80777A); graphics.fill(x1,y2-1,x2,y2,0xFF35070A); graphics.fill(x1,y1,x1+1,y2,enabled?0xFFFF8686:0xFF80777A); graphics.fill(x2-1,y1,x2,y2,0xFF35070A); graphics.centeredText(font,label,(x1+x2)/2,y1+1,0xFFFFFFFF); graphics.centeredText(font,secondLine,(x1+x2)/2,y1+10,0xFFFFFFFF);
    }
    /**
     * Only left clicks are checked, in order: admin reset buttons, then the scrollbar (9 px hit
     * area over an 8 px track), then the grid. A click on an empty grid slot is consumed without
     * selecting anything.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){if(!tooSmall&&event.button()==LEFT_MOUSE_BUTTON){double x=event.x(),y=event.y();if(admin&&y>=top+184&&y<top+203){if(x>=left+9&&x<left+104){onResetCategoryClicked();return true;}if(x>=left+109&&x<left+203){onResetShopClicked();return true;}}int trackX=left+192,trackY=top+64;if(x>=trackX&&x<trackX+9&&y>=trackY&&y<trackY+100){draggingScrollbar=true;setDragging(true);scrollTo(y);return true;}int gx=left+10,gy=top+64;if(x>=gx&&x<gx+COLUMNS*SLOT&&y>=gy&&y<gy+ROWS*SLOT){int c=(int)(x-gx)/SLOT,r=(int)(y-gy)/SLOT,idx=(rowOffset+r)*COLUMNS+c;if(idx>=0&&idx<visible.size())select(visible.get(idx));return true;}}return super.mouseClicked(event,doubleClick);}
    /**
     * Maps a position in the 100 px track onto rows 0..max. For example, with max 3, a point 60 px
     * down gives 60×4/100 = 2.4, which becomes row 2. The result is clamped at both ends.
     */
    private void scrollTo(double mouseY){int max=Math.max(0,(visible.size()+COLUMNS-1)/COLUMNS-ROWS);rowOffset=Math.max(0,Math.min(max,(int)((mouseY-(top+64))*(max+1)/100D)));}
    /**
     * Keeps scrolling while the drag started on the scrollbar continues.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event,double dx,double dy){if(draggingScrollbar){scrollTo(event.y());return true;}return super.mouseDragged(event,dx,dy);}
    /**
     * Ends the scrollbar drag only on a left-button release.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){if(draggingScrollbar&&event.button()==LEFT_MOUSE_BUTTON){draggingScrollbar=false;setDragging(false);return true;}return super.mouseReleased(event);}
    /**
     * The wheel acts over the grid and scrollbar area. A positive scrollY moves up one row, and
     * the result is clamped to the same range as scrollTo.
     */
    @Override public boolean mouseScrolled(double x,double y,double scrollX,double scrollY){if(!tooSmall&&x>=left+9&&x<left+201&&y>=top+64&&y<top+64+ROWS*SLOT){int max=Math.max(0,(visible.size()+COLUMNS-1)/COLUMNS-ROWS);rowOffset=Math.max(0,Math.min(max,rowOffset-(scrollY>0?1:-1)));return true;}return super.mouseScrolled(x,y,scrollX,scrollY);}
}
