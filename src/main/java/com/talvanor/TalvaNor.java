/*
 * Sets up the server side of a shop economy mod: it registers network payload types, handlers for
 * client shop actions, join, disconnect and shutdown hooks, and the shop and balance commands.
 * Client actions arrive as one payload with an operation string and are sent to ShopTransactions,
 * BalanceManager or this class's own rule and reset methods. Shop and category resets take two
 * steps: a prepare call stores a deadline per admin in static maps, and a later confirm call must
 * consume it before the window ends. Every change that alters rules ends with sync or syncAll,
 * which sends each affected player a fresh JSON snapshot of EconomyData.
 */
package com.talvanor;

import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.timeline.Timelines;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TalvaNor implements ModInitializer {
    public static final String MOD_ID = "survival_economy_item_shop";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Reads how many overworld day periods have elapsed from the overworld day timeline in the
     * registry, and falls back to 0 when that timeline is not registered. The result is passed to
     * EconomyData.view as the current day.
     */
    public static long day(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.registryAccess().get(Timelines.OVERWORLD_DAY)
                .map(timeline -> (long) timeline.value().getPeriodCount(overworld.clockManager()))
                .orElse(0L);
    }

    /**
     * Formats a cent count with exactly two decimal places, so 12345 becomes "$123.45" and 5
     * becomes "$0.05". toPlainString keeps scientific notation out of the result.
     */
    public static String money(long cents) {
        return "$" + BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /**
     * On a singleplayer server the host counts as an admin whatever their permission level.
     * Everyone else needs the COMMANDS_ADMIN permission.
     */
    public static boolean isAdmin(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        boolean localOwner = server.isSingleplayer() && server.getSingleplayerProfile() != null
                && server.getSingleplayerProfile().id().equals(player.getUUID());
        return localOwner || player.permissions().hasPermission(Permissions.COMMANDS_ADMIN);
    }

    @Override
    public void onInitialize() {
        // Payload types are registered before the receivers and sends below that use them.
        SkillsSystem.init();
        PayloadTypeRegistry.clientboundPlay().register(ShopPackets.Snapshot.TYPE, ShopPackets.Snapshot.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShopPackets.BalanceUpdate.TYPE, ShopPackets.BalanceUpdate.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ShopPackets.Action.TYPE, ShopPackets.Action.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlayerMarketPackets.Request.TYPE, PlayerMarketPackets.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayerMarketPackets.Snapshot.TYPE, PlayerMarketPackets.Snapshot.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(PlayerMarketPackets.Request.TYPE,
                (payload, context) -> PlayerMarkets.handle(context.player(), payload));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PlayerMarkets.onDisconnect(handler.player.getUUID()));
        // The server executes each shop action by its operation string, and the itemId and value
        // fields mean different things per operation. Unknown operations are only logged.
        ServerPlayNetworking.registerGlobalReceiver(ShopPackets.Action.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            switch (payload.operation()) {
                case "buy" -> {
                    try {
                        // The quantity comes as text in value, so a non-numeric value is answered
                        // with a chat message and not passed to ShopTransactions.
                        ShopTransactions.buy(player, payload.itemId(), Integer.parseInt(payload.value()));
                    } catch (NumberFormatException ex) {
                        ShopTransactions.say(player, "Invalid quantity.");
                    }
                }
                // Passes the payload's item id, whereas the /sellitem command passes null.
                case "sell" -> ShopTransactions.sellHeld(player, payload.itemId());
                case "save" -> saveRule(player, payload.itemId(), payload.value());
                case "reset_prepare" -> prepareShopReset(player);
                case "reset_confirm" -> confirmShopReset(player);
                case "category_prepare" -> prepareCategoryReset(player, payload.value());
                case "category_confirm" -> confirmCategoryReset(player, payload.value());
                case "refresh" -> sync(player, "none");
                case "bulk_balance" -> {
                    // Value is "<operation> <amount>"; the amount part is optional.
                    int space = payload.value().indexOf(' ');
                    String operation = space < 0 ? payload.value() : payload.value().substring(0, space);
                    String amount = space < 0 ? "" : payload.value().substring(space + 1);
                    BalanceManager.executeAll(player, operation, amount);
                }
                // Same split as bulk_balance, but this one targets the single player named in the
                // itemId field.
                case "balance" -> {
                    int space = payload.value().indexOf(' ');
                    String operation = space < 0 ? payload.value() : payload.value().substring(0, space);
                    String amount = space < 0 ? "" : payload.value().substring(space + 1);
                    BalanceManager.execute(player, payload.itemId(), operation, amount);
                }
                default -> LOGGER.warn("Unexpected shop action {} from {}", payload.operation(), player.getName().getString());
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            // A client that cannot receive the snapshot payload is disconnected, because all of
            // the shop's UI depends on that payload.
            if (!ServerPlayNetworking.canSend(player, ShopPackets.Snapshot.TYPE)) {
                handler.disconnect(Component.literal("Survival Economy & Skills Progression requires the matching Minecraft 26.3 Fabric client mod.\nDownload it from:\nhttps://mods.example/economy-client"));
                return;
            }
            EconomyData data = EconomyData.get(server);
            // The data is saved only when rememberPlayer reports a change, so it is not rewritten
            // on every rejoin.
            if (data.rememberPlayer(player)) data.save();
            sync(player, "none");
        });
        // The static pending-confirmation maps and loaded data are cleared at shutdown so that
        // none of them carry over to the next server started in the same JVM.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            PENDING_SHOP_RESETS.clear();
            PENDING_CATEGORY_RESETS.clear();
            BalanceManager.clearPending();
            SkillsData.unload();
            EconomyData.unload();
            PlayerMarkets.unload();
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            dispatcher.register(Commands.literal("itemshop").executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                sync(player, "shop");
                return 1;
            }));
            // The balance subcommands are attached under this node, so the player-source and admin
            // requirement gates all of them.
            LiteralArgumentBuilder<CommandSourceStack> adminshop = Commands.literal("adminshop")
                    .requires(source -> source.getPlayer() != null && isAdmin(source.getPlayer()))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        sync(player, "admin");
                        return 1;
                    });
            LiteralArgumentBuilder<CommandSourceStack> balance = Commands.literal("balance");
            // The player argument is a single word handed to BalanceManager as text, and
            // BalanceManager resolves the target from it.
            balance.then(Commands.argument("player", StringArgumentType.word()).executes(ctx -> {
                BalanceManager.execute(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), "view", "");
                return 1;
            }));
            balance.then(Commands.literal("reset").then(Commands.argument("player", StringArgumentType.word()).executes(ctx -> {
                BalanceManager.execute(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), "reset", "");
                return 1;
            })));
            // Each loop iteration has its own operation variable, so every lambda keeps the
            // literal it was built with.
            for (String operation : new String[]{"set", "add", "subtract"}) {
                balance.then(Commands.literal(operation).then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("amount", StringArgumentType.word()).executes(ctx -> {
                            BalanceManager.execute(ctx.getSource().getPlayerOrException(), StringArgumentType.getString(ctx, "player"), operation, StringArgumentType.getString(ctx, "amount"));
                            return 1;
                        }))));
            }
            // The all branch offers reset, add and subtract but not set. Per the help text,
            // BalanceManager asks for repeated calls to confirm these.
            LiteralArgumentBuilder<CommandSourceStack> all = Commands.literal("all");
            all.then(Commands.literal("reset").executes(ctx -> {
                BalanceManager.executeAll(ctx.getSource().getPlayerOrException(), "reset", "");
                return 1;
            }));
            for (String operation : new String[]{"add", "subtract"}) {
                all.then(Commands.literal(operation).then(Commands.argument("amount", StringArgumentType.word()).executes(ctx -> {
                    BalanceManager.executeAll(ctx.getSource().getPlayerOrException(), operation, StringArgumentType.getString(ctx, "amount"));
                    return 1;
                })));
            }
            balance.then(all);
            adminshop.then(balance);
            dispatcher.register(adminshop);
            dispatcher.register(Commands.literal("adminsshelp")
                    .requires(source -> source.getPlayer() != null && isAdmin(source.getPlayer()))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ShopTransactions.say(player, "Admin commands for Survival Economy & Item Shop:");
                        ShopTransactions.say(player, "/adminshop - Open the shop configuration GUI and Player Balances panel.");
                        ShopTransactions.say(player, "/adminshop balance <player> - View a player's balance.");
                        ShopTransactions.say(player, "/adminshop balance reset <player> - Reset balance to $0.00.");
                        ShopTransactions.say(player, "/adminshop balance set <player> <amount> - Set exact balance.");
                        ShopTransactions.say(player, "/adminshop balance add <player> <amount> - Add funds.");
                        ShopTransactions.say(player, "/adminshop balance subtract <player> <amount> - Subtract funds.");
                        ShopTransactions.say(player, "/adminshop balance all reset - Reset every known player's balance to $0.00 (repeat to confirm).");
                        ShopTransactions.say(player, "/adminshop balance all add <amount> - Credit every known player (repeat to confirm).");
                        ShopTransactions.say(player, "/adminshop balance all subtract <amount> - Deduct from every known player, floor at $0.00 (repeat to confirm).");
                        ShopTransactions.say(player, "/adminsshelp - Show these administrator commands.");
                        return 1;
                    }));
            dispatcher.register(Commands.literal("survivalshophelp")
                    .requires(source -> source.getPlayer() != null)
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ShopTransactions.say(player, "Survival Economy & Item Shop commands:");
                        ShopTransactions.say(player, "/itemshop - Open the server Item Shop and Player Shops to buy, sell and manage listings.");
                        ShopTransactions.say(player, "/sellitem - Sell your selected hotbar stack, up to today's sell limit.");
                        ShopTransactions.say(player, "/survivalshophelp - Show these player commands.");
                        return 1;
                    }));
            // Passing null as the item id leaves ShopTransactions to pick the stack from the
            // player's selected hotbar slot, as the help text describes.
            dispatcher.register(Commands.literal("sellitem").executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                ShopTransactions.sellHeld(player, null);
                return 1;
            }));
        });
        LOGGER.info("Survival Economy & Skills Progression initialized");
    }

    // Time an admin has to repeat a reset request before it expires.
    private static final long RESET_WINDOW_NANOS = 15_000_000_000L;
    /**
     * Maps each admin's UUID to the System.nanoTime deadline for confirming a full shop reset. A
     * new prepare overwrites an earlier deadline.
     */
    private static final Map<UUID, Long> PENDING_SHOP_RESETS = new HashMap<>();
    /**
     * Stores the category index chosen at prepare time, so a confirm that names a different tab
     * can be rejected.
     */
    private record PendingCategory(int category, long expiresAt) {}
    private static final Map<UUID, PendingCategory> PENDING_CATEGORY_RESETS = new HashMap<>();

    private static void prepareShopReset(ServerPlayer player) {
        if (!isAdmin(player)) { ShopTransactions.say(player, "You are not permitted to reset the shop."); return; }
        PENDING_SHOP_RESETS.put(player.getUUID(), System.nanoTime() + RESET_WINDOW_NANOS);
        ShopTransactions.say(player, "WARNING: Reset will restore ALL shop item settings to their defaults. Player balances and daily usage are preserved. Click the red button again within 15 seconds to confirm.");
    }

    private static void confirmShopReset(ServerPlayer player) {
        if (!isAdmin(player)) { ShopTransactions.say(player, "You are not permitted to reset the shop."); return; }
        // The entry is removed before it is checked, so each prepare allows at most one confirm
        // attempt, and an expired entry is discarded too.
        Long expiresAt = PENDING_SHOP_RESETS.remove(player.getUUID());
        if (expiresAt == null || System.nanoTime() > expiresAt) {
            ShopTransactions.say(player, "Shop reset confirmation expired. Click Reset Shop to Defaults twice to try again.");
            return;
        }
        EconomyData data = EconomyData.get(player.level().getServer());
        // On failure the method returns before the success message and the resync, so clients keep
        // their current view.
        try { data.resetShopRulesToDefaults(); }
        catch (RuntimeException ex) {
            LOGGER.error("Unable to reset shop defaults for {}", player.getUUID(), ex);
            ShopTransactions.say(player, "Unable to save reset shop settings; no changes were applied.");
            return;
        }
        ShopTransactions.say(player, "Shop item settings restored to defaults. All player balances and daily usage have been preserved.");
        // Every online player is resynced because the rules shown in each shop view may have
        // changed.
        for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) sync(online, "reset_applied");
    }

    /**
     * Returns a valid tab index, or null after it has already told the player what went wrong, so
     * callers just return on null. Valid indices run from 0 to ShopCategories.KEYS.length - 1.
     */
    private static Integer parseCategory(ServerPlayer player, String text) {
        try {
            int index = Integer.parseInt(text);
            if (index >= 0 && index < ShopCategories.KEYS.length) return index;
        } catch (NumberFormatException ignored) {}
        ShopTransactions.say(player, "Select one of the ten Creative inventory categories (not Search Items).");
        return null;
    }

    private static void prepareCategoryReset(ServerPlayer player, String value) {
        if (!isAdmin(player)) { ShopTransactions.say(player, "You are not permitted to reset shop categories."); return; }
        // An invalid index leaves any earlier pending category request untouched.
        Integer index = parseCategory(player, value); if (index == null) return;
        PENDING_CATEGORY_RESETS.put(player.getUUID(), new PendingCategory(index, System.nanoTime() + RESET_WINDOW_NANOS));
        ShopTransactions.say(player, "WARNING: Reset " + ShopCategories.NAMES[index] + " item settings to their original defaults? Click the red Reset Category button again within 15 seconds. All other categories, player balances and daily usage remain unchanged.");
    }

    private static void confirmCategoryReset(ServerPlayer player, String value) {
        if (!isAdmin(player)) { ShopTransactions.say(player, "You are not permitted to reset shop categories."); return; }
        Integer index = parseCategory(player, value); if (index == null) return;
        // Removing first means a confirm for a different tab than the one prepared still uses up
        // the pending request. Example: prepare 3 and then confirm 5 fails, and a later confirm 3
        // also fails until prepare runs again.
        PendingCategory pending = PENDING_CATEGORY_RESETS.remove(player.getUUID());
        if (pending == null || pending.category() != index || System.nanoTime() > pending.expiresAt()) {
            ShopTransactions.say(player, "Category reset confirmation expired or the selected tab changed. Try again.");
            return;
        }
        MinecraftServer server = player.level().getServer();
        try {
            // The item id set comes from the server's current category contents, and
            // resetCategoryRulesToDefaults reports how many rules it restored.
            Set<String> ids = ShopCategories.itemIds(server, index);
            int count = EconomyData.get(server).resetCategoryRulesToDefaults(ids);
            ShopTransactions.say(player, "Restored " + count + " item rule(s) in " + ShopCategories.NAMES[index] + " to defaults. All player balances and daily usage preserved.");
            for (ServerPlayer online : server.getPlayerList().getPlayers()) sync(online, "reset_applied");
        } catch (RuntimeException ex) {
            LOGGER.error("Category reset failed for {}", ShopCategories.NAMES[index], ex);
            ShopTransactions.say(player, "Category reset failed; no changes applied. See server log.");
        }
    }

    /**
     * Replaces the stored rule for one item id with a rule parsed from the client's JSON, after
     * the admin check passes.
     */
    private static void saveRule(ServerPlayer player, String id, String json) {
        if (!isAdmin(player)) {
            ShopTransactions.say(player, "You are not permitted to configure the shop.");
            return;
        }
        // Ids with no catalog template are rejected before any JSON is parsed, so no rule is
        // stored for an item the shop cannot offer.
        if (ShopCatalog.template(player.level().getServer(), id).isEmpty()) {
            ShopTransactions.say(player, "Unknown or unsupported shop item variant."); return;
        }
        try {
            EconomyData.ItemRule requested = EconomyData.JSON.fromJson(json, EconomyData.ItemRule.class);
            // A null parse result or a rule that fails valid() is refused before any data is
            // changed.
            if (requested == null || !requested.valid()) {
                ShopTransactions.say(player, "Prices and limits must be valid nonnegative values.");
                return;
            }
            EconomyData data = EconomyData.get(player.level().getServer());
            data.rules.put(id, requested.copy());
            // The data is saved before players are notified, and syncAll then pushes the new rule
            // to every online client, not only the editor.
            data.save();
            ShopTransactions.say(player, "Updated shop settings for " + id + ".");
            syncAll(player.level().getServer());
        } catch (JsonSyntaxException ex) {
            ShopTransactions.say(player, "Invalid shop settings.");
        }
    }

    /**
     * Builds the snapshot from EconomyData.view using the player's admin status, the requested
     * screen name and the current day, then sends it as JSON.
     */
    public static void sync(ServerPlayer player, String screen) {
        if (!ServerPlayNetworking.canSend(player, ShopPackets.Snapshot.TYPE)) return;
        EconomyData data = EconomyData.get(player.level().getServer());
        String json = EconomyData.JSON.toJson(data.view(player, isAdmin(player), screen, day(player.level().getServer())));
        // A snapshot over 240,000 characters is not sent at all. The player gets a chat message
        // instead, and their client keeps its previous state.
        if (json.length() > 240_000) {
            ShopTransactions.say(player, "Too many configuration entries to sync in one packet; reduce the catalog or extend packet paging.");
            return;
        }
        ServerPlayNetworking.send(player, new ShopPackets.Snapshot(json));
    }

    /**
     * Uses the same "none" screen value as the refresh action and the join handler.
     */
    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sync(player, "none");
    }
}
