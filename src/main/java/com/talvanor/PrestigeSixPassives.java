/*
 * Doubles item drops from selected sources for players who have reached prestige 6 in the matching
 * skill, and clears leaves around logs those players cut. A loot-table drop hook works out the
 * responsible player from the loot context and appends copies of qualifying stacks. Fishing, some
 * mob kills, leaves, ores, mature crops and shovel-mined blocks each map to a skill index. Log
 * breaks are queued per player in the shared LEAF_CUTS map. An end-of-tick handler drains that
 * map, gathers nearby non-persistent leaves, and removes the ones with no support, popping their
 * drops. Nothing happens until init registers these handlers.
 */
package com.talvanor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Prestige 6 passives: duplicates selected reward sources. */
public final class PrestigeSixPassives {
    private PrestigeSixPassives() {}

    static final TagKey<Block> ORES =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", "ores"));
    /**
     * Counts distinct cuts per player between ticks; once 256 are queued, further cuts in that
     * tick are dropped rather than deferred.
     */
    private static final int MAX_CUTS_PER_PLAYER_TICK = 256;
    /**
     * One cut yields at most 377 positions, the points with |x|+|y|+|z| <= 6, so this cap per
     * level is reached only after about 22 non-overlapping cuts.
     */
    private static final int MAX_LEAF_CANDIDATES = 8192;
    /**
     * Shared by all levels for one player within one tick, and counts only leaves actually
     * removed.
     */
    private static final int MAX_DECAY_PER_PLAYER_TICK = 2048;
    private record TreeCut(ServerLevel level, BlockPos pos) {}
    /**
     * Keyed by player UUID. The set keeps insertion order and drops repeats, since TreeCut records
     * compare by level and position.
     */
    private static final Map<UUID, Set<TreeCut>> LEAF_CUTS = new HashMap<>();

