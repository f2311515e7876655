/*
 * Connects the skills feature to the server. It registers the skill packets and turns client
 * actions, commands and joins into calls that update `SkillsData` or send screens. Game events
 * (block breaks, loot drops, berry picking, kills) are mapped to skill indices and passed to
 * `SkillsData.activity`. `sync` builds a view and sends it to the client as JSON, and the tick
 * handler pushes progress popups, balance updates and leaderboard refreshes. Per-player request
 * state lives in static maps that are cleared when the server stops. Berry harvests take two
 * steps: the use callback records a candidate and the next tick checks whether the berries are
 * gone.
 */
package com.talvanor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;

public final class SkillsSystem {
    /**
     * Maps an admin's UUID to a `System.nanoTime()` deadline set by `prepareReset`. The entry is
     * removed by the first `confirmReset`, whether it succeeds or fails.
     */
    private static final Map<UUID, Long> ARMED_RESET = new HashMap<>();
    /**
     * Holds the last leaderboard each player opened. Entries are written and removed only in
     * `sync`, and the tick handler reads them to re-send that board.
     */
    private static final Map<UUID, BoardRequest> OPEN_BOARDS = new HashMap<>();
    /**
     * Holds each admin's last manage-players filter and page, so `refreshPlayerSkills` can redraw
     * the same slice.
     */
    private static final Map<UUID, BoardRequest> PLAYER_SKILLS_REQUESTS = new HashMap<>();
    /**
     * Maps a player to the block positions they right-clicked this tick, each with its pending
     * use. The map is filled by the use callback and drained on the next server tick by
     * `finishBerryHarvests`.
     */
    private static final Map<UUID, Map<BlockPos, BerryUse>> PENDING_BERRY_USES = new HashMap<>();
    /**
     * Sets the confirmation window at 15 seconds in nanoseconds (15 × 10⁹).
     */
    private static final long CONFIRM_NANOS = 15_000_000_000L;

    private SkillsSystem() {
    }

    /**
     * Re-sends the admin's player-skills screen with the filter and page stored by the
     * "manage_players" action. It falls back to an empty filter and page 0 when nothing was
     * stored.
     */
    static void refreshPlayerSkills(ServerPlayer admin) {
        BoardRequest request = PLAYER_SKILLS_REQUESTS.get(admin.getUUID());
        sync(admin, "playerskills", "Mining",
                request == null ? "" : request.query,
                request == null ? 0 : request.page);
    }

