/*
 * Runs the server side of a player-to-player item market: handle parses text requests from clients
 * and dispatches them to listing, buying, restocking, cancelling, repricing and admin moderation
 * actions on the stores kept in EconomyData. Each change checks that the listing still has the
 * revision the client saw. It then snapshots the inventory and balances it will touch, applies the
 * change, calls save, and restores the snapshot if anything throws. Afterwards update pushes fresh
 * JSON snapshots to every online player tracked in the static VIEWING and SEARCHES maps, which
 * onDisconnect and unload clear. Items are stored as single-item JSON through the registry-aware
 * item codec and decoded again for display and delivery.
 */
package com.talvanor;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class PlayerMarkets {
    /**
     * Listing slots run from 0 to 44. firstFree, checked and both store views reject any slot
     * outside this range.
     */
    private static final int SHOP_CAPACITY = 45;
    /**
     * Only inventory indices 0 to 35 (hotbar plus main storage) are counted, taken from, filled,
     * snapshotted and restored; armor and offhand slots are never touched.
     */
    private static final int INVENTORY_SLOTS = 36;
    /**
     * Page size for store lists: a list request at offset 80 returns rows 80 to 119.
     */
    private static final int CHUNK = 40;

    private PlayerMarkets() {}
    /**
     * Owner UUID of the store each player last opened; update uses it to push fresh store
     * contents. open removes the entry, so returning to the list stops those pushes.
     */
    private static final Map<UUID,String> VIEWING = new HashMap<>();
    /**
     * Each player's last public search query; update resends page 0 of that search for every
     * player who has one.
     */
    private static final Map<UUID,String> SEARCHES = new HashMap<>();
    /**
     * Fifteen seconds in nanoseconds, measured against System.nanoTime.
     */
    private static final long ADMIN_CONFIRM_NS = 15_000_000_000L;
    private record AdminConfirm(String token, long until) {}
    /**
     * Holds at most one pending destructive confirmation per admin; any new request replaces it.
     */
    private static final Map<UUID,AdminConfirm> ADMIN_PENDING = new HashMap<>();
    /**
     * The admin's last search query, reused by adminRefresh to rebuild the list.
     */
    private static final Map<UUID,String> ADMIN_SEARCHES = new HashMap<>();

    public static final class StoreRow { public String uuid,name; public int listingCount; StoreRow(String u,String n,int c){uuid=u;name=n;listingCount=c;}}
    /**
     * maxQuantity carries the decoded item's max stack size, which is the per-listing stock cap
     * that restock also enforces.
     */
    public static final class ListingRow { public int slot,quantity,maxQuantity; public long price,revision; public String stackJson,itemName; ListingRow(EconomyData.MarketListing s,int m){slot=s.slot;quantity=s.quantity;maxQuantity=m;price=s.unitPrice;revision=s.revision;stackJson=s.stackJson;itemName=s.itemName;}}
    /**
     * One shape serves all four views and type says which fields are filled. "list" sets query,
     * offset, total, balance and shops; "store" sets owner, ownerName, balance and listings;
     * "admin_list" sets query, offset, total and shops; "admin_store" sets owner, ownerName and
     * listings.
     */
    public static final class Snapshot { public String type,owner,ownerName,query; public int offset,total; public long balance; public List<StoreRow> shops; public List<ListingRow> listings; }

    public static String encodeStack(ItemStack stack, MinecraftServer server){
        // Count is forced to 1 on a copy, so the JSON describes only item and components and the
        // caller's stack is left unchanged; quantity is kept separately on the listing.
        ItemStack single=stack.copy(); single.setCount(1);
        return ItemStack.CODEC.encodeStart(RegistryOps.create(JsonOps.INSTANCE,server.registryAccess()),single).getOrThrow().toString();
    }
    public static ItemStack decodeStack(String json, MinecraftServer server){
        try{
            // Null or oversized text is rejected before any parsing is attempted.
            if(json==null||json.length()>32_768) return ItemStack.EMPTY;
            ItemStack stack=ItemStack.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE,server.registryAccess()),JsonParser.parseString(json)).result().orElse(ItemStack.EMPTY);
            // Anything other than exactly one valid item becomes EMPTY, including parse failures,
            // which callers treat as "cannot load".
            return stack.isEmpty()||stack.getCount()!=1||stack.getMaxStackSize()<1?ItemStack.EMPTY:stack;
        }catch(RuntimeException ignored){ return ItemStack.EMPTY; }
    }
    private static void message(ServerPlayer p,String s){p.sendSystemMessage(Component.literal("[Player Shops] "+s),false);}

    /**
     * Returns false when the client cannot receive the snapshot packet or the payload is too
     * large; the callers shown ignore the result.
     */
    private static boolean send(ServerPlayer p, Snapshot v){
        if(!ServerPlayNetworking.canSend(p,PlayerMarketPackets.Snapshot.TYPE))return false;
        String json=EconomyData.JSON.toJson(v);
        // The limit is on the length of the JSON string, checked before the packet is built.
        if(json.length()>230_000){message(p,"Shop contents are too large to display safely.");return false;}
        ServerPlayNetworking.send(p,new PlayerMarketPackets.Snapshot(json));return true;
    }

    /**
     * Public search, case-insensitive: a store with at least one listing matches on an empty
     * query, its owner name, or any listing's item name. Stores without listings never appear,
     * even for an empty query. Example: "Dia" becomes "dia" and matches a listing named "Diamond
     * Sword".
     */
    private static List<StoreRow> matching(MinecraftServer server,String query){
        String q=query.toLowerCase(Locale.ROOT);List<StoreRow> out=new ArrayList<>();EconomyData data=EconomyData.get(server);
        data.playerStores.forEach((owner,store)->{if(store==null||store.listings==null||store.listings.isEmpty())return;String name=store.ownerName==null?owner:store.ownerName;boolean itemHit=store.listings.values().stream().filter(Objects::nonNull).anyMatch(l->l.itemName!=null&&l.itemName.toLowerCase(Locale.ROOT).contains(q));if(q.isEmpty()||name.toLowerCase(Locale.ROOT).contains(q)||itemHit)out.add(new StoreRow(owner,name,store.listings.size()));});
        // Sorting by lowercase name, then UUID, gives a fixed order, so offsets land on the same
        // rows across separate page requests.
        out.sort(Comparator.comparing((StoreRow r)->r.name.toLowerCase(Locale.ROOT)).thenComparing(r->r.uuid));return out;
    }
    private static void list(ServerPlayer player,String query,int offset){
        // Bad input returns silently with no reply. The query is recorded before the page is built
        // so later updates can rerun it.
        if(query.length()>80||offset<0)return;SEARCHES.put(player.getUUID(),query);List<StoreRow> all=matching(player.level().getServer(),query);Snapshot v=new Snapshot();
        v.type="list";v.query=query;v.offset=offset;v.total=all.size();v.balance=EconomyData.get(player.level().getServer()).account(player).balance;
        // An offset past the end yields an empty page, but total is still reported. The subList
        // view is copied into its own list.
        v.shops=offset>=all.size()?List.of():new ArrayList<>(all.subList(offset,Math.min(all.size(),offset+CHUNK)));send(player,v);
    }
    /**
     * Builds the buyer view. Listings with an out-of-range slot, zero quantity or an undecodable
     * item are skipped, so nothing is shown that purchase would refuse. An unknown owner produces
     * an empty view with a placeholder name.
     */
    private static void store(ServerPlayer player,String uuid){
        EconomyData data=EconomyData.get(player.level().getServer());EconomyData.PlayerStore shop=data.playerStores.get(uuid);Snapshot v=new Snapshot();
        v.type="store";v.owner=uuid;v.ownerName=shop==null?"No active listings":shop.ownerName;v.balance=data.account(player).balance;v.listings=new ArrayList<>();
        if(shop!=null&&shop.listings!=null)for(EconomyData.MarketListing l:shop.listings.values()){if(l==null||l.slot<0||l.slot>=SHOP_CAPACITY||l.quantity<1)continue;ItemStack s=decodeStack(l.stackJson,player.level().getServer());if(!s.isEmpty())v.listings.add(new ListingRow(l,s.getMaxStackSize()));}
        // Recorded even when the store does not exist, so a later create by that owner pushes to
        // this viewer.
        VIEWING.put(player.getUUID(),uuid);send(player,v);
    }
    public static void open(ServerPlayer player){VIEWING.remove(player.getUUID());list(player,"",0);}
    /**
     * The "close" request also routes here, so closing the screen stops all pushes and drops any
     * pending admin confirmation.
     */
    public static void onDisconnect(UUID id){VIEWING.remove(id);SEARCHES.remove(id);ADMIN_PENDING.remove(id);ADMIN_SEARCHES.remove(id);}
    public static void unload(){VIEWING.clear();SEARCHES.clear();ADMIN_PENDING.clear();ADMIN_SEARCHES.clear();}

    /**
     * target carries a store owner's UUID and value carries space- or pipe-separated fields.
     * NumberFormatException and UUID errors are IllegalArgumentExceptions and missing fields throw
     * ArrayIndexOutOfBoundsException; both reply "Invalid shop request". Other runtime errors,
     * including save failures rethrown after rollback, are logged. The narrower catch must stay
     * first.
     */
    public static void handle(ServerPlayer player,PlayerMarketPackets.Request req){
        try{switch(req.operation()){
        case "open" -> open(player);
        // Value is "offset|query" with a split limit of 2, so the query may contain "|". "40|dia"
        // gives offset 40 and query "dia"; "0" alone gives an empty query.
        case "list" -> {String[] v=req.value().split("\\|",2);int off=Integer.parseInt(v[0]);list(player,v.length==2?v[1]:"",off);}
        // UUID.fromString only validates the target; the raw string is what gets used as the map
        // key.
        case "store" -> {UUID.fromString(req.target());store(player,req.target());}
        case "close" -> onDisconnect(player.getUUID());
        // Value is "quantity price", e.g. "16 2.50"; parsePrice turns the price into hundredths.
        case "create" -> {String[] v=req.value().split(" ",2);create(player,Integer.parseInt(v[0]),parsePrice(v[1]));}
        // Value is "slot quantity revision", with target naming the seller.
        case "buy" -> {String[] v=req.value().split(" ",3);purchase(player,req.target(),Integer.parseInt(v[0]),Integer.parseInt(v[1]),Long.parseLong(v[2]));}
        // cancel shares the "slot quantity revision" format; the quantity is validated but unused
        case "cancel" -> {String[] v=req.value().split(" ",3);int slot=Integer.parseInt(v[0]);Integer.parseInt(v[1]);cancel(player,slot,Long.parseLong(v[2]));}
        // Value is "slot revision price".
        case "reprice" -> {String[] v=req.value().split(" ",3);reprice(player,Integer.parseInt(v[0]),Long.parseLong(v[1]),parsePrice(v[2]));}
        // Value is "slot quantity revision".
        case "restock" -> {String[] v=req.value().split(" ",3);restock(player,Integer.parseInt(v[0]),Integer.parseInt(v[1]),Long.parseLong(v[2]));}
        // Each admin operation returns silently for non-admins. This one uses the same
        // "offset|query" format as list.
        case "admin_list" -> {if(!TalvaNor.isAdmin(player))return;String[] v=req.value().split("\\|",2);adminList(player,v.length==2?v[1]:"",Integer.parseInt(v[0]));}
        case "admin_store" -> {if(!TalvaNor.isAdmin(player))return;UUID.fromString(req.target());adminStore(player,req.target());}
        // Value is "slot revision price"; target names the store owner.
        case "admin_reprice" -> {if(!TalvaNor.isAdmin(player))return;UUID.fromString(req.target());String[] v=req.value().split(" ",3);adminReprice(player,req.target(),Integer.parseInt(v[0]),Long.parseLong(v[1]),parsePrice(v[2]));}
        // Value is "slot revision".
        case "admin_remove_listing" -> {if(!TalvaNor.isAdmin(player))return;UUID.fromString(req.target());String[] v=req.value().split(" ",2);adminRemoveListing(player,req.target(),Integer.parseInt(v[0]),Long.parseLong(v[1]));}
        case "admin_delete_shop" -> {if(!TalvaNor.isAdmin(player))return;UUID.fromString(req.target());adminDeleteShop(player,req.target());}
        default -> {}}}catch(IllegalArgumentException|IndexOutOfBoundsException invalid){message(player,"Invalid shop request.");}catch(RuntimeException error){TalvaNor.LOGGER.error("Player Shops operation failed for {}",player.getUUID(),error);message(player,"Shop operation failed safely. See server log.");}
    }

    /**
     * Unlike matching, this includes stores with no listings or a null listing map (count 0). It
     * matches the owner key instead of item names, testing the lowercased query against the raw
     * key, and sets no balance.
     */
    private static void adminList(ServerPlayer player,String query,int offset){
        if(query.length()>80||offset<0)return;
        ADMIN_SEARCHES.put(player.getUUID(),query);EconomyData data=EconomyData.get(player.level().getServer());List<StoreRow> rows=new ArrayList<>();String needle=query.toLowerCase(Locale.ROOT);
        data.playerStores.forEach((owner,shop)->{if(shop==null)return;String name=shop.ownerName==null?owner:shop.ownerName;if(needle.isEmpty()||name.toLowerCase(Locale.ROOT).contains(needle)||owner.contains(needle))rows.add(new StoreRow(owner,name,shop.listings==null?0:shop.listings.size()));});
        rows.sort(Comparator.comparing((StoreRow a)->a.name.toLowerCase(Locale.ROOT)).thenComparing(a->a.uuid));
        Snapshot out=new Snapshot();out.type="admin_list";out.query=query;out.offset=offset;out.total=rows.size();out.shops=offset>=rows.size()?List.of():new ArrayList<>(rows.subList(offset,Math.min(rows.size(),offset+CHUNK)));send(player,out);
    }

    /**
     * Unlike store, undecodable items are kept with a max of 1 so an admin can still remove them.
     * VIEWING is not updated.
     */
    private static void adminStore(ServerPlayer player,String owner){
        EconomyData data=EconomyData.get(player.level().getServer());EconomyData.PlayerStore shop=data.playerStores.get(owner);Snapshot out=new Snapshot();out.type="admin_store";out.owner=owner;out.ownerName=shop==null?"Removed store":shop.ownerName;out.listings=new ArrayList<>();
        if(shop!=null&&shop.listings!=null)for(EconomyData.MarketListing l:shop.listings.values()){if(l==null||l.slot<0||l.slot>=SHOP_CAPACITY||l.quantity<1)continue;ItemStack s=decodeStack(l.stackJson,player.level().getServer());out.listings.add(new ListingRow(l,s.isEmpty()?1:s.getMaxStackSize()));}
        send(player,out);
    }

    /**
     * The shop must be non-null.
     */
    private static String ownerLabel(EconomyData.PlayerStore shop,String owner){return shop.ownerName==null?owner:shop.ownerName;}
    // Destructive admin actions need a second request with the same token before the deadline.
    private static boolean adminConfirmed(ServerPlayer player,String token,String warning){
        // The pending entry is removed first, so any request that fails the check (wrong token or
        // expired) installs a fresh one and restarts the 15-second window.
        UUID id=player.getUUID();AdminConfirm pending=ADMIN_PENDING.remove(id);long now=System.nanoTime();
        // Subtraction keeps the comparison correct across nanoTime wraparound. Example: armed at
        // t, second click at t+10s gives now-until of -5s, so it is confirmed; at t+20s it is +5s,
        // so a new warning is sent.
        if(pending!=null&&pending.token.equals(token)&&now-pending.until<=0)return true;
        ADMIN_PENDING.put(id,new AdminConfirm(token,now+ADMIN_CONFIRM_NS));message(player,warning+" CLICK AGAIN within 15 seconds to confirm.");return false;
    }
    // Changes whenever any listing of the store changes, so a stale confirmation no longer matches.
    private static String storeSignature(EconomyData.PlayerStore shop){List<Integer> keys=new ArrayList<>(shop.listings.keySet());Collections.sort(keys);StringBuilder b=new StringBuilder();for(int key:keys){EconomyData.MarketListing l=shop.listings.get(key);if(l!=null)b.append(key).append(':').append(l.revision).append(':').append(l.quantity).append(';');}return b.toString();}
    /**
     * Resends the admin store and page 0 of the admin's last search, then refreshes regular
     * viewers through update.
     */
    private static void adminRefresh(ServerPlayer player,String owner){adminStore(player,owner);adminList(player,ADMIN_SEARCHES.getOrDefault(player.getUUID(),""),0);update(player,owner);}

    private static void adminReprice(ServerPlayer player,String owner,int slot,long revision,long price){
        // checked returns null if the slot is empty or the revision has moved on.
        EconomyData data=EconomyData.get(player.level().getServer());EconomyData.MarketListing l=checked(data,owner,slot,revision);
        if(l==null){message(player,"Listing changed. Refresh and try again.");adminRefresh(player,owner);return;}
        // The counter is saved too, so a failed save leaves nextMarketRevision exactly as it was.
        long oldPrice=l.unitPrice;long oldRevision=l.revision;long oldCounter=data.nextMarketRevision;
        try{l.unitPrice=price;l.revision=data.nextMarketRevision++;data.save();}catch(RuntimeException error){l.unitPrice=oldPrice;l.revision=oldRevision;data.nextMarketRevision=oldCounter;throw error;}
        // A successful reprice clears any pending destructive confirmation, so a delete started
        // earlier must be clicked twice again.
        ADMIN_PENDING.remove(player.getUUID());
        message(player,"Admin price updated: "+l.itemName+" -> "+TalvaNor.money(price)+" each.");adminRefresh(player,owner);
    }

    private static void adminRemoveListing(ServerPlayer player,String owner,int slot,long revision){
        EconomyData data=EconomyData.get(player.level().getServer());EconomyData.MarketListing l=checked(data,owner,slot,revision);
        if(l==null){message(player,"Listing changed. Refresh and try again.");adminRefresh(player,owner);return;}
        // The token includes the revision; if the listing changes between clicks, checked fails or
        // the token differs, so nothing is removed on a stale confirmation.
        if(!adminConfirmed(player,"listing:"+owner+":"+slot+":"+revision,"Remove "+l.quantity+" "+l.itemName+" from "+ownerLabel(data.playerStores.get(owner),owner)+"? Listed stock will be DELETED, not refunded."))return;
        // shop is non-null here because checked found the listing in it.
        EconomyData.PlayerStore shop=data.playerStores.get(owner);shop.listings.remove(slot);
        // Rollback puts the same listing object back at its slot.
        try{data.save();}catch(RuntimeException error){shop.listings.put(slot,l);throw error;}
        message(player,"Admin removed "+l.itemName+" listing ("+l.quantity+" items deleted).");adminRefresh(player,owner);
    }

    private static void adminDeleteShop(ServerPlayer player,String owner){
        EconomyData data=EconomyData.get(player.level().getServer());EconomyData.PlayerStore shop=data.playerStores.get(owner);
        if(shop==null){message(player,"Shop already removed.");adminRefresh(player,owner);return;}
        // The signature covers every listing's slot, revision and quantity, so any sale or edit
        // between the two clicks turns the second click into a new warning.
        if(!adminConfirmed(player,"shop:"+owner+":"+storeSignature(shop),"DELETE entire store of "+ownerLabel(shop,owner)+"? ALL escrowed stock will be DELETED, not refunded."))return;
        // Only the store record is removed; the owner's account in data.players is untouched.
        data.playerStores.remove(owner);
        try{data.save();}catch(RuntimeException error){data.playerStores.put(owner,shop);throw error;}
        message(player,"Admin deleted store of "+ownerLabel(shop,owner)+" and its escrowed stock.");adminRefresh(player,owner);
    }

    // Prices are stored in hundredths; more than two decimal places is rejected.
    private static long parsePrice(String text){long v;try{v=new BigDecimal(text).movePointRight(2).setScale(0,RoundingMode.UNNECESSARY).longValueExact();}catch(ArithmeticException tooPrecise){throw new IllegalArgumentException("Invalid price");}if(v<1||v>EconomyData.MAX_PRICE)throw new IllegalArgumentException("Invalid price");return v;}
    /**
     * Returns the lowest unused slot from 0 to 44, or -1 when all are taken.
     */
    private static int firstFree(EconomyData.PlayerStore store){for(int i=0;i<SHOP_CAPACITY;i++)if(!store.listings.containsKey(i))return i;return -1;}
    /**
     * For each online player, a recorded search is resent at page 0, which resets any later page
     * they were on. A player viewing this owner's store gets fresh contents. actor is only used to
     * reach the server.
     */
    private static void update(ServerPlayer actor,String owner){MinecraftServer server=actor.level().getServer();for(ServerPlayer p:server.getPlayerList().getPlayers()){String selected=VIEWING.get(p.getUUID());if(SEARCHES.containsKey(p.getUUID()))list(p,SEARCHES.get(p.getUUID()),0);if(owner.equals(selected))store(p,owner);}TalvaNor.syncAll(server);}

    /**
     * Copies are taken so later edits to the live stacks cannot alter the snapshot.
     */
    private static List<ItemStack> inventorySnapshot(Inventory inv){List<ItemStack> snapshot=new ArrayList<>();for(int i=0;i<INVENTORY_SLOTS;i++)snapshot.add(inv.getItem(i).copy());return snapshot;}
    /**
     * The snapshot's own stacks are placed into the inventory, so each snapshot list is used for
     * at most one restore.
     */
    private static void restore(Inventory inv,List<ItemStack> before){for(int i=0;i<INVENTORY_SLOTS;i++)inv.setItem(i,before.get(i));inv.setChanged();}
    /**
     * Matches on item and components, ignoring count.
     */
    private static int countMatching(Inventory inv,ItemStack sample){int total=0;for(int i=0;i<INVENTORY_SLOTS;i++){ItemStack s=inv.getItem(i);if(!s.isEmpty()&&ItemStack.isSameItemSameComponents(s,sample))total+=s.getCount();}return total;}
    /**
     * Shrinks matching stacks in slot order. Example: slot 0 holds 10 and slot 3 holds 20; taking
     * 25 empties slot 0 and leaves 5 in slot 3. Callers check countMatching first, so the throw
     * only fires if the inventory changed, and their catch rolls back.
     */
    private static void take(Inventory inv,ItemStack sample,int quantity){ItemStack match=sample.copy();match.setCount(1);int remaining=quantity;for(int i=0;i<INVENTORY_SLOTS&&remaining>0;i++){ItemStack s=inv.getItem(i);if(!s.isEmpty()&&ItemStack.isSameItemSameComponents(s,match)){int n=Math.min(s.getCount(),remaining);s.shrink(n);remaining-=n;if(s.isEmpty())inv.setItem(i,ItemStack.EMPTY);}}if(remaining!=0)throw new IllegalStateException("Inventory changed during withdrawal");inv.setChanged();}
    /**
     * Simulates a deposit: each empty slot adds the template's max stack size and each matching
     * stack adds its remaining room, returning as soon as there is enough. With max 64, a matching
     * stack of 60 plus one empty slot holds 68, so 68 fits but 69 does not.
     */
    private static boolean canFit(Inventory inv,ItemStack template,int quantity){int free=0,stackLimit=Math.max(1,template.getMaxStackSize());for(int i=0;i<INVENTORY_SLOTS;i++){ItemStack s=inv.getItem(i);if(s.isEmpty())free+=stackLimit;else if(ItemStack.isSameItemSameComponents(s,template))free+=Math.max(0,Math.min(s.getMaxStackSize(),stackLimit)-s.getCount());if(free>=quantity)return true;}return false;}
    /**
     * Fills in the same order canFit counts, first topping up matching stacks and then filling
     * empty slots with template copies, so a passing canFit means nothing is left over.
     */
    private static void give(Inventory inv,ItemStack template,int quantity){int remaining=quantity;for(int i=0;i<INVENTORY_SLOTS&&remaining>0;i++){ItemStack s=inv.getItem(i);if(!s.isEmpty()&&ItemStack.isSameItemSameComponents(s,template)){int room=Math.max(0,Math.min(s.getMaxStackSize(),template.getMaxStackSize())-s.getCount());int add=Math.min(room,remaining);if(add>0){s.grow(add);remaining-=add;}}}for(int i=0;i<INVENTORY_SLOTS&&remaining>0;i++){if(inv.getItem(i).isEmpty()){int add=Math.min(template.getMaxStackSize(),remaining);ItemStack stack=template.copy();stack.setCount(add);inv.setItem(i,stack);remaining-=add;}}if(remaining!=0)throw new IllegalStateException("Capacity simulation and deposit disagree");inv.setChanged();}

    /**
     * Moves items into escrow in the first free slot. The held item only sets the type and the max
     * quantity; the items themselves may come from any matching inventory slot.
     */
    private static void create(ServerPlayer player,int quantity,long price){
        if(player.isCreative()||player.isSpectator()){message(player,"Trading is disabled in Creative/Spectator mode.");return;}
        // Stores are keyed by the owner's UUID string, the same key every other action uses.
        MinecraftServer server=player.level().getServer();EconomyData data=EconomyData.get(server);EconomyData.PlayerStore shop=data.playerStores.computeIfAbsent(player.getUUID().toString(),ignored->new EconomyData.PlayerStore());
        if(shop.listings==null)shop.listings=new LinkedHashMap<>();int slot=firstFree(shop);if(slot<0){message(player,"Your store already has "+SHOP_CAPACITY+" listings.");return;}
        ItemStack held=player.getMainHandItem();if(held.isEmpty()){message(player,"Hold an item in your main hand to list it.");return;}
        int maximum=held.getMaxStackSize();if(quantity<1||quantity>maximum){message(player,"Select 1 to "+maximum+" items for this listing (one native stack).");return;}
        Inventory inv=player.getInventory();if(countMatching(inv,held)<quantity){message(player,"You do not have enough matching items in your inventory.");return;}
        // A revision number is taken from the counter before the try. The owner name is refreshed
        // from the profile on every listing.
        String encoded=encodeStack(held,server);EconomyData.MarketListing entry=new EconomyData.MarketListing();entry.slot=slot;entry.quantity=quantity;entry.unitPrice=price;entry.stackJson=encoded;entry.itemName=ShopCatalog.label(held);entry.revision=data.nextMarketRevision++;shop.ownerName=player.getGameProfile().name();
        // On failure the inventory is restored and the slot removed.
        List<ItemStack> before=inventorySnapshot(inv);try{take(inv,held,quantity);shop.listings.put(slot,entry);data.save();}catch(RuntimeException error){restore(inv,before);shop.listings.remove(slot);throw error;}
        message(player,"Listed "+quantity+" "+entry.itemName+" at "+TalvaNor.money(price)+" each.");update(player,player.getUUID().toString());
    }
    // Returns the listing only if it still has the revision the client saw.
    private static EconomyData.MarketListing checked(EconomyData data,String owner,int slot,long revision){if(slot<0||slot>=SHOP_CAPACITY)return null;EconomyData.PlayerStore shop=data.playerStores.get(owner);if(shop==null||shop.listings==null)return null;EconomyData.MarketListing l=shop.listings.get(slot);return l!=null&&l.revision==revision?l:null;}

    /**
     * Every check before the try returns without changing anything: game mode, quantity bound,
     * self-purchase, stale or oversized order, undecodable item, room, seller account, funds, and
     * seller balance limit.
     */
    private static void purchase(ServerPlayer buyer,String sellerId,int slot,int quantity,long revision){
        if(buyer.isCreative()||buyer.isSpectator()){message(buyer,"Purchases are disabled in Creative/Spectator mode.");return;}
        if(quantity<1||quantity>10_000||buyer.getUUID().toString().equals(sellerId)){message(buyer,"Invalid order. Use My Listings for your own stock.");return;}
        // A stale order resends the current store so the buyer sees the new revision.
        MinecraftServer server=buyer.level().getServer();EconomyData data=EconomyData.get(server);EconomyData.MarketListing l=checked(data,sellerId,slot,revision);if(l==null||quantity>l.quantity){message(buyer,"Order declined: this listing was changed or already fulfilled.");store(buyer,sellerId);return;}
        ItemStack template=decodeStack(l.stackJson,server);if(template.isEmpty()){message(buyer,"This item cannot be loaded; purchase disabled.");return;}if(!canFit(buyer.getInventory(),template,quantity)){message(buyer,"Free up inventory space for the entire purchase; no funds were deducted.");return;}
        EconomyData.Account from=data.account(buyer);EconomyData.Account to=data.players.get(sellerId);if(to==null){message(buyer,"Seller account unavailable.");return;}
        // multiplyExact throws on overflow, which handle logs. Example: 250 × 16 gives 4000
        // hundredths. The seller check is written as a subtraction so the sum cannot overflow.
        long cost=Math.multiplyExact(l.unitPrice,quantity);if(from.balance<cost){message(buyer,"Insufficient funds for "+TalvaNor.money(cost)+" purchase.");return;}if(to.balance>EconomyData.MAX_BALANCE-cost){message(buyer,"Seller balance cannot accept the payment.");return;}
        Inventory inv=buyer.getInventory();List<ItemStack> before=inventorySnapshot(inv);long fromBefore=from.balance,toBefore=to.balance;EconomyData.PlayerStore shop=data.playerStores.get(sellerId);int oldQuantity=l.quantity;long oldRevision=l.revision;
        // A listing reaching zero is removed. Rollback restores balances, quantity and revision,
        // and puts the listing back at its slot.
        try{give(inv,template,quantity);from.balance-=cost;to.balance+=cost;l.quantity-=quantity;l.revision=data.nextMarketRevision++;if(l.quantity==0)shop.listings.remove(slot);data.save();}catch(RuntimeException error){restore(inv,before);from.balance=fromBefore;to.balance=toBefore;l.quantity=oldQuantity;l.revision=oldRevision;shop.listings.put(slot,l);throw error;}
        // The seller is messaged only if online.
        message(buyer,"Purchased "+quantity+" "+l.itemName+" for "+TalvaNor.money(cost)+".");ServerPlayer seller=server.getPlayerList().getPlayer(UUID.fromString(sellerId));if(seller!=null)message(seller,buyer.getGameProfile().name()+" purchased "+quantity+" "+l.itemName+" for "+TalvaNor.money(cost)+".");update(buyer,sellerId);
    }
    /**
     * Returns the whole remaining stock and refuses unless all of it fits, so a cancellation never
     * splits a listing. The listing is removed in the same try as the give.
     */
    private static void cancel(ServerPlayer player,int slot,long revision){String owner=player.getUUID().toString();EconomyData data=EconomyData.get(player.level().getServer());EconomyData.MarketListing l=checked(data,owner,slot,revision);if(l==null){message(player,"Listing changed; refresh and try again.");store(player,owner);return;}ItemStack template=decodeStack(l.stackJson,player.level().getServer());if(template.isEmpty()){message(player,"Item data unavailable; cancellation suspended to prevent loss.");return;}Inventory inv=player.getInventory();if(!canFit(inv,template,l.quantity)){message(player,"Free up inventory space to reclaim ALL unsold items. Listing remains active.");return;}List<ItemStack> before=inventorySnapshot(inv);try{give(inv,template,l.quantity);data.playerStores.get(owner).listings.remove(slot);data.save();}catch(RuntimeException error){restore(inv,before);data.playerStores.get(owner).listings.put(slot,l);throw error;}message(player,"Listing canceled: "+l.quantity+" "+l.itemName+" returned to inventory.");update(player,owner);}
    /**
     * Only price and revision change, so no game-mode check or inventory snapshot is needed.
     */
    private static void reprice(ServerPlayer player,int slot,long revision,long price){String owner=player.getUUID().toString();EconomyData data=EconomyData.get(player.level().getServer());EconomyData.MarketListing l=checked(data,owner,slot,revision);if(l==null){message(player,"Listing changed; refresh and try again.");store(player,owner);return;}long before=l.unitPrice;long previousRevision=l.revision;try{l.unitPrice=price;l.revision=data.nextMarketRevision++;data.save();}catch(RuntimeException error){l.unitPrice=before;l.revision=previousRevision;throw error;}message(player,"Updated "+l.itemName+" to "+TalvaNor.money(price)+" each.");update(player,owner);}
    /**
     * cap - l.quantity keeps the total within one max stack: with cap 64 and 50 listed, at most 14
     * can be added. The restock consumes a new revision.
     */
    private static void restock(ServerPlayer player,int slot,int quantity,long revision){if(player.isCreative()||player.isSpectator()){message(player,"Restocking disabled in Creative/Spectator mode.");return;}String owner=player.getUUID().toString();EconomyData data=EconomyData.get(player.level().getServer());EconomyData.MarketListing l=checked(data,owner,slot,revision);if(l==null){message(player,"Listing changed; refresh and try again.");store(player,owner);return;}ItemStack template=decodeStack(l.stackJson,player.level().getServer());if(template.isEmpty()){message(player,"Item data unavailable.");return;}int cap=template.getMaxStackSize();if(quantity<1||quantity>cap-l.quantity){message(player,"Cannot restock: listing capacity is one native stack ("+cap+" items).");return;}if(countMatching(player.getInventory(),template)<quantity){message(player,"Not enough matching items in your inventory to restock.");return;}Inventory inv=player.getInventory();List<ItemStack> before=inventorySnapshot(inv);int oldQuantity=l.quantity;long oldRevision=l.revision;try{take(inv,template,quantity);l.quantity+=quantity;l.revision=data.nextMarketRevision++;data.save();}catch(RuntimeException error){restore(inv,before);l.quantity=oldQuantity;l.revision=oldRevision;throw error;}message(player,"Restocked "+quantity+" "+l.itemName+" ("+l.quantity+" available).");update(player,owner);}
}