    public static void init() {
        LootTableEvents.MODIFY_DROPS.register((holder, context, drops) -> {
            // While PrestigeTwelvePassives reports a fortune reroll in progress, no copies are
            // added.
            if (PrestigeTwelvePassives.fortuneRerolling()) return;
            if (holder.is(BuiltInLootTables.FISHING)) {
                Entity bobber = context.getOptional(LootContextParams.THIS_ENTITY);
                if (bobber instanceof FishingHook hook
                        && hook.getPlayerOwner() instanceof ServerPlayer player
                        && unlocked(player, 4)) duplicate(drops, false);
                // Returns even when the angler lacks the unlock, so fishing loot never reaches the
                // block or mob rules below.
                return;
            }
            BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
            // No block state means entity loot; players are excluded as targets.
            if (state == null) {
                Entity dying = context.getOptional(LootContextParams.THIS_ENTITY);
                if (!(dying instanceof LivingEntity target) || dying instanceof ServerPlayer) return;
                int skill = SkillsSystem.classifyMob(target);
                if (skill != 5 && skill != 6) return;
                // Only the mob's own loot table is doubled, so other tables rolled with this
                // entity in context are left alone.
                if (dying.getLootTable().isEmpty()
                        || !holder.is(dying.getLootTable().get())) return;
                ServerPlayer killer = null;
                DamageSource source = context.getOptional(LootContextParams.DAMAGE_SOURCE);
                // For skill 6, fall and lightning deaths are first credited through the
                // SkillsAbilities helpers. The last damaging player and then the attacking entity
                // are used only if that gives no one.
                if (skill == 6 && source != null) {
                    if (source.is(DamageTypes.FALL)) killer = SkillsAbilities.launchCreditOwner(target);
                    else if (source.is(DamageTypes.LIGHTNING_BOLT))
                        killer = SkillsAbilities.lightningKiller(target, source);
                }
                if (killer == null) {
                    Entity last = context.getOptional(LootContextParams.LAST_DAMAGE_PLAYER);
                    if (last instanceof ServerPlayer player) killer = player;
                }
                if (killer == null) {
                    Entity attacker = context.getOptional(LootContextParams.ATTACKING_ENTITY);
                    if (attacker instanceof ServerPlayer player) killer = player;
                }
                // The killer needs prestige in the same skill the mob was classified under.
                if (killer != null && unlocked(killer, skill)) duplicate(drops, false);
                return;
            }
            // The breaker is taken from THIS_ENTITY, falling back to INTERACTING_ENTITY.
            Entity breaker = context.getOptional(LootContextParams.THIS_ENTITY);
            if (!(breaker instanceof ServerPlayer)) {
                breaker = context.getOptional(LootContextParams.INTERACTING_ENTITY);
            }
            if (!(breaker instanceof ServerPlayer player)) return;
            if (player.isCreative() || player.isSpectator()) return;
            // Drops from explosions get no bonus.
            if (context.getOptional(LootContextParams.EXPLOSION_RADIUS) != null) return;

            // The chain stops at the first match, so a block tagged both leaves and ore only gets
            // the leaf rule. Ore and shovel copies also require the correct tool.
            if (state.is(BlockTags.LEAVES) && unlocked(player, 1)) duplicate(drops, false);
            else if (state.is(ORES) && unlocked(player, 0) && player.hasCorrectToolForDrops(state))
                duplicate(drops, false);
            else if (matureCrop(state) && unlocked(player, 2)) duplicate(drops, true);
            else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL) && unlocked(player, 3)
                    && player.hasCorrectToolForDrops(state)) duplicateExcavationResources(drops);
        });

        // Log cuts are queued here and processed in a bounded batch at the end of the server tick.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) return;
            if (state.is(BlockTags.LOGS) && serverPlayer.hasCorrectToolForDrops(state)
                    && unlocked(serverPlayer, 1)) {
                // Positions are made immutable because the event may pass a mutable BlockPos that
                // must not change while queued.
                Set<TreeCut> pending = LEAF_CUTS.computeIfAbsent(serverPlayer.getUUID(), ignored -> new LinkedHashSet<>());
                if (pending.size() < MAX_CUTS_PER_PLAYER_TICK) pending.add(new TreeCut(serverLevel, pos.immutable()));
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(PrestigeSixPassives::decayLeaves);
        // Clearing on shutdown means no queued TreeCut keeps a ServerLevel from a stopped server.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> LEAF_CUTS.clear());
    }

    /**
     * Creative and spectator players never count as unlocked. The skill argument must be a valid
     * index into the skills array.
     */
    static boolean unlocked(ServerPlayer player, int skill) {
        return !player.isCreative() && !player.isSpectator()
                && SkillsData.get(player.level().getServer()).player(player).skills[skill].prestige >= 6;
    }

    /**
     * Copies are collected in a separate list and appended afterwards, because adding to drops
     * while iterating it would break the loop. Example: [3 wheat, 2 wheat seeds] with excludeSeed
     * gives [3 wheat, 2 wheat seeds, 3 wheat].
     */
    private static void duplicate(List<ItemStack> drops, boolean excludeSeed) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : drops) {
            if (stack.isEmpty() || excludeSeed && cropSeed(stack)) continue;
            copies.add(stack.copy());
        }
        drops.addAll(copies);
    }

    /**
     * Only stacks that are not block items are copied. For example, gravel that drops flint yields
     * a second flint, while gravel dropping itself yields nothing extra.
     */
    private static void duplicateExcavationResources(List<ItemStack> drops) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : drops) {
            if (!stack.isEmpty() && !(stack.getItem() instanceof BlockItem)) {
                copies.add(stack.copy());
            }
        }
        drops.addAll(copies);
    }

    private static boolean cropSeed(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS)
                || stack.is(Items.MELON_SEEDS) || stack.is(Items.PUMPKIN_SEEDS)
                || stack.is(Items.TORCHFLOWER_SEEDS) || stack.is(Items.PITCHER_POD);
    }

    /**
     * A melon block always counts as mature, and pumpkins are not listed. The hasProperty guards
     * make an unexpected state read as immature instead of throwing.
     */
    private static boolean matureCrop(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) return crop.isMaxAge(state);
        if (state.is(Blocks.MELON)) return true;
        if (state.is(Blocks.NETHER_WART)) {
            return state.hasProperty(BlockStateProperties.AGE_3)
                    && state.getValue(BlockStateProperties.AGE_3) == 3;
        }
        if (state.is(Blocks.COCOA)) {
            return state.hasProperty(BlockStateProperties.AGE_2)
                    && state.getValue(BlockStateProperties.AGE_2) == 2;
        }
        if (state.is(Blocks.SWEET_BERRY_BUSH)) {
            return state.hasProperty(BlockStateProperties.AGE_3)
                    && state.getValue(BlockStateProperties.AGE_3) >= 2;
        }
        return (state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT))
                && state.hasProperty(BlockStateProperties.BERRIES)
                && state.getValue(BlockStateProperties.BERRIES);
    }

    // Leaves within a Manhattan distance of 6 from each cut log are removed, unless a short
    // leaf path from them still reaches a block that prevents leaf decay.
    private static void decayLeaves(MinecraftServer server) {
        if (LEAF_CUTS.isEmpty()) return;
        // The queue is snapshotted and cleared first, so cuts queued during processing go to the
        // next tick and LEAF_CUTS is never changed mid-iteration.
        Map<UUID, Set<TreeCut>> batch = new HashMap<>(LEAF_CUTS);
        LEAF_CUTS.clear();
        for (Map.Entry<UUID, Set<TreeCut>> entry : batch.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Cuts from a player who went offline or lost the unlock are discarded, not retried.
            if (player == null || !unlocked(player, 1)) continue;
            Map<ServerLevel, Set<BlockPos>> candidates = new HashMap<>();
            for (TreeCut cut : entry.getValue()) {
                ServerLevel level = cut.level();
                Set<BlockPos> positions = candidates.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
                for (int x = -6; x <= 6 && positions.size() < MAX_LEAF_CANDIDATES; x++) {
                    for (int y = -6; y <= 6 && positions.size() < MAX_LEAF_CANDIDATES; y++) {
                        for (int z = -6; z <= 6 && positions.size() < MAX_LEAF_CANDIDATES; z++) {
                            // The loops cover a 13x13x13 cube of 2197 offsets, and this filter
                            // keeps the 377 inside Manhattan radius 6.
                            if (Math.abs(x) + Math.abs(y) + Math.abs(z) > 6) continue;
                            BlockPos candidate = cut.pos().offset(x, y, z);
                            // Overlapping cuts in one level share the same position set, so a leaf
                            // is listed once.
                            if (level.isLoaded(candidate) && removableLeaf(level.getBlockState(candidate))) {
                                positions.add(candidate);
                            }
                        }
                    }
                }
            }
            int budget = MAX_DECAY_PER_PLAYER_TICK;
            for (Map.Entry<ServerLevel, Set<BlockPos>> area : candidates.entrySet()) {
                ServerLevel level = area.getKey();
                for (BlockPos candidate : area.getValue()) {
                    // The break leaves only the inner loop; each later level then breaks at once
                    // because the budget stays at zero.
                    if (budget <= 0) break;
                    if (!level.isLoaded(candidate)) continue;
                    BlockState state = level.getBlockState(candidate);
                    // State is re-read here because candidates were found before any removal. Each
                    // removal can also cut the leaf path that hasLivingTreeSupport would use for
                    // later candidates, so the order matters.
                    if (!removableLeaf(state) || hasLivingTreeSupport(level, candidate)) continue;
                    // Drops are computed before setBlock, while the leaf state still exists, with
                    // the player as the breaking entity and an empty tool.
                    List<ItemStack> drops = Block.getDrops(state, level, candidate,
                            level.getBlockEntity(candidate), player, ItemStack.EMPTY);
                    // Leaves are replaced by their fluid's block, so waterlogged leaves become
                    // water. Flag 3 updates neighbours and clients. A failed set pops nothing and
                    // spends no budget.
                    if (!level.setBlock(candidate, state.getFluidState().createLegacyBlock(), 3)) continue;
                    for (ItemStack drop : drops) Block.popResource(level, candidate, drop);
                    budget--;
                }
            }
        }
    }

    /**
     * Leaves without a PERSISTENT property count as removable.
     */
    private static boolean removableLeaf(BlockState state) {
        return state.is(BlockTags.LEAVES) && (!state.hasProperty(BlockStateProperties.PERSISTENT)
                || !state.getValue(BlockStateProperties.PERSISTENT));
    }

    /**
     * Runs a breadth-first search through leaves. Nodes up to depth 5 are expanded and their
     * neighbours checked, so a decay-preventing block up to 6 steps away through leaves keeps the
     * start leaf.
     */
    private static boolean hasLivingTreeSupport(ServerLevel level, BlockPos start) {
        record SearchNode(BlockPos pos, int depth) {}
        ArrayDeque<SearchNode> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(new SearchNode(start, 0));
        visited.add(start);
        while (!queue.isEmpty()) {
            SearchNode node = queue.removeFirst();
            // A search that grows too large is treated as supported, so the leaves are kept.
            if (visited.size() > 1024) return true;
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = node.pos().relative(direction);
                // An unloaded neighbour counts as support, so leaves at the edge of loaded terrain
                // are kept.
                if (!level.isLoaded(neighbor)) return true;
                BlockState neighborState = level.getBlockState(neighbor);
                if (neighborState.is(BlockTags.PREVENTS_NEARBY_LEAF_DECAY)) return true;
                if (node.depth() < 5 && neighborState.is(BlockTags.LEAVES) && visited.add(neighbor)) {
                    queue.addLast(new SearchNode(neighbor, node.depth() + 1));
                }
            }
        }
        // Reached only when every leaf within the depth limit was checked without finding support
        // or the search limits.
        return false;
    }
}
