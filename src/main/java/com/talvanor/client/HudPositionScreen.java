/*
 * Lets the player drag a preview of the balance label into place, editing HudPlacement.x and y
 * directly. A drag starts in mouseClicked, moves in mouseDragged and ends in mouseReleased, and
 * every move is clamped to the screen. Save & Return writes the file, while closing any other way
 * reloads it and discards unsaved moves.
 */
package com.talvanor.client;

import com.talvanor.TalvaNor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class HudPositionScreen extends Screen {private static final int LEFT_MOUSE_BUTTON = 0;
    private final Screen parent; private boolean dragging; private int dragOffsetX,dragOffsetY;
    /**
     * The label falls back to $0.00 until a client view exists, so its width can be measured
     * before any data arrives.
     */
    private String balanceLabel(){return "Balance: "+(TalvaNorClient.view==null?"$0.00":TalvaNor.money(TalvaNorClient.view.balance));}
    private int labelWidth(){return font.width(balanceLabel())+8;}
    /**
     * x stays within [3, width-labelWidth-3] and y within [3, height-19], and the outer max keeps
     * 3 when the screen is too small. For example, a width of 200 with a label width of 60 gives x
     * in [3,137].
     */
    private void clampLabelToScreen(){HudPlacement.x=Math.max(3,Math.min(Math.max(3,width-labelWidth()-3),HudPlacement.x));HudPlacement.y=Math.max(3,Math.min(Math.max(3,height-19),HudPlacement.y));}
    public HudPositionScreen(Screen parent){super(Component.literal("Balance HUD Position"));this.parent=parent;}
    /**
     * Reset only moves the balance label back to 8,8; the ability position is untouched, and
     * nothing is saved until Save & Return.
     */
    @Override protected void init(){clampLabelToScreen();addRenderableWidget(Button.builder(Component.literal("Save & Return"),b->{clampLabelToScreen();HudPlacement.save();minecraft.gui.setScreen(parent);}).bounds(width/2-80,height-30,105,20).build());addRenderableWidget(Button.builder(Component.literal("Reset"),b->{HudPlacement.x=8;HudPlacement.y=8;}).bounds(width/2+30,height-30,50,20).build());}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float delta){g.fill(0,0,width,height,0xE0111926);g.centeredText(font,"Drag the balance label, then Save & Return",width/2,22,0xFFFFFFFF);g.fill(HudPlacement.x-3,HudPlacement.y-3,HudPlacement.x+labelWidth(),HudPlacement.y+15,0xCC152B40);g.text(font,balanceLabel(),HudPlacement.x,HudPlacement.y,0xFFFFD76A,true);super.extractRenderState(g,mx,my,delta);}
    /**
     * The hit box matches the drawn backdrop, from x-3,y-3 to x+labelWidth,y+15. The offset keeps
     * the grabbed point under the cursor instead of snapping the label's corner to it.
     */
    @Override public boolean mouseClicked(MouseButtonEvent e,boolean b){if(e.button()==LEFT_MOUSE_BUTTON&&e.x()>=HudPlacement.x-3&&e.x()<HudPlacement.x+labelWidth()&&e.y()>=HudPlacement.y-3&&e.y()<HudPlacement.y+15){dragging=true;setDragging(true);dragOffsetX=(int)e.x()-HudPlacement.x;dragOffsetY=(int)e.y()-HudPlacement.y;return true;}return super.mouseClicked(e,b);}
    /**
     * Each drag step is clamped, so a drag past the edge pins the label at the border. The reload
     * in onClose is what undoes an unsaved drag.
     */
    @Override public boolean mouseDragged(MouseButtonEvent e,double dx,double dy){if(dragging){HudPlacement.x=(int)e.x()-dragOffsetX;HudPlacement.y=(int)e.y()-dragOffsetY;clampLabelToScreen();return true;}return super.mouseDragged(e,dx,dy);} @Override public boolean mouseReleased(MouseButtonEvent e){if(dragging&&e.button()==LEFT_MOUSE_BUTTON){dragging=false;setDragging(false);return true;}return super.mouseReleased(e);}@Override public void onClose(){HudPlacement.load();minecraft.gui.setScreen(parent);}}
