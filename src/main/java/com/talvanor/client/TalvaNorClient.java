/*
 * Client-side entry point that wires keybindings, packet receivers and HUD elements for the
 * economy and skills features. Server snapshots arrive as JSON and are decoded on the networking
 * thread. The result is then stored in the shared static view on the client thread, where any open
 * shop or balance screen is refreshed and a shop screen may be opened. The HUD balance reads that
 * same view, which is cleared on disconnect. Key presses and screen actions go back to the server
 * through send helpers that skip sending when the channel is unavailable.
 */
package com.talvanor.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.talvanor.EconomyData;
import com.talvanor.PlayerMarketPackets;
import com.talvanor.ShopPackets;
import com.talvanor.TalvaNor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class TalvaNorClient implements ClientModInitializer {
    /**
     * Latest shop snapshot, shared by the packet receivers and the balance HUD; it is null until
     * the first snapshot arrives and again after disconnect.
     */
    public static EconomyData.View view;
    private static final KeyMapping.Category SKILLS_KEYS = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "skills"));
    static KeyMapping combatToggle;
    static KeyMapping activeI;
    static KeyMapping activeIII;

    @Override public void onInitializeClient() {
        HudPlacement.load();
        SkillsClient.register();
        combatToggle = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.survival_economy_item_shop.combat_mode", InputConstants.Type.KEYBOARD, 64, SKILLS_KEYS));
        activeI = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.survival_economy_item_shop.active_one", InputConstants.Type.KEYBOARD, 65, SKILLS_KEYS));
        activeIII = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.survival_economy_item_shop.active_three", InputConstants.Type.KEYBOARD, 66, SKILLS_KEYS));
        // Each while loop drains every press queued since the last tick, so presses made with no
        // player or with a screen open are consumed and discarded rather than replayed later.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (combatToggle.consumeClick()) if (client.player != null && client.gui.screen() == null) SkillsClient.send("combat_mode_toggle", "");
            while (activeI.consumeClick()) if (client.player != null && client.gui.screen() == null) SkillsClient.send("activate", "0");
            while (activeIII.consumeClick()) if (client.player != null && client.gui.screen() == null) SkillsClient.send("activate", "1");
        });
        // A balance update only patches an existing view; if no snapshot has arrived yet, the
        // update is dropped.
        ClientPlayNetworking.registerGlobalReceiver(ShopPackets.BalanceUpdate.TYPE, (packet, context) -> context.client().execute(() -> { if (view != null) view.balance = packet.balance(); }));
        // JSON is parsed on the networking thread, and the result is only published on the client
        // thread through execute, so screens and the HUD never see a half-applied view.
        ClientPlayNetworking.registerGlobalReceiver(ShopPackets.Snapshot.TYPE, (packet, context) -> { EconomyData.View incoming = EconomyData.JSON.fromJson(packet.json(), EconomyData.View.class); context.client().execute(() -> {
            // The view is replaced before the open screens are refreshed, so they read the new
            // data.
            view = incoming;
            Minecraft game = context.client();
            if (game.gui.screen() instanceof ShopScreen existing) {
                if ("reset_applied".equals(incoming.screen)) existing.onShopRulesReset();
                else existing.refresh();
            }
            if (game.gui.screen() instanceof PlayerBalanceScreen balances) balances.refresh();
            // A new ShopScreen opens for "shop", or for "admin" only when the snapshot's admin
            // flag is set; the constructor argument is true only in the admin case.
            if ("shop".equals(incoming.screen) || ("admin".equals(incoming.screen) && incoming.admin)) game.gui.setScreen(new ShopScreen("admin".equals(incoming.screen)));
        });});
        // The market snapshot goes only to an open player-shop or admin player-shop screen; with
        // neither open, it is decoded and then dropped.
        ClientPlayNetworking.registerGlobalReceiver(PlayerMarketPackets.Snapshot.TYPE, (packet, context) -> { PlayerMarketsClientView.Snapshot decoded = EconomyData.JSON.fromJson(packet.json(), PlayerMarketsClientView.Snapshot.class); context.client().execute(() -> { if (context.client().gui.screen() instanceof PlayerShopsScreen market) market.receive(decoded); if (context.client().gui.screen() instanceof AdminPlayerShopsScreen adminMarket) adminMarket.receive(decoded); }); });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> view = null);
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("survival_economy_item_shop", "season_announcement"), (graphics, tick) -> SeasonResetHud.render(graphics));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("survival_economy_item_shop", "skill_progress"), (graphics, tick) -> SkillProgressHud.render(graphics));
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("survival_economy_item_shop", "ability_status"), (graphics, tick) -> SkillAbilityHud.render(graphics));
        // Balance text is hidden while any screen is open, and when there is no view or player;
        // otherwise it is drawn at the HudPlacement coordinates.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Identifier.fromNamespaceAndPath("survival_economy_item_shop", "balance"), (graphics, tick) -> { if (view == null || Minecraft.getInstance().player == null || Minecraft.getInstance().gui.screen() != null) return; String text = "Balance: " + TalvaNor.money(view.balance); graphics.text(Minecraft.getInstance().font, text, HudPlacement.x, HudPlacement.y, 0xFFFFD76A, true); });
    }

    /**
     * When the server has not registered the request channel, the request is silently not sent.
     */
    public static void marketSend(String operation, String target, String value) { if (ClientPlayNetworking.canSend(PlayerMarketPackets.Request.TYPE)) ClientPlayNetworking.send(new PlayerMarketPackets.Request(operation, target, value)); }
    public static void send(String operation, String itemId, String data) { if (ClientPlayNetworking.canSend(ShopPackets.Action.TYPE)) ClientPlayNetworking.send(new ShopPackets.Action(operation, itemId, data)); }
}
