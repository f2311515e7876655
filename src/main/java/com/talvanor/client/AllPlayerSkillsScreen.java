/*
 * Shows an admin panel that applies one whole-level amount to every known player's skills, or
 * resets their levels, behind a two-click confirmation. The amount box, the Add and Subtract
 * buttons and the hand-drawn reset bar all route through send. send and clearPending share the
 * armed operation, its amount and a deadline: a first valid click arms an action for fifteen
 * seconds, and a matching second click within that window confirms it. Every valid click also
 * sends the operation and amount to the server as JSON.
 */
package com.talvanor.client;

import com.google.gson.JsonObject;
import com.talvanor.SkillLevelManager;
import com.talvanor.SkillsData;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class AllPlayerSkillsScreen extends Screen {
    /**
     * The panel size is in GUI pixels, and CONFIRM_NANOS is 15 seconds in System.nanoTime units,
     * matching the status text.
     */
    private static final int W=400,H=232,MOUSE_LEFT=0; private static final long CONFIRM_NANOS=15_000_000_000L;
    private final Screen parent; private int left,top; private boolean tooSmall; private EditBox amount; private Button addButton,subtractButton;
    /**
     * The armed state holds the action, the trimmed amount it was armed with, and the nanoTime
     * deadline; a pendingUntil of 0 means nothing is armed.
     */
    private String pendingOperation,pendingAmount; private String status=""; private long pendingUntil;
    public AllPlayerSkillsScreen(Screen parent){super(Component.literal("All Player Skills")); this.parent=parent;}
    /**
     * Below 400x232 only a Back button is added, so amount and the action buttons stay null, and
     * render and mouseClicked check tooSmall before touching them. Otherwise left and top centre
     * the panel: for example, a width of 480 gives a left of 40.
     */
    @Override protected void init(){tooSmall=width<W||height<H; left=(width-W)/2; top=(height-H)/2; if(tooSmall){addRenderableWidget(Button.builder(Component.literal("Back"),b->onClose()).bounds(width/2-40,height/2+25,80,20).build());return;}
        // Any edit that makes the text differ from the armed amount disarms the action, so a
        // changed number cannot be confirmed by the second click.
        amount=addRenderableWidget(new EditBox(font,left+110,top+112,175,18,Component.literal("Skill levels"))); amount.setHint(Component.literal("Whole level count (#)")); amount.setMaxLength(7); amount.setResponder(v->{if(!Objects.equals(v,pendingAmount))clearPending();});
        addButton=addRenderableWidget(Button.builder(Component.literal("Add to All"),b->send("add")).bounds(left+44,top+140,145,20).build());
        subtractButton=addRenderableWidget(Button.builder(Component.literal("Subtract from All"),b->send("subtract")).bounds(left+204,top+140,154,20).build());
        addRenderableWidget(Button.builder(Component.literal("Back to Player Skills"),b->onClose()).bounds(left+91,top+204,218,20).build());}
    public void refresh(){}
    /**
     * The null checks cover the tooSmall layout, where these buttons are never created. Restoring
     * the labels here is what visibly disarms an action.
     */
    private void clearPending(){pendingOperation=null;pendingAmount=null;pendingUntil=0L; if(addButton!=null)addButton.setMessage(Component.literal("Add to All")); if(subtractButton!=null)subtractButton.setMessage(Component.literal("Subtract from All"));}
    // A second click on the same action with the same amount within the window confirms it
    private void send(String operation){String value="reset".equals(operation)?"":amount.getValue().trim(); if(!"reset".equals(operation))try{int levels=Integer.parseInt(value); if(levels<0||levels>SkillLevelManager.MAX_LEVEL)throw new NumberFormatException();}catch(NumberFormatException ex){clearPending();status="Enter 0 to 1,000,000 whole levels.";return;}
        // A confirm needs the same operation, the same amount, and a time no later than the
        // deadline; otherwise any armed action is dropped and this one is armed. For example, Add
        // with 5 at t arms until t+15s, and Add with 5 at t+10s confirms, while Subtract at t+10s
        // re-arms as subtract instead.
        long now=System.nanoTime(); boolean confirming=operation.equals(pendingOperation)&&Objects.equals(value,pendingAmount)&&now<=pendingUntil; if(!confirming){clearPending();pendingOperation=operation;pendingAmount=value;pendingUntil=now+CONFIRM_NANOS; if(operation.equals("add"))addButton.setMessage(Component.literal("CONFIRM ADD TO ALL")); else if(operation.equals("subtract"))subtractButton.setMessage(Component.literal("CONFIRM SUBTRACT")); status="Click the same action again within 15 seconds.";} else {clearPending();status="Request sent; check chat for result.";}
        // This is reached on both arming and confirming clicks, and reset sends an empty amount.
        JsonObject data=new JsonObject(); data.addProperty("operation",operation); data.addProperty("amount",value); SkillsClient.send("player_skills_all",data.toString());}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float delta){g.fill(0,0,width,height,0xD0101520);if(tooSmall){g.centeredText(font,"All Player Skills requires 400x232 GUI pixels",width/2,height/2-17,0xFFFFFFFF);super.extractRenderState(g,mx,my,delta);return;} g.fill(left+1,top+1,left+W-1,top+H-1,0xFF313845);g.fill(left+12,top+28,left+W-12,top+194,0xFF252B35);g.centeredText(font,"ALL PLAYER SKILLS",left+W/2,top+10,0xFFFFFFFF);
        // The count shows 0 until the client view carries admin skill data.
        SkillsData.View data=SkillsClient.view; int known=data!=null&&data.adminPlayerSkills!=null?data.knownPlayerCount:0; g.centeredText(font,"Known players (online + offline): "+known,left+W/2,top+34,0xFFDCE3EE);
        // The bar spans top+58 to top+83, the same bounds mouseClicked tests. The armed state is
        // checked against the clock on every frame, so the reset label reverts by itself once 15
        // seconds pass.
        boolean armed="reset".equals(pendingOperation)&&System.nanoTime()<=pendingUntil;int x1=left+44,y1=top+58,x2=left+358,y2=top+H-149;g.fill(x1,y1,x2,y2,armed?0xFFB92127:0xFF7B2026);g.fill(x1,y1,x2,y1+1,0xFFFF8686);g.fill(x1,y2-1,x2,y2,0xFF35070A);g.centeredText(font,armed?"CONFIRM RESET ALL PLAYER LEVELS":"Reset All Player Levels",left+W/2,top+66,0xFFFFFFFF);
        g.centeredText(font,"Amount (#) applied to all 7 skills:",left+W/2,top+97,0xFFDCE3EE);g.centeredText(font,"Reset = level 1, zero SKILL XP; prestige preserved.",left+W/2,top+168,0xFFCED6E0);g.centeredText(font,"Vanilla XP, money, inventory and stats stay intact.",left+W/2,top+179,0xFFA9D8B7);
        // The status is cut to 370 pixels so it stays inside the panel, and super draws the
        // widgets last, on top of the fills.
        if(!status.isBlank())g.centeredText(font,font.plainSubstrByWidth(status,370),left+W/2,top+190,0xFFFFD76A);super.extractRenderState(g,mx,my,delta);}
    // The reset bar is drawn by hand, so its clicks are hit-tested here
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){if(!tooSmall&&event.button()==MOUSE_LEFT&&event.x()>=left+44&&event.x()<left+358&&event.y()>=top+58&&event.y()<top+H-149){send("reset");return true;}return super.mouseClicked(event,doubleClick);}    @Override public void onClose(){minecraft.gui.setScreen(parent);}
}
