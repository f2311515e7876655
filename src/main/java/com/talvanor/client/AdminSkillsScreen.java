/*
 * Builds an admin screen for editing skill-progression settings, split into four sections chosen
 * by tab buttons. The selected section, skill and ability slot are kept in fields, and every
 * navigation click calls rebuildWidgets, which runs init again to lay out only that section's
 * widgets. Each editable value gets an EditBox and a Save button that sends a "setting" JSON
 * message through SkillsClient. Displayed values come from SkillsClient.view.settings. Rendering
 * draws labels next to the recorded fields, a word-wrapped ability description, and live
 * season-length day estimates.
 */
package com.talvanor.client;

import com.google.gson.JsonObject;
import com.talvanor.SkillsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AdminSkillsScreen extends Screen {
    /**
     * Fixed panel size in GUI pixels; a window smaller than this in either dimension gets only a
     * message and a Close button.
     */
    private static final int W = 400, H = 232;
    private static final String[] SECTIONS = {"Skill Settings","Global Progression","Prestige Abilities","Reset Settings"};
    /**
     * These are not reset in init, so the selected section, skill (0..6) and slot (0..3) survive
     * each rebuild.
     */
    private int left, top, section = 0, skill = 0, ability = 0;
    private boolean tooSmall;
    private String message = "";
    /**
     * System.nanoTime deadline for the reset confirmation; 0 means disarmed.
     */
    private long armedUntil = 0;
    /**
     * Refilled in layout order on every init; render labels each entry, and section 3 reads entry
     * 0 as the season length.
     */
    private final List<Field> fields = new ArrayList<>();
    private Button seasonToggle;
    private Button historyToggle;
    /**
     * index is a skill index, a skill*4+slot ability index, or -1 for a global setting.
     */
    private record Field(String key,int index,EditBox input){}
    public AdminSkillsScreen(){super(Component.literal("Admin - Skills Progression"));}
    public void refresh(){rebuildWidgets();}
    @Override protected void init(){
        // Clearing fields here keeps boxes from the previous layout from being labelled after a
        // rebuild.
        tooSmall=width<W||height<H; left=(width-W)/2; top=(height-H)/2; fields.clear();
        if(tooSmall){addRenderableWidget(Button.builder(Component.literal("Close"),b->onClose()).bounds(width/2-40,height/2+24,80,20).build());return;}
        // The loop variable is copied into index because the lambda needs an effectively final
        // value; switching tabs also clears the status message.
        for(int i=0;i<4;i++){int index=i; addRenderableWidget(Button.builder(Component.literal(SECTIONS[i]),b->{section=index;message="";rebuildWidgets();}).bounds(left+6+i*97,top+26,94,19).build());}
        if(section==0){cycleSkill(); input("Skill name","skillName",skill,0,current().skillNames[skill]); input("Activity XP","activitySkillXp",skill,1,Long.toString(current().activitySkillXp[skill])); input("Vanilla XP","activityVanillaXp",skill,2,Integer.toString(current().activityVanillaXp[skill])); input("Money / activity (cents)","activityMoneyCents",skill,3,Long.toString(current().activityMoneyCents[skill])); input("Daily money cap (cents)","dailyMoneyLimitCents",skill,4,Long.toString(current().dailyMoneyLimitCents[skill]));}
        else if(section==1){input("First level XP required","firstLevelXp",-1,0,Long.toString(current().firstLevelXp)); input("XP requirement increase / level","xpIncreasePerLevel",-1,1,Long.toString(current().xpIncreasePerLevel)); input("Activity XP increase / level","progressiveXpRate",-1,2,Long.toString(current().progressiveXpRate));}
        else if(section==2){cycleSkill();addRenderableWidget(Button.builder(Component.literal("< Slot"),b->{ability=(ability+3)%4;rebuildWidgets();}).bounds(left+215,top+53,75,18).build());addRenderableWidget(Button.builder(Component.literal("Slot >"),b->{ability=(ability+1)%4;rebuildWidgets();}).bounds(left+299,top+53,90,18).build());input("Ability name","abilityName",skill*4+ability,0,current().abilityNames[skill*4+ability]); if(ability==3&&skill==1) input("Regrowth chance %","treeRegrowthChance",-1,1,Integer.toString(current().treeRegrowthChance)); if(ability==3&&skill==2) input("Regrowth chance %","miracleHarvestChance",-1,1,Integer.toString(current().miracleHarvestChance)); if(ability==3&&skill==4) input("Activation chance %","autoCatchChance",-1,1,Integer.toString(current().autoCatchChance)); if(ability==3&&skill==5) input("Respawn chance %","beastMasterChance",-1,1,Integer.toString(current().beastMasterChance)); if(ability==3&&skill==6) input("Lightning chance %","mobGrinderChance",-1,1,Integer.toString(current().mobGrinderChance));}
        else {input("Season length (game ticks)","seasonLengthTicks",-1,0,Long.toString(current().seasonLengthTicks)); seasonToggle=addRenderableWidget(Button.builder(Component.literal("Seasonal Resets: "+(current().seasonalResets?"ON":"OFF")),b->submit("seasonalResets",-1,Boolean.toString(!current().seasonalResets))).bounds(left+12,top+138,182,20).build()); historyToggle=addRenderableWidget(Button.builder(Component.literal("Reset Leaderboards: "+(current().resetLeaderboardStatistics?"ON":"OFF")),b->submit("resetLeaderboardStatistics",-1,Boolean.toString(!current().resetLeaderboardStatistics))).bounds(left+204,top+138,185,20).build()); addRenderableWidget(Button.builder(Component.literal("FULL RESET (2-click)"),b->resetClicked()).bounds(left+110,top+185,180,19).build());}
        addRenderableWidget(Button.builder(Component.literal("Player Skills"),b->SkillsClient.send("manage_players","")).bounds(left+194,top+207,110,19).build());
        addRenderableWidget(Button.builder(Component.literal("Close"),b->onClose()).bounds(left+310,top+207,81,19).build());
    }
    /**
     * Falls back to a freshly constructed Settings while no view or settings have arrived, so the
     * layout never reads from null.
     */
    private SkillsData.Settings current(){return (SkillsClient.view!=null&&SkillsClient.view.settings!=null)?SkillsClient.view.settings:new SkillsData.Settings();}
    /**
     * (skill+6)%7 steps back one with wraparound, so skill 0 goes to 6.
     */
    private void cycleSkill(){addRenderableWidget(Button.builder(Component.literal("< Skill"),b->{skill=(skill+6)%7;rebuildWidgets();}).bounds(left+9,top+53,80,18).build());addRenderableWidget(Button.builder(Component.literal("Skill >"),b->{skill=(skill+1)%7;rebuildWidgets();}).bounds(left+124,top+53,80,18).build());}
    /**
     * Row position depends on the section: section 1 spaces rows 43 apart, section 3 uses a fixed
     * top+67, section 2 uses 23 apart from top+93, and the rest use 24 apart from top+79. For
     * example, section 0 row 4 lands at top+175. Save sends the box text as it is at click time.
     */
    private void input(String label,String key,int index,int row,String text){int y=section==1?top+66+row*43:section==3?top+67:top+79+row*24; if(section==2)y=top+93+row*23;EditBox field=addRenderableWidget(new EditBox(font,left+178,y,135,18,Component.literal(label)));field.setMaxLength(48);field.setValue(text);fields.add(new Field(key,index,field));addRenderableWidget(Button.builder(Component.literal("Save"),b->submit(key,index,field.getValue())).bounds(left+320,y,69,18).build());}
    /**
     * The value is always sent as a string; the message only reports that the request was sent.
     */
    private void submit(String key,int index,String value){JsonObject json=new JsonObject();json.addProperty("key",key);json.addProperty("skill",index);json.addProperty("value",value);SkillsClient.send("setting",json.toString());message="Submitted: "+key+" (see chat).";}
    // First click arms the reset for 15 seconds; a second click inside that window confirms it.
    private void resetClicked(){long now=System.nanoTime(); if(now>armedUntil){armedUntil=now+15_000_000_000L;message="WARNING! Click again within 15 sec.";SkillsClient.send("reset_prepare","");}else{armedUntil=0;message="Reset requested. See chat.";SkillsClient.send("reset_confirm","");}}
    /**
     * Words are added greedily to a line until appending the next word would exceed 372 pixels;
     * the line is then drawn and y moves down 10. effectY drops to top+151 when a chance field
     * occupies row 1.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float delta){g.fill(0,0,width,height,0xD0101520); if(tooSmall){g.centeredText(font,"Reduce GUI Scale to use /adminsskills",width/2,height/2,0xFFFFFFFF);super.extractRenderState(g,mx,my,delta);return;}g.fill(left,top,left+W,top+H,0xFF313845);g.text(font,"Admin - Survival Skills Configuration",left+10,top+9,0xFFFFFFFF,true);SkillsData.Settings config=current();if(section==0||section==2){g.text(font,config.skillNames[skill],left+94,top+58,0xFFFFD76A,true);if(section==2){g.text(font,"Unlocks at Prestige "+SkillsData.UNLOCK[ability],left+12,top+82,0xFFDCE3EE,false);g.text(font,"Ability slot "+(ability+1)+" of 4",left+225,top+82,0xFFFFD76A,false); int effectY = ability==3&&(skill==1||skill==2||skill==4||skill==5||skill==6)?top+151:top+130; g.text(font,"Prestige ability effect:",left+12,effectY,0xFFFFD76A,false); String description=SkillKeybindLabels.abilityDescription(skill*4+ability,config); int y=effectY+15; StringBuilder line=new StringBuilder(); for(String word:description.split(" ")){String candidate=line.isEmpty()?word:line+" "+word; if(!line.isEmpty()&&font.width(candidate)>372){g.text(font,line.toString(),left+12,y,0xFFDCE3EE,false);y+=10;line.setLength(0);} if(!line.isEmpty())line.append(' '); line.append(word);} if(!line.isEmpty())g.text(font,line.toString(),left+12,y,0xFFDCE3EE,false);}}
        // Keys without a case fall back to showing the raw key.
        for(Field field:fields){int y=field.input().getY();String label = switch(field.key()){case "skillName"->"Skill Name";case "activitySkillXp"->"Activity XP";case "activityVanillaXp"->"Vanilla XP";case "activityMoneyCents"->"Money (cents)";case "dailyMoneyLimitCents"->"Daily cap (cents)";case "firstLevelXp"->"Base level XP";case "xpIncreasePerLevel"->"Required XP +/lvl";case "progressiveXpRate"->"Earned XP +/lvl";case "seasonLengthTicks"->"Season ticks (min 20)";case "abilityName"->"Ability Name";case "treeRegrowthChance","miracleHarvestChance"->"Regrowth Chance %";case "autoCatchChance"->"Auto Catch Chance %";case "beastMasterChance"->"Beast Master Chance %";case "mobGrinderChance"->"Mob Grinder Chance %";default->field.key();}; g.text(font,label,left+12,y+5,0xFFDCE3EE,false);}
        // Season estimates parse the first field on every frame as it is typed. The field accepts
        // plain digits or comma-grouped thousands such as "1,200,000". Values outside
        // 20..10,000,000,000 ticks, or unparsable values, leave "--". The status message is cut to
        // 179 pixels.
        if(section==3){String dayLabel="MC days remaining: --";String realDayLabel="Real days remaining: --";if(!fields.isEmpty()){String entered=fields.get(0).input().getValue().trim();if(entered.matches("[0-9]+|[0-9]{1,3}(,[0-9]{3})+")){try{long ticks=Long.parseLong(entered.replace(",",""));if(ticks>=20&&ticks<=10_000_000_000L){dayLabel="MC days remaining: "+SkillsData.minecraftDaysRemaining(ticks);realDayLabel="Real days remaining: "+SkillsData.realDaysRemaining(ticks);}}catch(NumberFormatException ignored){}}}g.text(font,dayLabel,left+12,top+89,0xFFFFD76A,false);g.text(font,realDayLabel,left+12,top+101,0xFFDCE3EE,false);g.text(font,"1 MC day = 24,000 ticks = 20 real minutes",left+12,top+113,0xFFBFC9D8,false);g.text(font,"72 MC days = 1 real day (at 20 TPS)",left+12,top+125,0xFFBFC9D8,false);g.text(font,"Full reset: economy, skills, prestige, vanilla XP",left+32,top+162,0xFFFF9999,false);g.text(font,"Inventory and world blocks stay unchanged.",left+12,top+174,0xFFDCE3EE,false);}if(!message.isBlank())g.text(font,font.plainSubstrByWidth(message,179),left+10,top+211,0xFFFFD76A,false);super.extractRenderState(g,mx,my,delta);}
    /**
     * Closing clears the screen entirely instead of returning to a previous one.
     */
    @Override public void onClose(){minecraft.gui.setScreen(null);}
}
