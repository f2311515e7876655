/*
 * Holds the client's HUD positions as shared static fields and keeps them in a JSON file in the
 * Fabric config directory. load reads the positions from the file, and save writes all four back.
 */
package com.talvanor.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talvanor.TalvaNor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class HudPlacement{private HudPlacement(){} public static int x=8,y=8; public static final int DEFAULT_ABILITY_X=6,DEFAULT_ABILITY_Y=24;
    public static int abilityX=DEFAULT_ABILITY_X,abilityY=DEFAULT_ABILITY_Y;
    private static final Gson JSON=new Gson();
    private static Path file(){return FabricLoader.getInstance().getConfigDir().resolve("survival_economy_item_shop-client.json");}
    /**
     * A missing file or a null parse leaves the current values, missing keys keep their values,
     * and negative numbers clamp to 0. Any read or parse error resets all four to their defaults,
     * including ones already read.
     */
    public static void load(){try{if(!Files.exists(file()))return;JsonObject d=JSON.fromJson(Files.readString(file(),StandardCharsets.UTF_8),JsonObject.class);if(d==null)return;if(d.has("x"))x=Math.max(0,d.get("x").getAsInt());if(d.has("y"))y=Math.max(0,d.get("y").getAsInt());if(d.has("abilityX"))abilityX=Math.max(0,d.get("abilityX").getAsInt());if(d.has("abilityY"))abilityY=Math.max(0,d.get("abilityY").getAsInt());}catch(Exception ignored){x=8;y=8;abilityX=DEFAULT_ABILITY_X;abilityY=DEFAULT_ABILITY_Y;}}
    /**
     * The config directory is created first, and a failed write is only logged, leaving the
     * in-memory positions as they are.
     */
    public static void save(){JsonObject o=new JsonObject();o.addProperty("x",x);o.addProperty("y",y);o.addProperty("abilityX",abilityX);o.addProperty("abilityY",abilityY);try{Files.createDirectories(file().getParent());Files.writeString(file(),JSON.toJson(o),StandardCharsets.UTF_8);}catch(Exception ex){TalvaNor.LOGGER.warn("Cannot save HUD positions",ex);}}
}
