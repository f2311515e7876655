/*
 * Applies admin edits to stored skill levels, either for one skill of one player or for every
 * skill of every known player. Requests arrive as JSON. Each entry point silently drops requests
 * from non-admins and reports errors and results to the admin as chat text. It then resolves
 * profiles through ensureProfile, computes levels with nextLevel, saves the skills data and pushes
 * fresh state to online players. The all-player path needs two identical calls within the
 * confirmation window, which is tracked per admin in PENDING.
 */
package com.talvanor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SkillLevelManager {
    public static final int MAX_LEVEL = 1_000_000;
    private static final long CONFIRM_NANOS = 15_000_000_000L;
    private record Pending(String operation,int levels,long deadline){}
    /**
     * Holds at most one pending all-player confirmation per admin UUID, and a new request replaces
     * the old one.
     */
    private static final Map<UUID,Pending> PENDING=new HashMap<>();
    public static void clearPending(){PENDING.clear();}

    public static int parseLevels(String raw,boolean allowZero){
        // The one-to-seven-digit pattern rejects signs, decimals and blanks and keeps parseInt
        // from overflowing; leading zeros pass, so "0005" yields 5.
        if(raw==null||!raw.matches("[0-9]{1,7}")) throw new IllegalArgumentException("Enter whole skill levels, not Minecraft XP.");
        // With allowZero false, "0" fails here, and "1000001" passes the pattern but fails this
        // range check.
        int v=Integer.parseInt(raw); if(v<(allowZero?0:1)||v>MAX_LEVEL) throw new IllegalArgumentException("Skill level amount must be "+(allowZero?0:1)+" to "+MAX_LEVEL+"."); return v;
    }

    public static void single(ServerPlayer admin,String json){ if(!TalvaNor.isAdmin(admin)) return;
        // If a key is missing, get returns null and the chained call throws, which the catch below
        // turns into a chat message.
        try{JsonObject req=JsonParser.parseString(json).getAsJsonObject(); String id=req.get("player").getAsString(), op=req.get("operation").getAsString(); int skill=req.get("skill").getAsInt(); String amount=req.has("amount")?req.get("amount").getAsString():"";
            if(skill<0||skill>=SkillsData.SKILL_COUNT) throw new IllegalArgumentException("Invalid skill selected."); if(!Set.of("set","add","subtract","reset","view").contains(op)) throw new IllegalArgumentException("Invalid skill-level operation.");
            // A malformed UUID throws here; a player counts as known if either the skills store or
            // the economy store has an entry for the id.
            UUID playerId=UUID.fromString(id); MinecraftServer server=admin.level().getServer(); SkillsData data=SkillsData.get(server); EconomyData econ=EconomyData.get(server); if(!data.players.containsKey(id)&&!econ.players.containsKey(id)) throw new IllegalArgumentException("Unknown player (must have joined this server).");
            SkillsData.Player p=ensureProfile(data,econ,id); SkillsData.Skill s=p.skills[skill];
            if("view".equals(op)){report(admin,p.name+" "+data.settings.skillNames[skill]+": prestige "+s.prestige+", level "+s.level+", skill XP "+s.xp+".");}
            else{int amt="reset".equals(op)?0:parseLevels(amount,!"set".equals(op)); int before=s.level; s.level=nextLevel(s.level,op,amt); if("reset".equals(op)) s.xp=0L; data.discardPendingSkillXp(playerId); data.save();
            report(admin,p.name+" "+data.settings.skillNames[skill]+": level "+before+" -> "+s.level+", skill XP "+s.xp+". Prestige unchanged; vanilla XP unchanged."); syncOnline(server,admin,id);}
            // The admin's own view is refreshed on every path, including view, which is why
            // syncOnline skips the admin.
            SkillsSystem.refreshPlayerSkills(admin);
        }catch(RuntimeException e){report(admin,"Player Skills: "+e.getMessage());}
    }

    public static void all(ServerPlayer admin,String json){ if(!TalvaNor.isAdmin(admin)) return;
        try{JsonObject req=JsonParser.parseString(json).getAsJsonObject(); String op=req.get("operation").getAsString(), amount=req.has("amount")?req.get("amount").getAsString():""; if(!Set.of("reset","add","subtract").contains(op)) throw new IllegalArgumentException("Invalid all-player skill operation.");
            // A different operation or amount, or an expired deadline, replaces the pending entry
            // and restarts the 15-second window instead of applying.
            int amt="reset".equals(op)?0:parseLevels(amount,true); long now=System.nanoTime(); Pending pending=PENDING.get(admin.getUUID());
            // The same request must be repeated before the deadline to take effect.
            if(pending==null||now>pending.deadline||!pending.operation.equals(op)||pending.levels!=amt){PENDING.put(admin.getUUID(),new Pending(op,amt,now+CONFIRM_NANOS));
                report(admin,"WARNING: This will "+op.toUpperCase(Locale.ROOT)+("reset".equals(op)?" ALL seven skill levels and skill XP":" "+amt+" skill level(s) across ALL seven skills")+" for EVERY known online/offline player. Click the SAME control again within 15 seconds. Prestige, balances, and vanilla Minecraft XP stay unchanged. No changes yet."); return;}
            // Because this is the union of both stores, players known only to the economy get a
            // new skills profile in the loop below.
            PENDING.remove(admin.getUUID()); MinecraftServer server=admin.level().getServer(); SkillsData data=SkillsData.get(server); EconomyData econ=EconomyData.get(server); Set<String> ids=new HashSet<>(data.players.keySet()); ids.addAll(econ.players.keySet());
            for(String id:ids){SkillsData.Player p=ensureProfile(data,econ,id); for(SkillsData.Skill s:p.skills){s.level=nextLevel(s.level,op,amt); if("reset".equals(op)) s.xp=0L;}}
            data.discardAllPendingSkillXp(); data.save(); for(ServerPlayer player:server.getPlayerList().getPlayers()) if(player!=admin) SkillsSystem.sync(player,"none","Mining","",0);
            report(admin,"All Player Skills: "+op+" applied to "+ids.size()+" known player(s), all seven skills. Skill XP cleared on reset only. Vanilla Minecraft XP and prestige were NOT changed."); SkillsSystem.refreshPlayerSkills(admin);
        }catch(RuntimeException e){report(admin,"All Player Skills: "+e.getMessage());}
    }

    /**
     * Add and subtract work in long so large sums cannot wrap, and subtract floors at 1, so level
     * 3 minus 10 gives 1; any other op, such as view, leaves the level unchanged.
     */
    private static int nextLevel(int current,String op,int amount){return switch(op){case "set"->amount;case "reset"->1;case "add"->(int)Math.min((long)MAX_LEVEL,(long)current+amount);case "subtract"->(int)Math.max(1L,(long)current-amount);default->current;};}
    /**
     * A missing profile is created with the economy's last known name, or the raw id, as its name;
     * a skills array of the wrong length is replaced whole, dropping its old values, and null
     * slots are filled so callers can index any skill.
     */
    private static SkillsData.Player ensureProfile(SkillsData data,EconomyData econ,String id){SkillsData.Player p=data.players.get(id); if(p==null){p=new SkillsData.Player(); p.vanillaXpClearedSeason=data.seasonNumber; EconomyData.Account a=econ.players.get(id); p.name=a!=null&&a.lastKnownName!=null?a.lastKnownName:id; data.players.put(id,p);} if(p.name==null||p.name.isBlank()){EconomyData.Account a=econ.players.get(id); p.name=a!=null&&a.lastKnownName!=null?a.lastKnownName:id;} if(p.skills==null||p.skills.length!=SkillsData.SKILL_COUNT) p.skills=new SkillsData.Player().skills; for(int i=0;i<SkillsData.SKILL_COUNT;i++) if(p.skills[i]==null) p.skills[i]=new SkillsData.Skill(); return p;}
    /**
     * Online players are matched by comparing their UUID strings with the stored id.
     */
    private static void syncOnline(MinecraftServer server,ServerPlayer admin,String id){for(ServerPlayer p:server.getPlayerList().getPlayers()) if(p!=admin&&p.getUUID().toString().equals(id)) SkillsSystem.sync(p,"none","Mining","",0);}
    private static void report(ServerPlayer admin,String text){ShopTransactions.say(admin,text);}
}
