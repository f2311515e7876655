/*
 * Adds the top-prestige passive chances to block drops, block breaks, server ticks and mob deaths,
 * and init registers all of these listeners. The loot-drop listener re-rolls ore and shovel loot
 * with a Fortune III copy of the tool. It sets the rerolling flag around that inner roll, so the
 * nested loot event passes through untouched. The break listener restores mature crops or queues a
 * Regrowth, and the end-of-tick listener drains that queue after felling has finished, then scans
 * fishing hooks. Each passive needs unlocked for its skill index and a roll against a chance from
 * the shared settings, and server stop clears the static state.
 */
package com.talvanor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** Prestige 12 passives: the fourth ability of each skill. */
public final class PrestigeTwelvePassives {
    private PrestigeTwelvePassives() {}

    /**
     * Upper bound on the downward steps foot takes through air; a trunk broken above a taller air
     * gap settles 32 blocks below the break rather than at the ground.
     */
    private static final int MAX_FOOT_SEARCH = 32;
    // Bobbers already checked for Auto Catch, so each cast rolls once.
    private static final Set<UUID> CHECKED_HOOKS = new HashSet<>();
    // Trees regrow at the end of the tick, after Timber or Forest Clearing has finished felling.
    private record Regrowth(ServerLevel level, BlockPos foot, Block sapling) {}
    /**
     * The block-break listener fills this list and each end of server tick empties it; entries
     * keep their level, so each sapling lands in the dimension its tree stood in.
     */
    private static final List<Regrowth> REGROWTHS = new ArrayList<>();
    /**
     * True only while the inner Block.getDrops call in fortuneRoll runs; the drop listener returns
     * at once when it is set, and other code reads it through fortuneRerolling.
     */
    private static boolean rerolling;