    public static void init() {
        // Payload types must be registered with Fabric before a receiver is registered for them or
        // any packet of that type is sent.
        PayloadTypeRegistry.clientboundPlay().register(SkillsPackets.Snapshot.TYPE, SkillsPackets.Snapshot.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkillsPackets.ProgressGain.TYPE, SkillsPackets.ProgressGain.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkillsPackets.SeasonStarted.TYPE, SkillsPackets.SeasonStarted.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SkillsPackets.Action.TYPE, SkillsPackets.Action.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SkillsPackets.Action.TYPE, (message, context) -> {
            ServerPlayer p = context.player();
            switch (message.action()) {
                case "open" -> sync(p, "skills", "Mining", "", 0);
                case "admin" -> {
                    if (TalvaNor.isAdmin(p)) sync(p, "adminskills", "Mining", "", 0);
                }
                case "leaderboard" -> {
                    // Value format: board|page|query
                    String[] values = message.value().split("\\|", 3);
                    // Rejects board keys over 32 characters and queries over 60 characters before
                    // any parsing happens.
                    if (values.length != 3 || values[0].length() > 32 || values[2].length() > 60) return;
                    int page;
                    try {
                        page = Integer.parseInt(values[1]);
                    } catch (NumberFormatException ignored) {
                        return;
                    }
                    // Clamps the page to the range 0..1,000,000, so "-5" becomes 0.
                    page = Math.max(0, Math.min(1_000_000, page));
                    // Only skill boards and the three economy boards listed in `isBoard` are
                    // accepted.
                    if (!isBoard(values[0])) return;
                    sync(p, "leaderboard", values[0], values[2], page);
                }
                case "activate" -> {
                    try {
                        // A value that is not a number is ignored without any reply.
                        SkillsAbilities.activate(p, Integer.parseInt(message.value()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                case "combat_mode_toggle" -> {
                    SkillsData data = SkillsData.get(p.level().getServer());
                    SkillsData.Player profile = data.player(p);
                    // This flag is later passed to `SkillEquipment.equippedSkill` by
                    // `skillForHeldItem`, so toggling it changes which skill a held item maps to.
                    profile.hunterAbilityMode = !profile.hunterAbilityMode;
                    data.save();
                    // The second argument `true` shows the message on the action bar instead of in
                    // chat.
                    p.sendSystemMessage(Component.literal(
                            "[Skills] Combat abilities: " + (profile.hunterAbilityMode ? "Hunter" : "Slayer") + " (")
                            .append(Component.keybind("key.survival_economy_item_shop.combat_mode"))
                            .append(Component.literal(" to switch).")), true);
                    sync(p, "none", "Mining", "", 0);
                }
                case "manage_players" -> {
                    if (!TalvaNor.isAdmin(p)) return;
                    // Value format: page|filter
                    String[] args = message.value().split("\\|", 2);
                    int requestedPage = 0;
                    // Unlike the leaderboard action, a page that is not a number does not abort;
                    // it falls back to 0.
                    try {
                        requestedPage = Integer.parseInt(args[0]);
                    } catch (NumberFormatException ignored) {
                    }
                    String filter = args.length == 2 ? args[1] : "";
                    if (filter.length() > 60) return;
                    int safePage = Math.max(0, Math.min(1_000_000, requestedPage));
                    // Stored before sending so that later `refreshPlayerSkills` calls reuse this
                    // filter and page.
                    PLAYER_SKILLS_REQUESTS.put(p.getUUID(), new BoardRequest("Mining", filter, safePage));
                    sync(p, "playerskills", "Mining", filter, safePage);
                }
                case "player_skill" -> SkillLevelManager.single(p, message.value());
                case "player_skills_all" -> SkillLevelManager.all(p, message.value());
                case "setting" -> saveSetting(p, message.value());
                case "reset_prepare" -> prepareReset(p);
                case "reset_confirm" -> confirmReset(p);
                // Admins get the admin screen on refresh and other players get the normal skills
                // screen.
                case "refresh" -> sync(p, TalvaNor.isAdmin(p) ? "adminskills" : "skills", "Mining", "", 0);
                default -> TalvaNor.LOGGER.warn("Unexpected skills action: {}", message.action());
            }
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, environment) -> {
            dispatcher.register(Commands.literal("sskills").executes(ctx -> {
                sync(ctx.getSource().getPlayerOrException(), "skills", "Mining", "", 0);
                return 1;
            }));
            dispatcher.register(Commands.literal("adminsskills")
                    .requires(src -> src.getPlayer() != null && TalvaNor.isAdmin(src.getPlayer()))
                    .executes(ctx -> {
                        sync(ctx.getSource().getPlayerOrException(), "adminskills", "Mining", "", 0);
                        return 1;
                    }));
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer p = handler.player;
            // Clients that cannot receive the snapshot packet are disconnected before `onJoin`
            // runs, so no profile work is done for them.
            if (!ServerPlayNetworking.canSend(p, SkillsPackets.Snapshot.TYPE)) {
                handler.disconnect(Component.literal("Survival Economy & Skills Progression requires the matching Minecraft 26.3 Fabric client mod.\n" + "Download it from:\nhttps://www.curseforge.com/minecraft/mc-mods/survival-economy-skills-progression"));
                return;
            }
            SkillsData.get(server).onJoin(p);
            sync(p, "none", "Mining", "", 0);
        });
        // The maps are static and would otherwise carry stale player entries into the next server
        // started in the same JVM.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SkillsData.get(server).flush(server);
            ARMED_RESET.clear();
            SkillLevelManager.clearPending();
            OPEN_BOARDS.clear();
            PLAYER_SKILLS_REQUESTS.clear();
            PENDING_BERRY_USES.clear();
            SkillsAbilities.clearTemporaryState();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            SkillsData.get(server).tick(server);
            // Runs after `SkillsData.tick` and checks the berry clicks recorded during the
            // previous tick.
            finishBerryHarvests(server);
            if (SkillsData.get(server).seasonTicks % 200L == 0L) SkillsAbilities.prune(server);
            // Progress popups are drained every 4 ticks. A popup is still drained, and so dropped,
            // for a player whose client cannot receive it.
            if (SkillsData.get(server).seasonTicks % 4L == 0L) {
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    for (SkillsData.HudUpdate event : SkillsData.get(server).drainProgressHud(p.getUUID())) {
                        if (ServerPlayNetworking.canSend(p, SkillsPackets.ProgressGain.TYPE)) {
                            ServerPlayNetworking.send(p, new SkillsPackets.ProgressGain(
                                    event.skillId(), event.skillName(), event.earned(), event.prestige(),
                                    event.level(), event.xp(), event.required()));
                        }
                    }
                }
            }
            // Everything below runs only when `seasonTicks` is a multiple of 40.
            if (SkillsData.get(server).seasonTicks % 40L != 0L) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (SkillsData.get(server).consumePendingBalanceSync(p.getUUID())
                        && ServerPlayNetworking.canSend(p, ShopPackets.BalanceUpdate.TYPE)) {
                    ServerPlayNetworking.send(p, new ShopPackets.BalanceUpdate(EconomyData.get(server).account(p).balance));
                }
                BoardRequest open = OPEN_BOARDS.get(p.getUUID());
                // An open board is refreshed only when `seasonTicks` is also a multiple of 100, so
                // in practice at multiples of 200. For example, 200 passes both checks, 100 stops
                // at the check for 40, and 120 fails the check for 100.
                if (open != null && SkillsData.get(server).seasonTicks % 100L == 0L) {
                    sync(p, "board_refresh", open.board, open.query, open.page);
                } else if (open == null) {
                    sync(p, "none", "Mining", "", 0);
                }
            }
        });
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) return;
            // A negative index means the block earns no skill; otherwise exactly one activity is
            // recorded.
            int skill = classifyBlock(serverPlayer, serverLevel, pos, state, blockEntity);
            if (skill >= 0) SkillsData.get(serverLevel.getServer()).activity(serverPlayer, skill, 1);
        });
        LootTableEvents.MODIFY_DROPS.register((holder, context, drops) -> {
            // Returns early while this flag is set, so loot generated during that time records no
            // activity.
            if (PrestigeTwelvePassives.fortuneRerolling()) return;
            if (holder.is(BuiltInLootTables.FISHING_TREASURE) || holder.is(BuiltInLootTables.FISHING_JUNK)) {
                Entity catcher = context.getOptional(LootContextParams.THIS_ENTITY);
                if (catcher instanceof net.minecraft.world.entity.projectile.FishingHook hook) {
                    net.minecraft.world.entity.player.Player owner = hook.getPlayerOwner();
                    // Treasure and junk rolls count as a catch only if at least one drop is
                    // non-empty. The boolean tells treasure apart from junk.
                    if (owner instanceof ServerPlayer angler && drops.stream().anyMatch(drop -> !drop.isEmpty())) {
                        SkillsData.get(angler.level().getServer()).fishingNonFishCatch(angler,
                                holder.is(BuiltInLootTables.FISHING_TREASURE));
                    }
                }
                return;
            }
            if (holder.is(BuiltInLootTables.FISHING)) {
                Entity catcher = context.getOptional(LootContextParams.THIS_ENTITY);
                if (catcher instanceof net.minecraft.world.entity.projectile.FishingHook hook) {
                    net.minecraft.world.entity.player.Player owner = hook.getPlayerOwner();
                    if (owner instanceof ServerPlayer angler && !angler.isCreative() && !angler.isSpectator()) {
                        int fish = 0;
                        boolean receivedCatch = false;
                        // Any non-empty drop counts as a catch, but only items tagged as fish add
                        // their stack count. A catch with no fish therefore reports 0.
                        for (ItemStack drop : drops) {
                            if (drop.isEmpty()) continue;
                            receivedCatch = true;
                            if (drop.is(ItemTags.FISHES)) fish += drop.getCount();
                        }
                        if (receivedCatch) {
                            SkillsData.get(angler.level().getServer()).fishingCatch(angler, fish);
                        }
                    }
                }
                return;
            }
            BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
            Entity actor = context.getOptional(LootContextParams.THIS_ENTITY);
            // Block loot counts only when a player in survival or adventure mode caused it.
            if (state == null || !(actor instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) return;
            // Seed grass and dead bushes are excluded in `classifyBlock` and credited here
            // instead, and only when the rolled drops actually contain wheat seeds or sticks.
            if (isSeedGrass(state) && drops.stream().anyMatch(drop -> !drop.isEmpty() && drop.is(Items.WHEAT_SEEDS))) {
                SkillsData.get(player.level().getServer()).activity(player, 2, 1);
            } else if (state.is(Blocks.DEAD_BUSH) && drops.stream().anyMatch(drop -> !drop.isEmpty() && drop.is(Items.STICK))) {
                SkillsData.get(player.level().getServer()).activity(player, 1, 1);
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)
                    || player.isCreative() || player.isSpectator()) return InteractionResult.PASS;
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            // A sweet berry bush can be picked from age 2 upward. After picking, the check in
            // `finishBerryHarvests` expects age 1.
            boolean sweet = state.is(Blocks.SWEET_BERRY_BUSH)
                    && state.hasProperty(BlockStateProperties.AGE_3)
                    && state.getValue(BlockStateProperties.AGE_3) >= 2;
            boolean glow = isCaveVine(state)
                    && state.hasProperty(BlockStateProperties.BERRIES)
                    && state.getValue(BlockStateProperties.BERRIES);
            if (sweet || glow) {
                // Remember items already lying around so only the harvested berries are counted next tick
                Set<UUID> existingItems = new HashSet<>();
                // The box is the clicked block grown by 1.5 on every side, making a 4×4×4 region.
                // The same box is searched again in `finishBerryHarvests`.
                for (ItemEntity item : serverLevel.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5))) {
                    existingItems.add(item.getUUID());
                }
                // Entries are keyed by position, so repeat clicks on one block within a tick
                // overwrite each other and count once.
                PENDING_BERRY_USES.computeIfAbsent(serverPlayer.getUUID(), ignored -> new HashMap<>())
                        .put(pos.immutable(), new BerryUse(serverLevel, pos.immutable(), sweet, existingItems));
            }
            // Always returns `PASS`, so the normal interaction, including the berry drop, still
            // runs.
            return InteractionResult.PASS;
        });
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((level, killer, victim, source) -> {
            ServerPlayer player = resolvePlayer(source.getEntity());
            // The damage source's entity comes first, so the shooter of a projectile is credited.
            // The direct killer is only the fallback.
            if (player == null) player = resolvePlayer(killer);
            if (player == null || victim instanceof ServerPlayer) return;
            int skill = classifyMob(victim);
            if (skill < 0) return;
            SkillsData.get(player.level().getServer()).activity(player, skill, 1);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            // Only victims classified as monsters (index 6) are handled here.
            if (victim instanceof ServerPlayer || classifyMob(victim) != 6) return;
            ServerPlayer caster = SkillsAbilities.launchKiller(victim, source);
            if (caster == null) caster = SkillsAbilities.lightningKiller(victim, source);
            // Kills whose source entity is a player are skipped, because the kill event above
            // already credits them.
            if (caster != null && !(source.getEntity() instanceof ServerPlayer)) {
                SkillsData.get(caster.level().getServer()).activity(caster, 6, 1);
            }
        });
        PrestigeTwelvePassives.init();
        PrestigeSixPassives.init();
        // Registered after the counting listener above.
        LootTableEvents.MODIFY_DROPS.register(SkillsAbilities::addFishingFrenzyLoot);
    }

    /**
     * Returns the entity as a server player, or null for anything else, including null.
     */
    private static ServerPlayer resolvePlayer(Entity entity) {
        return entity instanceof ServerPlayer sp ? sp : null;
    }

    private static boolean isSeedGrass(BlockState state) {
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN);
    }

    private static boolean isCaveVine(BlockState state) {
        return state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT);
    }

    // Checks last tick's berry interactions; a bush or vine that lost its berries counts as a harvest
    private static void finishBerryHarvests(MinecraftServer server) {
        if (PENDING_BERRY_USES.isEmpty()) return;
        // The map is copied and cleared first, so clicks recorded while this runs go to the next
        // tick's batch.
        Map<UUID, Map<BlockPos, BerryUse>> pending = new HashMap<>(PENDING_BERRY_USES);
        PENDING_BERRY_USES.clear();
        Set<UUID> bonusBerryEntities = new HashSet<>();
        for (Map.Entry<UUID, Map<BlockPos, BerryUse>> entry : pending.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Players who went offline since clicking are skipped, and their pending uses are
            // dropped.
            if (player == null) continue;
            for (BerryUse candidate : entry.getValue().values()) {
                BlockState after = candidate.level().getBlockState(candidate.pos());
                // Counts as a harvest when a sweet berry bush is now at age 1 or a cave vine no
                // longer has berries. A block that was broken or replaced fails both checks.
                boolean harvested = candidate.sweet()
                        ? after.is(Blocks.SWEET_BERRY_BUSH)
                        && after.hasProperty(BlockStateProperties.AGE_3)
                        && after.getValue(BlockStateProperties.AGE_3) == 1
                        : isCaveVine(after) && after.hasProperty(BlockStateProperties.BERRIES)
                        && !after.getValue(BlockStateProperties.BERRIES);
                if (harvested) {
                    SkillsData.get(server).activity(player, 2, 1);
                    PrestigeTwelvePassives.miracleBerryHarvest(player, candidate.pos(), after, candidate.sweet());
                    if (PrestigeSixPassives.unlocked(player, 2)) {
                        // Duplicate each newly dropped berry stack once
                        for (ItemEntity item : candidate.level().getEntitiesOfClass(ItemEntity.class,
                                new AABB(candidate.pos()).inflate(1.5))) {
                            // Skips item entities that were already near the block before the
                            // click, or that have been removed.
                            if (!item.isAlive() || candidate.nearbyItemsBefore().contains(item.getUUID())) continue;
                            boolean correct = candidate.sweet()
                                    ? item.getItem().is(Items.SWEET_BERRIES)
                                    : item.getItem().is(Items.GLOW_BERRIES);
                            // The set is shared across all players and positions for this tick, so
                            // an item near two harvested blocks is duplicated only once.
                            if (!correct || !bonusBerryEntities.add(item.getUUID())) continue;
                            Block.popResource(candidate.level(), candidate.pos(), item.getItem().copy());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the skill index for a broken block, or -1. Leaves give 1, mature crops and ripe
     * berry blocks give 2, and otherwise the pickaxe, axe and shovel tags give 0, 1 and 3, checked
     * in that order.
     */
    static int classifyBlock(ServerPlayer player, ServerLevel level, BlockPos pos,
                             BlockState state, BlockEntity blockEntity) {
        int skill;
        // Leaves return before the tool and drop checks, so they count even when broken by hand.
        if (state.is(BlockTags.LEAVES)) return 1;
        else if (isSeedGrass(state) || state.is(Blocks.DEAD_BUSH)) return -1;
        else if (state.is(Blocks.SUGAR_CANE) || state.is(Blocks.CACTUS)
                || state.is(Blocks.CACTUS_FLOWER) || state.is(Blocks.PUMPKIN)) return -1;
        else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) skill = 2;
        else if (state.is(Blocks.MELON)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                && state.hasProperty(BlockStateProperties.AGE_3)
                && state.getValue(BlockStateProperties.AGE_3) >= 2
                || isCaveVine(state)
                && state.hasProperty(BlockStateProperties.BERRIES)
                && state.getValue(BlockStateProperties.BERRIES)) skill = 2;
        else if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) skill = 0;
        else if (state.is(BlockTags.MINEABLE_WITH_AXE)) skill = 1;
        else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) skill = 3;
        else return -1;
        // Blocks past this point count only with the correct tool and a non-empty drop list for
        // the held item. For example, stone broken by hand fails the tool check and returns -1.
        if (!player.hasCorrectToolForDrops(state)) return -1;
        List<ItemStack> drops = Block.getDrops(state, level, pos, blockEntity, player, player.getMainHandItem());
        return drops.isEmpty() ? -1 : skill;
    }

    /**
     * Passive categories (creatures, ambient, water and axolotls) map to 5 and monsters map to 6.
     * Every other category maps to -1 except for two golems.
     */
    static int classifyMob(LivingEntity mob) {
        MobCategory category = mob.getType().getCategory();
        if (category == MobCategory.CREATURE || category == MobCategory.AMBIENT
                || category == MobCategory.WATER_CREATURE || category == MobCategory.UNDERGROUND_WATER_CREATURE
                || category == MobCategory.WATER_AMBIENT || category == MobCategory.AXOLOTLS) return 5;
        if (category == MobCategory.MONSTER) return 6;
        // Iron and snow golems fall outside the monster category, so they are matched by registry
        // id to count as 6.
        String mobId = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        return "minecraft:iron_golem".equals(mobId) || "minecraft:snow_golem".equals(mobId) ? 6 : -1;
    }

    /**
     * Maps the main-hand item to a skill, taking into account the player's hunter/slayer mode
     * flag.
     */
    static int skillForHeldItem(ServerPlayer player) {
        return SkillEquipment.equippedSkill(player.getMainHandItem(),
                SkillsData.get(player.level().getServer()).player(player).hunterAbilityMode);
    }

    /**
     * Matches exactly (case-sensitive) against the skill names or the three economy board keys.
     */
    private static boolean isBoard(String key) {
        for (String skill : SkillsData.SKILLS) {
            if (skill.equals(key)) return true;
        }
        return key.equals("Balance") || key.equals("Items Purchased") || key.equals("Items Sold");
    }

    public static void sync(ServerPlayer player, String screen, String board, String query, int page) {
        // Returns without doing anything for clients that cannot receive snapshots. In that case
        // the open-board map is also left as it was.
        if (!ServerPlayNetworking.canSend(player, SkillsPackets.Snapshot.TYPE)) return;
        // Opening a leaderboard remembers it for the periodic refresh. Only the skills and
        // admin-skills screens forget it, and other screens leave the entry unchanged.
        if ("leaderboard".equals(screen)) {
            OPEN_BOARDS.put(player.getUUID(), new BoardRequest(board, query, page));
        } else if ("skills".equals(screen) || "adminskills".equals(screen)) {
            OPEN_BOARDS.remove(player.getUUID());
        }
        SkillsData data = SkillsData.get(player.level().getServer());
        SkillsData.View view = data.view(player, TalvaNor.isAdmin(player), screen, board, query, page);
        // A refresh reuses the leaderboard view, then relabels the screen so the client can tell a
        // refresh from a fresh open.
        if ("board_refresh".equals(screen)) {
            view = data.view(player, TalvaNor.isAdmin(player), "leaderboard", board, query, page);
            view.screen = "board_refresh";
        }
        String json = EconomyData.JSON.toJson(view);
        // JSON over 110,000 characters is not sent; the player gets a chat message instead.
        if (json.length() > 110_000) {
            ShopTransactions.say(player, "Skills response is too large; contact server admin.");
            return;
        }
        ServerPlayNetworking.send(player, new SkillsPackets.Snapshot(json));
    }

    private static void saveSetting(ServerPlayer p, String encoded) {
        if (!TalvaNor.isAdmin(p)) return;
        try {
            // Expects a JSON object with string fields "key" and "value", and optionally an
            // integer "skill" index.
            JsonObject request = JsonParser.parseString(encoded).getAsJsonObject();
            String key = request.get("key").getAsString();
            String value = request.get("value").getAsString();
            int index = request.has("skill") ? request.get("skill").getAsInt() : -1;
            SkillsData data = SkillsData.get(p.level().getServer());
            SkillsData.Settings s = data.settings;
            // Deep copy so an invalid change can be rolled back
            SkillsData.Settings previous = EconomyData.JSON.fromJson(EconomyData.JSON.toJson(s), SkillsData.Settings.class);
            // Skill indices at or above `SKILL_COUNT` are rejected for every key except
            // "abilityName", which is bounded by the abilities array below.
            if (index >= SkillsData.SKILL_COUNT && !"abilityName".equals(key)) return;
            switch (key) {
                case "firstLevelXp" -> s.firstLevelXp = Long.parseLong(value);
                case "xpIncreasePerLevel" -> s.xpIncreasePerLevel = Long.parseLong(value);
                case "progressiveXpRate" -> s.progressiveXpRate = Long.parseLong(value);
                case "treeRegrowthChance" -> s.treeRegrowthChance = Integer.parseInt(value);
                case "miracleHarvestChance" -> s.miracleHarvestChance = Integer.parseInt(value);
                case "autoCatchChance" -> s.autoCatchChance = Integer.parseInt(value);
                case "beastMasterChance" -> s.beastMasterChance = Integer.parseInt(value);
                case "mobGrinderChance" -> s.mobGrinderChance = Integer.parseInt(value);
                case "seasonLengthTicks" -> s.seasonLengthTicks = parseSeasonTicks(value);
                case "seasonalResets" -> s.seasonalResets = Boolean.parseBoolean(value);
                case "resetLeaderboardStatistics" -> s.resetLeaderboardStatistics = Boolean.parseBoolean(value);
                case "activitySkillXp" -> {
                    // Each per-skill key needs an index; without one the request is dropped
                    // silently with no reply.
                    if (index < 0) return;
                    s.activitySkillXp[index] = Long.parseLong(value);
                }
                case "activityVanillaXp" -> {
                    if (index < 0) return;
                    s.activityVanillaXp[index] = Integer.parseInt(value);
                }
                case "activityMoneyCents" -> {
                    if (index < 0) return;
                    s.activityMoneyCents[index] = Long.parseLong(value);
                }
                case "dailyMoneyLimitCents" -> {
                    if (index < 0) return;
                    s.dailyMoneyLimitCents[index] = Long.parseLong(value);
                }
                case "skillName" -> {
                    if (index < 0) return;
                    s.skillNames[index] = value;
                }
                case "abilityName" -> {
                    if (index < 0 || index >= SkillsData.ABILITIES.length) return;
                    s.abilityNames[index] = value;
                }
                // An unknown key returns without saving, replying or re-syncing.
                default -> {
                    return;
                }
            }
            // Parse errors throw before anything is assigned, so only a value that parsed but
            // fails `valid()` needs the rollback to the copy.
            if (!s.valid()) {
                data.settings = previous;
                throw new IllegalArgumentException("Value outside permitted range.");
            }
            boolean seasonDurationChanged = "seasonLengthTicks".equals(key)
                    && s.seasonLengthTicks != previous.seasonLengthTicks;
            // A new season length restarts the season tick counter from 0. An unchanged value
            // leaves it alone.
            if (seasonDurationChanged) data.seasonTicks = 0L;
            data.save();
            ShopTransactions.say(p, seasonDurationChanged
                    ? "Season duration saved. Season countdown restarted (progress unchanged)."
                    : "Skills setting saved: " + key);
            sync(p, "adminskills", "Mining", "", 0);
        } catch (IllegalArgumentException ex) {
            ShopTransactions.say(p, "Skills setting not saved: " + ex.getMessage());
            sync(p, "adminskills", "Mining", "", 0);
        } catch (RuntimeException ex) {
            TalvaNor.LOGGER.error("Failed to save skills administrator setting", ex);
            ShopTransactions.say(p, "Could not save skills setting. Check the server log.");
            sync(p, "adminskills", "Mining", "", 0);
        }
    }

    private static long parseSeasonTicks(String input) {
        String number = input.trim();
        // Accepts plain digits or digits grouped in threes by commas. For example, "12,096,000"
        // passes and "1,2345" fails.
        if (!number.matches("[0-9]+|[0-9]{1,3}(,[0-9]{3})+")) {
            throw new IllegalArgumentException("Season ticks must be a whole number (e.g. 12096000 or 12,096,000).");
        }
        long ticks;
        try {
            // Digit strings too large for a long throw here and are reported as exceeding the
            // maximum.
            ticks = Long.parseLong(number.replace(",", ""));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Season ticks exceeds the maximum value.", ex);
        }
        if (ticks < 20L || ticks > 10_000_000_000L) {
            throw new IllegalArgumentException("Season ticks must be between 20 and 10,000,000,000.");
        }
        return ticks;
    }

    private static void prepareReset(ServerPlayer p) {
        if (!TalvaNor.isAdmin(p)) return;
        // Arming again replaces any earlier deadline with now plus 15 seconds.
        ARMED_RESET.put(p.getUUID(), System.nanoTime() + CONFIRM_NANOS);
        ShopTransactions.say(p, "WARNING: Full economy, skills, prestige, and vanilla XP reset for ALL players. " + "Inventories and builds remain. Confirm within 15 seconds.");
    }

    private static void confirmReset(ServerPlayer p) {
        if (!TalvaNor.isAdmin(p)) return;
        // Removing the entry means each arming allows one confirmation attempt, whether or not it
        // succeeds.
        Long deadline = ARMED_RESET.remove(p.getUUID());
        if (deadline == null || System.nanoTime() > deadline) {
            ShopTransactions.say(p, "Reset confirmation expired. Start again.");
            return;
        }
        SkillsData.get(p.level().getServer()).resetSeason(p.level().getServer());
    }

    /**
     * Holds the board key, search query and page to redraw for a player.
     */
    private record BoardRequest(String board, String query, int page) {
    }

    /**
     * Holds one berry click: the world and block, whether it is a sweet berry bush (otherwise a
     * cave vine), and the item entities that were already nearby.
     */
    private record BerryUse(ServerLevel level, BlockPos pos, boolean sweet, Set<UUID> nearbyItemsBefore) {
    }
}