    public static void init() {
        // Legendary Miner and Legendary Excavator roll eligible block loot again with Fortune III.
        LootTableEvents.MODIFY_DROPS.register((holder, context, drops) -> {
            // The nested loot roll from fortuneRoll arrives here again, and returning keeps it
            // from re-rolling its own result without end.
            if (rerolling) return;
            BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
            if (state == null || !(context.getOptional(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)) return;
            // Drops that carry an explosion radius are left as rolled, so only drops without one
            // get the bonus.
            if (context.getOptional(LootContextParams.EXPLOSION_RADIUS) != null) return;
            // Skill 0 takes ores, and skill 3 takes shovel blocks only when the block did not
            // already count as an ore, so one block gets at most one of the two bonuses.
            boolean ore = state.is(PrestigeSixPassives.ORES) && unlocked(player, 0);
            boolean dug = !ore && state.is(BlockTags.MINEABLE_WITH_SHOVEL) && unlocked(player, 3);
            ItemStack tool = context.getOptional(LootContextParams.TOOL);
            // Read as (neither passive applies) or the tool is missing, empty or unable to harvest
            // the block; any of these leaves the drops untouched.
            if (!ore && !dug || tool == null || tool.isEmpty() || !player.hasCorrectToolForDrops(state)) return;
            // The Silk Touch level is looked up through the level's enchantment registry, and any
            // level above zero counts.
            boolean silkTouch = tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(context.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH)) > 0;
            // An ore under Silk Touch does not take this path: fortuneRoll strips Silk Touch, so
            // the ore drops its Fortune loot instead of itself.
            if (dug && silkTouch) {
                // The preserved block stays and gets the Fortune III bonus.
                for (ItemStack drop : drops) if (!drop.isEmpty()) drop.setCount(fortuneBonus(drop.getCount()));
                return;
            }
            // Every other case replaces the drop list with a fresh roll, cleared and refilled in
            // place because the event hands over the list the loot table fills.
            List<ItemStack> rolled = fortuneRoll(context, state, player, tool);
            drops.clear();
            drops.addAll(rolled);
        });

        // Tree Regrowth after the last log of a tree; Miracle Harvest after a mature crop is broken.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) return;
            if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                // The mature state goes back only if the spot is now air and the crop can still
                // stand there, so a spot that was filled or lost its support keeps what it has.
                if (unlocked(serverPlayer, 2) && roll(settings(serverPlayer).miracleHarvestChance)
                        && serverLevel.getBlockState(pos).isAir() && state.canSurvive(serverLevel, pos)) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    serverLevel.setBlock(pos, state, 3);
                }
                // Mature or not, a crop never falls through to the log check.
                return;
            }
            Block sapling = SkillsAbilities.saplingFor(state.getBlock());
            // This fires only for the last log, because a log with any same-block neighbour in the
            // six directions is still part of a standing trunk; a log with no matching sapling, or
            // a player without skill 1 unlocked, also stops here.
            if (!state.is(BlockTags.LOGS) || sapling == null || !unlocked(serverPlayer, 1)
                    || hasConnectedLog(serverLevel, pos, state.getBlock())) return;
            // The regrowth is queued rather than placed now, so the sapling goes in after the
            // felling code has cleared the rest of the tree this tick.
            if (roll(settings(serverPlayer).treeRegrowthChance)) REGROWTHS.add(new Regrowth(serverLevel, foot(serverLevel, pos), sapling));
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Copying and then clearing runs each queued tree once; anything queued during
            // regrowth waits for the next tick.
            List<Regrowth> due = new ArrayList<>(REGROWTHS);
            REGROWTHS.clear();
            for (Regrowth tree : due) regrow(tree.level(), tree.foot(), tree.sapling());
            autoCatch(server);
        });

        // Beast Master and Mob Grinder, for kills credited as SkillsSystem credits them.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            // Player deaths and levels that are not server levels are skipped, and the result of
            // classifyMob picks which passive may apply.
            if (victim instanceof ServerPlayer || !(victim.level() instanceof ServerLevel level)) return;
            int skill = SkillsSystem.classifyMob(victim);
            ServerPlayer killer = source.getEntity() instanceof ServerPlayer player ? player : null;
            // For skill 6, a kill without a player source is credited to whoever launched the mob
            // or called the lightning, tried in that order.
            if (skill == 6 && killer == null) {
                killer = SkillsAbilities.launchKiller(victim, source);
                if (killer == null) killer = SkillsAbilities.lightningKiller(victim, source);
            }
            if (killer == null) return;
            // Because of else-if, a death gives at most one passive; Beast Master spawns a new mob
            // of the victim's type at its position.
            if (skill == 5 && unlocked(killer, 5) && roll(settings(killer).beastMasterChance)) {
                victim.getType().spawn(level, victim.blockPosition(), EntitySpawnReason.TRIGGERED);
            } else if (skill == 6 && unlocked(killer, 6) && roll(settings(killer).mobGrinderChance)) {
                SkillsAbilities.prestigeMobGrinder(killer, victim);
            }
        });
        // Static state would otherwise outlive the server in the same JVM and carry old hook IDs,
        // queued trees or a stuck flag into the next start.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            CHECKED_HOOKS.clear();
            REGROWTHS.clear();
            rerolling = false;
        });
    }

    /**
     * Lets other drop handlers tell the inner Fortune re-roll apart from an ordinary break.
     */
    static boolean fortuneRerolling() {
        return rerolling;
    }

    /**
     * after is the state left once the berries were picked. When sweet is true, the age-3 property
     * is set to its ripe value 3; otherwise BERRIES is set true. The chosen property must exist on
     * after, because BlockState.setValue throws on a missing one.
     */
    static void miracleBerryHarvest(ServerPlayer player, BlockPos pos, BlockState after, boolean sweet) {
        if (!unlocked(player, 2) || !roll(settings(player).miracleHarvestChance)) return;
        player.level().setBlock(pos, sweet ? after.setValue(BlockStateProperties.AGE_3, 3)
                : after.setValue(BlockStateProperties.BERRIES, true), 3);
    }

    /**
     * Puts the crop back at its max age after an automated harvest, using the same skill 2 gate
     * and chance as a hand harvest.
     */
    static void miracleAutomatedHarvest(ServerPlayer player, BlockPos pos, CropBlock crop) {
        if (!unlocked(player, 2) || !roll(settings(player).miracleHarvestChance)) return;
        player.level().setBlock(pos, crop.getStateForAge(crop.getMaxAge()), 3);
    }

    /**
     * Creative and spectator players never count; anyone else needs the skill's prestige to reach
     * the fourth threshold in SkillsData.UNLOCK.
     */
    private static boolean unlocked(ServerPlayer player, int skill) {
        return !player.isCreative() && !player.isSpectator()
                && SkillsData.get(player.level().getServer()).player(player).skills[skill].prestige >= SkillsData.UNLOCK[3];
    }

    private static SkillsData.Settings settings(ServerPlayer player) {
        return SkillsData.get(player.level().getServer()).settings;
    }

    /**
     * nextInt(100) yields 0 to 99, so chance works as a percentage: 25 passes for 25 of the 100
     * values, 0 never passes, and 100 or more always does.
     */
    private static boolean roll(int chance) {
        return ThreadLocalRandom.current().nextInt(100) < chance;
    }

    // The held tool with Silk Touch replaced by Fortune III, rolled while the other drop listeners stand aside.
    private static List<ItemStack> fortuneRoll(LootContext context, BlockState state, ServerPlayer player, ItemStack held) {
        ServerLevel level = context.getLevel();
        // The player's item stays unchanged, because only the copy gets Fortune III, and any
        // Fortune level already on it is overwritten with 3.
        ItemStack tool = held.copy();
        ItemEnchantments.Mutable enchantments =
                new ItemEnchantments.Mutable(tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        enchantments.removeIf(enchantment -> enchantment.is(Enchantments.SILK_TOUCH));
        enchantments.set(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE), 3);
        tool.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        // The loot origin is a Vec3, and containing rounds it down to the block position used for
        // the re-roll.
        BlockPos pos = BlockPos.containing(context.getOptional(LootContextParams.ORIGIN));
        // The flag is cleared in finally, so an exception in getDrops cannot leave the drop
        // listener switched off.
        rerolling = true;
        try {
            return Block.getDrops(state, level, pos, context.getOptional(LootContextParams.BLOCK_ENTITY), player, tool);
        } finally {
            rerolling = false;
        }
    }

    // Fortune III as it applies to ores: the count times 1 to 4.
    private static int fortuneBonus(int count) {
        // nextInt(5) gives 0 to 4 and max lifts 0 to 1, so the factor is 1 two times in five, else
        // 2, 3 or 4; a count of 2 becomes 2, 2, 4, 6 or 8.
        return count * Math.max(1, ThreadLocalRandom.current().nextInt(5));
    }

    /**
     * Only the exact same block counts, so a log of another type touching the trunk does not keep
     * it standing.
     */
    private static boolean hasConnectedLog(ServerLevel level, BlockPos pos, Block log) {
        for (Direction direction : Direction.values()) {
            if (level.getBlockState(pos.relative(direction)).getBlock() == log) return true;
        }
        return false;
    }

    // The tree stood where the chopped trunk meets the ground below it.
    private static BlockPos foot(ServerLevel level, BlockPos pos) {
        BlockPos foot = pos;
        // Walks down while the block below is loaded air; a log broken at y 67, over air at 66 and
        // 65 and dirt at 64, gives a foot at 65.
        for (int i = 0; i < MAX_FOOT_SEARCH && level.isLoaded(foot.below()) && level.getBlockState(foot.below()).isAir(); i++) {
            foot = foot.below();
        }
        return foot;
    }

    // A sapling Timber replanted there grows too.
    private static void regrow(ServerLevel level, BlockPos foot, Block sapling) {
        BlockState planted = sapling.defaultBlockState();
        // Goes ahead only onto air or an existing sapling of the same kind, such as one Timber
        // replanted, and only where the sapling can survive.
        if (!level.getBlockState(foot).isAir() && !level.getBlockState(foot).is(sapling) || !planted.canSurvive(level, foot)) return;
        level.setBlock(foot, planted, 3);
        if (sapling instanceof SaplingBlock grower) {
            // Passing a stage 1 state makes advanceTree grow the tree at once instead of only
            // raising the sapling's stage.
            grower.advanceTree(level, foot, planted.setValue(SaplingBlock.STAGE, 1), level.getRandom());
        }
    }

    private static void autoCatch(MinecraftServer server) {
        // Holds the UUID of every hook alive this tick; pruning CHECKED_HOOKS to this set drops
        // bobbers that were reeled in or removed.
        Set<UUID> casts = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            FishingHook hook = player.fishing;
            if (hook == null || !hook.isAlive()) continue;
            casts.add(hook.getUUID());
            // A hook is rolled once, on the first tick it sits in water; a bobber still in flight
            // goes into casts but is not marked, so it is checked again next tick.
            if (CHECKED_HOOKS.contains(hook.getUUID())
                    || !player.level().getFluidState(hook.blockPosition()).is(FluidTags.WATER)) continue;
            CHECKED_HOOKS.add(hook.getUUID());
            if (unlocked(player, 4) && roll(settings(player).autoCatchChance)) SkillsAbilities.prestigeAutoCatch(player, hook);
        }
        CHECKED_HOOKS.retainAll(casts);
    }
}
