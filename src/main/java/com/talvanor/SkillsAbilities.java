/*
 * Implements the prestige active abilities for seven skills, plus helpers that other game hooks
 * call. activate checks game mode, the skill bound to the held item, the prestige level and a
 * per-slot cooldown. It then dispatches on skill id and slot to one ability routine, and each
 * routine returns how many blocks or entities it affected. Only a positive count starts the
 * cooldown, saves SkillsData and sends messages. Launches and lightning strikes record the casting
 * player per victim UUID with an expiry in season ticks, so death handling can credit kills
 * through launchKiller and lightningKiller. Fishing Frenzy briefly flags a hook so that
 * addFishingFrenzyLoot adds extra fishing rolls.
 */
package com.talvanor;

import com.talvanor.mixin.FishingHookAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SkillsAbilities {
    /**
     * Measured in season ticks: 20 per second times 60 seconds times 2, which is 2400 ticks, or
     * two minutes. It is added to the current seasonTicks when an active ability succeeds.
     */
    public static final long ACTIVE_COOLDOWN_TICKS = 20L * 60L * 2L;

    // Remembers which player launched or struck a mob so its death can be credited to them.
    private static final Map<UUID, LaunchedMob> LAUNCH_CREDIT = new HashMap<>();
    /**
     * Same shape as LAUNCH_CREDIT, but filled by lightning strikes with a shorter 100-tick window.
     * Launches use 300 ticks.
     */
    private static final Map<UUID, LaunchedMob> LIGHTNING_CREDIT = new HashMap<>();
    /**
     * Holds a hook's UUID only while fishingFrenzy runs the rod's use call. Loot generated during
     * that call is the only loot that sees the hook as frenzied.
     */
    private static final Set<UUID> FRENZY_HOOKS = new HashSet<>();
    /**
     * Stays true while the four extra fishing rolls run. If loot generation re-enters
     * addFishingFrenzyLoot, those rolls return early instead of adding more rolls.
     */
    private static boolean generatingFrenzyExtras;

    private SkillsAbilities() {}

    /**
     * caster is the player's UUID. expires is an absolute seasonTicks value, and after that tick
     * the credit is ignored.
     */
    private record LaunchedMob(UUID caster, long expires) {}

    /**
     * affected decides whether the ability counts as used. detail is the sentence appended to the
     * activation message.
     */
    private record AbilityOutcome(int affected, String detail) {}

    /**
     * trees counts trees with at least one log broken, and logs counts every log broken across
     * them.
     */
    private record ForestClearingResult(int trees, int logs) {}

    /**
     * Picks the singular label only for exactly one. For example, counted(1, "log chopped", "logs
     * chopped") gives "1 log chopped." and a count of 3 gives "3 logs chopped.".
     */
    private static AbilityOutcome counted(int affected, String singular, String plural) {
        return new AbilityOutcome(affected, affected + " " + (affected == 1 ? singular : plural) + ".");
    }

    /**
     * Drops all launch and lightning credits and frenzy hook marks, and resets the re-entry flag,
     * so no state carries over.
     */
    public static void clearTemporaryState() {
        LAUNCH_CREDIT.clear();
        LIGHTNING_CREDIT.clear();
        FRENZY_HOOKS.clear();
        generatingFrenzyExtras = false;
    }

    /**
     * Removes credits whose expiry tick is already past. Lookups also check expiry on their own,
     * so pruning only keeps the maps from growing. An entry whose expiry equals the current tick
     * survives both the prune and the lookups.
     */
    public static void prune(MinecraftServer server) {
        long now = SkillsData.get(server).seasonTicks;
        LAUNCH_CREDIT.values().removeIf(credit -> credit.expires() < now);
        LIGHTNING_CREDIT.values().removeIf(credit -> credit.expires() < now);
    }

    /**
     * Returns null when there is no credit, when the victim is not in a server level, when the
     * credit has expired, or when the caster is not online. The entry itself is left in place for
     * prune to remove.
     */
    public static ServerPlayer launchCreditOwner(LivingEntity victim) {
        LaunchedMob credit = LAUNCH_CREDIT.get(victim.getUUID());
        if (credit == null || !(victim.level() instanceof ServerLevel level)) return null;
        if (SkillsData.get(level.getServer()).seasonTicks > credit.expires()) return null;
        return level.getServer().getPlayerList().getPlayer(credit.caster());
    }

    /**
     * Credits a launch only when the killing damage is fall damage, so a launched mob that dies
     * some other way is not credited to the caster.
     */
    public static ServerPlayer launchKiller(LivingEntity victim, DamageSource damage) {
        if (!damage.is(DamageTypes.FALL)) return null;
        return launchCreditOwner(victim);
    }

    /**
     * Needs both a lightning-bolt damage type and an unexpired LIGHTNING_CREDIT entry. Other
     * lightning hitting the mob inside the 100-tick window is credited to the same caster.
     */
    public static ServerPlayer lightningKiller(LivingEntity victim, DamageSource source) {
        if (!source.is(DamageTypes.LIGHTNING_BOLT)
                || !(victim.level() instanceof ServerLevel level)) return null;
        LaunchedMob credit = LIGHTNING_CREDIT.get(victim.getUUID());
        if (credit == null || SkillsData.get(level.getServer()).seasonTicks > credit.expires()) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(credit.caster());
    }

    public static void addFishingFrenzyLoot(Holder<LootTable> lootTable,
                                            LootContext context,
                                            List<ItemStack> drops) {
        // Only the standard fishing table is extended, and never while extra rolls are already
        // being generated.
        if (!lootTable.is(BuiltInLootTables.FISHING) || generatingFrenzyExtras) return;
        Entity entity = context.getOptional(LootContextParams.THIS_ENTITY);
        // The hook comes from the loot context's THIS_ENTITY. Loot from a hook not flagged by
        // fishingFrenzy passes through unchanged.
        if (!(entity instanceof FishingHook hook) || !FRENZY_HOOKS.contains(hook.getUUID())) return;

        // The extra rolls reuse the same loot context and collect into their own list, which is
        // appended to drops only after all four rolls finish.
        List<ItemStack> extras = new ArrayList<>();
        generatingFrenzyExtras = true;
        try {
            for (int i = 0; i < 4; i++) {
                lootTable.value().getRandomItems(context, extras::add);
            }
        } finally { generatingFrenzyExtras = false; }
        drops.addAll(extras);
    }

    public static void activate(ServerPlayer player, int slot) {
        // Creative and spectator players are turned away before anything else is read.
        if (player.isCreative() || player.isSpectator()) {
            notice(player, "Prestige abilities are for Survival gameplay.");
            return;
        }
        // A negative id means the held item belongs to no skill. Ids 0 to 6 select the ability
        // branches below.
        int skillId = SkillsSystem.skillForHeldItem(player);
        if (skillId < 0) {
            notice(player, "Hold the tool or weapon assigned to a skill first.");
            return;
        }
        SkillsData data = SkillsData.get(player.level().getServer());
        SkillsData.Skill skill = data.player(player).skills[skillId];
        // Slot 0 is the first active, unlocked at prestige 3. Slot 1 is the second, unlocked at
        // prestige 9. Any other slot is ignored silently.
        if (slot < 0 || slot > 1) return;
        int required = slot == 0 ? 3 : 9;
        if (skill.prestige < required) {
            notice(player, "Requires " + data.settings.skillNames[skillId] + " Prestige " + required + ".");
            return;
        }
        // Older or damaged data may lack a two-entry cooldown array. Replacing it resets both
        // slots to zero, which means ready.
        if (skill.cooldown == null || skill.cooldown.length != 2) skill.cooldown = new long[2];
        long remaining = Math.max(0L, skill.cooldown[slot] - data.seasonTicks);
        if (remaining > 0L) {
            // Rounds up to whole seconds. For example, 21 remaining ticks gives (21 + 19) / 20 =
            // 2s, and 1 tick gives 1s.
            notice(player, "Ability cooldown: " + ((remaining + 19L) / 20L) + "s remaining.");
            return;
        }

        String details;
        int affected;
        if (slot == 0) {
            // Computes the count first and the matching detail text in a second switch on the same
            // skillId.
            affected = switch (skillId) {
                case 0 -> oreAttracter(player);
                case 1 -> timber(player);
                case 2 -> harvestAndReplant(player, data);
                case 3 -> quickDig(player);
                case 4 -> instantCatch(player);
                case 5 -> animalCall(player);
                case 6 -> mobLauncher(player);
                default -> 0;
            };
            details = switch (skillId) {
                case 0 -> counted(affected, "ore generated", "ores generated").detail();
                case 1 -> counted(affected, "log chopped", "logs chopped").detail();
                case 2 -> counted(affected, "crop harvested and replanted",
                        "crops harvested and replanted").detail();
                case 3 -> counted(affected, "block excavated", "blocks excavated").detail();
                case 4 -> counted(affected, "catch hooked", "catches hooked").detail();
                case 5 -> counted(affected, "animal summoned", "animals summoned").detail();
                case 6 -> counted(affected, "hostile mob launched", "hostile mobs launched").detail();
                default -> "";
            };
        } else {
            AbilityOutcome outcome = switch (skillId) {
                case 0 -> counted(seismicStrike(player), "block mined", "blocks mined");
                // The second woodcutting active reports trees and logs together. Its logs count is
                // what decides success.
                case 1 -> {
                    ForestClearingResult forest = forestClearing(player);
                    yield new AbilityOutcome(forest.logs(), forest.trees() + " "
                            + (forest.trees() == 1 ? "tree felled" : "trees felled") + " ("
                            + forest.logs() + " " + (forest.logs() == 1 ? "log chopped"
                            : "logs chopped") + ").");
                }
                case 2 -> counted(instantGrowth(player), "crop grown", "crops grown");
                case 3 -> counted(groundbreaker(player), "block excavated", "blocks excavated");
                case 4 -> counted(fishingFrenzy(player), "catch hooked", "catches hooked");
                case 5 -> counted(huntingBarrage(player), "animal hunted", "animals hunted");
                case 6 -> counted(lightningStrike(player), "hostile mob targeted by lightning",
                        "hostile mobs targeted by lightning");
                default -> new AbilityOutcome(0, "");
            };
            affected = outcome.affected();
            details = outcome.detail();
        }

        // A zero count means nothing was found or changed. In that case no cooldown is set and
        // nothing is saved.
        if (affected <= 0) {
            notice(player, "No eligible target found. Ability not consumed.");
            return;
        }
        // The cooldown is stored as an absolute season tick, 2400 ticks from now, and is persisted
        // right away.
        skill.cooldown[slot] = data.seasonTicks + ACTIVE_COOLDOWN_TICKS;
        data.save();
        // Each skill has four ability name entries; actives sit at offsets 0 and 2.
        String name = data.settings.abilityNames[skillId * 4 + (slot == 0 ? 0 : 2)];
        String message = name + " activated! " + details;
        // The action bar shows only the count for slot 0 and the full detail for slot 1. The chat
        // line below always carries the full message.
        if (slot == 0) notice(player, name + " activated! (" + affected + ")");
        else notice(player, message);
        player.sendSystemMessage(Component.literal("[Skills] " + message), false);
        // Pushes refreshed skill state to the client through SkillsSystem.sync, using fixed
        // arguments.
        SkillsSystem.sync(player, "none", "Mining", "", 0);
    }

    private static void notice(ServerPlayer player, String message) {
        // The true flag sends the text to the action bar rather than chat.
        player.sendSystemMessage(Component.literal("[Skills] " + message), true);
    }

    /**
     * Ray-picks up to reach blocks, ignoring fluids. It returns null when the ray hits nothing or
     * hits an entity, so callers treat null as no target.
     */
    private static BlockHitResult aimed(ServerPlayer player, double reach) {
        HitResult hit = player.pick(reach, 0.0F, false);
        return hit instanceof BlockHitResult result && hit.getType() == HitResult.Type.BLOCK
                ? result : null;
    }

    /**
     * Scans a 3x3 patch on the plane of the aimed face and the layer behind it, which is 18
     * positions. Air, stone, deepslate, tuff and netherrack positions are eligible. A random 4 to
     * 9 of them, capped by how many were found, become random ores.
     */
    private static int oreAttracter(ServerPlayer player) {
        BlockHitResult hit = aimed(player, 12.0);
        if (hit == null) return 0;
        ServerLevel level = player.level();
        Direction face = hit.getDirection();
        List<BlockPos> slots = new ArrayList<>();
        for (int depth = 0; depth < 2; depth++) {
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // Stepping toward the face's opposite direction moves from the aimed block deeper
                // into the wall, away from the player.
                BlockPos pos = onPlane(hit.getBlockPos().relative(face.getOpposite(), depth), face, a, b);
                if (!level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE)
                        || state.is(Blocks.TUFF) || state.is(Blocks.NETHERRACK)) slots.add(pos);
            }
        }
        if (slots.isEmpty()) return 0;
        // The shuffle makes the first count entries a random subset of the eligible positions.
        Collections.shuffle(slots);
        int count = Math.min(slots.size(), 4 + ThreadLocalRandom.current().nextInt(6));
        Block[] ores = {Blocks.COAL_ORE, Blocks.COPPER_ORE, Blocks.IRON_ORE, Blocks.GOLD_ORE,
                Blocks.REDSTONE_ORE, Blocks.LAPIS_ORE, Blocks.DIAMOND_ORE, Blocks.EMERALD_ORE};
        for (int i = 0; i < count; i++) {
            BlockPos pos = slots.get(i);
            // Positions are distinct, so this still reads the original block. A deepslate position
            // switches the chosen ore to its deepslate variant.
            boolean deep = level.getBlockState(pos).is(Blocks.DEEPSLATE);
            Block ore = ores[ThreadLocalRandom.current().nextInt(ores.length)];
            if (deep) {
                if (ore == Blocks.COAL_ORE) ore = Blocks.DEEPSLATE_COAL_ORE;
                else if (ore == Blocks.COPPER_ORE) ore = Blocks.DEEPSLATE_COPPER_ORE;
                else if (ore == Blocks.IRON_ORE) ore = Blocks.DEEPSLATE_IRON_ORE;
                else if (ore == Blocks.GOLD_ORE) ore = Blocks.DEEPSLATE_GOLD_ORE;
                else if (ore == Blocks.REDSTONE_ORE) ore = Blocks.DEEPSLATE_REDSTONE_ORE;
                else if (ore == Blocks.LAPIS_ORE) ore = Blocks.DEEPSLATE_LAPIS_ORE;
                else if (ore == Blocks.DIAMOND_ORE) ore = Blocks.DEEPSLATE_DIAMOND_ORE;
                else if (ore == Blocks.EMERALD_ORE) ore = Blocks.DEEPSLATE_EMERALD_ORE;
            }
            // Flag 3 triggers neighbour updates and sends the change to clients.
            level.setBlock(pos, ore.defaultBlockState(), 3);
        }
        return count;
    }

    /**
     * Maps the offsets a and b onto the two axes perpendicular to the face's axis. For example, a
     * face on the Y axis spreads over X and Z.
     */
    private static BlockPos onPlane(BlockPos base, Direction facing, int a, int b) {
        return switch (facing.getAxis()) {
            case X -> base.offset(0, a, b);
            case Y -> base.offset(a, 0, b);
            case Z -> base.offset(a, b, 0);
        };
    }

    /**
     * Matches both the log and the wood block of each species. A null result marks the block as
     * not eligible for timber or forest clearing.
     */
    static Block saplingFor(Block log) {
        if (log == Blocks.OAK_LOG || log == Blocks.OAK_WOOD) return Blocks.OAK_SAPLING;
        if (log == Blocks.SPRUCE_LOG || log == Blocks.SPRUCE_WOOD) return Blocks.SPRUCE_SAPLING;
        if (log == Blocks.BIRCH_LOG || log == Blocks.BIRCH_WOOD) return Blocks.BIRCH_SAPLING;
        if (log == Blocks.JUNGLE_LOG || log == Blocks.JUNGLE_WOOD) return Blocks.JUNGLE_SAPLING;
        if (log == Blocks.ACACIA_LOG || log == Blocks.ACACIA_WOOD) return Blocks.ACACIA_SAPLING;
        if (log == Blocks.DARK_OAK_LOG || log == Blocks.DARK_OAK_WOOD) return Blocks.DARK_OAK_SAPLING;
        if (log == Blocks.CHERRY_LOG || log == Blocks.CHERRY_WOOD) return Blocks.CHERRY_SAPLING;
        if (log == Blocks.MANGROVE_LOG || log == Blocks.MANGROVE_WOOD) return Blocks.MANGROVE_PROPAGULE;
        if (log == Blocks.PALE_OAK_LOG || log == Blocks.PALE_OAK_WOOD) return Blocks.PALE_OAK_SAPLING;
        return null;
    }

    /**
     * Covers (2 * radius + 1)^2 positions per layer, going layers deep behind the aimed face. For
     * example, quickDig with radius 2 and 2 layers checks 50 positions, and groundbreaker with
     * radius 3 and 4 layers checks 196. A block counts only if it is shovel-mineable, the held
     * tool can harvest it, it yields drops, and the player's game mode actually breaks it.
     */
    private static int digVolume(ServerPlayer player, int radius, int layers) {
        BlockHitResult hit = aimed(player, 7.0);
        if (hit == null) return 0;
        ServerLevel level = player.level();
        Direction face = hit.getDirection();
        int broken = 0;
        for (int d = 0; d < layers; d++) for (int a = -radius; a <= radius; a++)
            for (int b = -radius; b <= radius; b++) {
                BlockPos pos = onPlane(hit.getBlockPos().relative(face.getOpposite(), d), face, a, b);
                if (!level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (state.is(BlockTags.MINEABLE_WITH_SHOVEL) && player.hasCorrectToolForDrops(state)
                        && !Block.getDrops(state, level, pos, level.getBlockEntity(pos), player,
                        player.getMainHandItem()).isEmpty() && player.gameMode.destroyBlock(pos)) {
                    broken++;
                }
            }
        return broken;
    }

    private static int timber(ServerPlayer player) {
        BlockHitResult hit = aimed(player, 7.0);
        if (hit == null) return 0;
        ServerLevel level = player.level();
        BlockPos root = hit.getBlockPos();
        BlockState initial = level.getBlockState(root);
        // Only log or wood blocks of a species with a known sapling start a fell.
        if (!initial.is(BlockTags.LOGS) || saplingFor(initial.getBlock()) == null) return 0;
        Block log = initial.getBlock();
        Block sapling = saplingFor(log);
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
        List<BlockPos> logs = new ArrayList<>();
        frontier.add(root);
        // Breadth-first fill through the six face neighbours, limited to positions of the exact
        // same block. The 2048 cap counts every position examined, including non-log neighbours,
        // so very large connected wood is cut short.
        while (!frontier.isEmpty() && seen.size() < 2_048) {
            BlockPos pos = frontier.removeFirst();
            if (!seen.add(pos) || !level.isLoaded(pos)
                    || level.getBlockState(pos).getBlock() != log) continue;
            logs.add(pos);
            for (Direction direction : Direction.values()) frontier.add(pos.relative(direction));
        }
        if (logs.isEmpty()) return 0;
        // The lowest Y is found before breaking, since the replant step needs the original foot
        // level.
        BlockPos foot = logs.stream().min(Comparator.comparingInt(BlockPos::getY)).orElse(root);
        // Sorted highest first, so the tree is broken from the top down.
        logs.sort(Comparator.comparingInt(BlockPos::getY).reversed());
        int broken = 0;
        for (BlockPos pos : logs) if (player.gameMode.destroyBlock(pos)) broken++;
        // Saplings go only on foot-level positions that are air after breaking and where the
        // sapling can survive. Nothing is replanted if no log broke.
        if (broken > 0) for (BlockPos pos : logs) {
            if (pos.getY() != foot.getY() || !level.getBlockState(pos).isAir()
                    || !sapling.defaultBlockState().canSurvive(level, pos)) continue;
            level.setBlock(pos, sapling.defaultBlockState(), 3);
        }
        return broken;
    }

    private static int harvestAndReplant(ServerPlayer player, SkillsData data) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        int cropLayer = 0;
        int mostCrops = 0;
        // Checks the player's own layer, then one below, then one above, across a 9x9 square. A
        // layer wins only with strictly more crops, so ties go to the earlier layer in that order.
        for (int dy : new int[]{0, -1, 1}) {
            int crops = 0;
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                BlockPos pos = center.offset(dx, dy, dz);
                if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof CropBlock) {
                    crops++;
                }
            }
            if (crops > mostCrops) { mostCrops = crops; cropLayer = dy; }
        }
        if (mostCrops == 0) return 0;

        int count = 0;
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            BlockPos pos = center.offset(dx, cropLayer, dz);
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Only fully grown crop blocks are harvested.
            if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) continue;
            // Drops are computed from the mature state before it is replaced.
            List<ItemStack> drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos),
                    player, player.getMainHandItem());
            // Resets the crop to age 0 and spawns the drops only when the block change succeeds.
            // Crops with no drops are left untouched.
            if (!drops.isEmpty() && level.setBlock(pos, crop.getStateForAge(0), 3)) {
                for (ItemStack stack : drops) Block.popResource(level, pos, stack);
                PrestigeTwelvePassives.miracleAutomatedHarvest(player, pos, crop);
                count++;
            }
        }
        // Records the harvested count as activity for skill 2.
        if (count > 0) data.activity(player, 2, count);
        return count;
    }

    private static int quickDig(ServerPlayer player) { return digVolume(player, 2, 2); }

    private static int groundbreaker(ServerPlayer player) { return digVolume(player, 3, 4); }

    /**
     * Requires a fishing rod in the main hand and the player's own live, unattached hook sitting
     * in water. Setting the nibble value through the accessor and then using the rod reels the
     * hook in as a bite. A success always reports 1.
     */
    private static int instantCatch(ServerPlayer player) {
        ItemStack rod = player.getMainHandItem();
        FishingHook hook = player.fishing;
        if (!rod.is(Items.FISHING_ROD) || hook == null || !hook.isAlive()
                || hook.getPlayerOwner() != player || hook.getHookedIn() != null
                || !player.level().getFluidState(hook.blockPosition()).is(FluidTags.WATER)) return 0;
        ((FishingHookAccessor) hook).talvaNor$setNibble(40);
        rod.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        return 1;
    }

    /**
     * Same checks and reel-in as instantCatch, but for a given hook, which must also be the
     * player's current one. It returns whether the catch was triggered.
     */
    static boolean prestigeAutoCatch(ServerPlayer player, FishingHook hook) {
        if (hook != player.fishing || !hook.isAlive() || hook.getPlayerOwner() != player
                || hook.getHookedIn() != null || !player.getMainHandItem().is(Items.FISHING_ROD)
                || !player.level().getFluidState(hook.blockPosition()).is(FluidTags.WATER)) return false;
        ((FishingHookAccessor) hook).talvaNor$setNibble(40);
        player.getMainHandItem().getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        return true;
    }

    /**
     * Targets living non-player mobs that classifyMob puts in class 6, within 8 blocks of origin.
     * The box is inflated by 8 and then trimmed to a sphere, since 8 squared is 64. A random 4 to
     * 9 of them get a bolt credited to the player for 100 ticks.
     */
    static int prestigeMobGrinder(ServerPlayer player, LivingEntity origin) {
        ServerLevel level = player.level();
        List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin.blockPosition()).inflate(8.0),
                candidate -> candidate.isAlive() && !(candidate instanceof ServerPlayer)
                        && candidate != origin
                        && SkillsSystem.classifyMob(candidate) == 6
                        && candidate.position().distanceToSqr(origin.position()) <= 64.0));
        if (targets.isEmpty()) return 0;
        Collections.shuffle(targets);
        int requested = Math.min(targets.size(), 4 + ThreadLocalRandom.current().nextInt(6));
        int summoned = 0;
        for (int i = 0; i < requested; i++) {
            LivingEntity target = targets.get(i);
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
            // A bolt that cannot be created or added is skipped, and no credit is recorded for it.
            if (bolt == null) continue;
            bolt.setPos(target.getX(), target.getY(), target.getZ());
            bolt.setCause(player);
            if (level.addFreshEntity(bolt)) {
                LIGHTNING_CREDIT.put(target.getUUID(), new LaunchedMob(player.getUUID(),
                        SkillsData.get(level.getServer()).seasonTicks + 100L));
                summoned++;
            }
        }
        return summoned;
    }

    /**
     * Looks up a type by id in the minecraft namespace. Callers skip a null result.
     */
    private static EntityType<?> entityType(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.fromNamespaceAndPath("minecraft", id));
    }

    /**
     * Summons water animals when the player is in water, otherwise land animals. The target is 4
     * to 9 animals, with up to 12 attempts per animal. For example, a target of 6 allows at most
     * 72 attempts.
     */
    private static int animalCall(ServerPlayer player) {
        ServerLevel level = player.level();
        boolean water = player.isInWater() || level.getFluidState(player.blockPosition()).is(FluidTags.WATER);
        EntityType<?>[] landTypes = {entityType("cow"), entityType("pig"), entityType("sheep"),
                entityType("chicken"), entityType("rabbit")};
        EntityType<?>[] waterTypes = {entityType("cod"), entityType("salmon"), entityType("squid")};
        EntityType<?>[] types = water ? waterTypes : landTypes;
        int needed = 4 + ThreadLocalRandom.current().nextInt(6), spawned = 0;
        for (int attempt = 0; attempt < needed * 12 && spawned < needed; attempt++) {
            // Offsets run from -8 to 8 horizontally and from -2 to 2 vertically around the player.
            BlockPos pos = player.blockPosition().offset(ThreadLocalRandom.current().nextInt(17) - 8,
                    ThreadLocalRandom.current().nextInt(5) - 2, ThreadLocalRandom.current().nextInt(17) - 8);
            if (!level.isLoaded(pos)) continue;
            // A land spot needs two air blocks stacked on a block with a sturdy top face. A water
            // spot only needs water at the position.
            boolean valid = water ? level.getFluidState(pos).is(FluidTags.WATER)
                    : level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
            if (!valid) continue;
            EntityType<?> type = types[ThreadLocalRandom.current().nextInt(types.length)];
            if (type != null && type.spawn(level, pos, EntitySpawnReason.MOB_SUMMONED) != null) spawned++;
        }
        return spawned;
    }

    /**
     * Selects class-6 mobs inside the box inflated 8 blocks around the player. Unlike the grinder,
     * there is no spherical trim here.
     */
    private static int mobLauncher(ServerPlayer player) {
        ServerLevel level = player.level();
        List<LivingEntity> targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(player.blockPosition()).inflate(8.0),
                candidate -> !(candidate instanceof ServerPlayer) && candidate.isAlive()
                        && SkillsSystem.classifyMob(candidate) == 6));
        if (targets.isEmpty()) return 0;
        Collections.shuffle(targets);
        int requested = Math.min(targets.size(), 4 + ThreadLocalRandom.current().nextInt(6));
        int launched = 0;
        for (int n = 0; n < requested; n++) {
            LivingEntity target = targets.get(n);
            double actualLift = 0.0;
            // Counts clear air directly above the mob's block, up to 15 blocks, stopping at the
            // first non-air block.
            for (int y = 1; y <= 15; y++) {
                if (!level.getBlockState(target.blockPosition().above(y)).isAir()) break;
                actualLift += 1.0;
            }
            // Mobs with fewer than 2 clear blocks overhead are skipped and do not count.
            if (actualLift < 2.0) continue;
            // Upward speed is 0.55 + 0.09 per clear block, capped at 1.8. For example, 2 blocks
            // gives 0.73, and 15 blocks would give 1.9, which is capped to 1.8. Horizontal motion
            // is kept.
            target.setDeltaMovement(target.getDeltaMovement().x,
                    Math.min(1.8, 0.55 + actualLift * 0.09), target.getDeltaMovement().z);
            launched++;
            // The 300-tick credit lets a later fatal fall be attributed to the player.
            LAUNCH_CREDIT.put(target.getUUID(), new LaunchedMob(player.getUUID(),
                    SkillsData.get(level.getServer()).seasonTicks + 300L));
        }
        return launched;
    }

    /**
     * Mines a box 12 blocks long along the look direction and 4 by 4 across, starting at the aimed
     * block. Each block in an axis-aligned bounding range is tested against that oriented box.
     */
    private static int seismicStrike(ServerPlayer player) {
        final double length = 12.0;
        final double halfWidth = 2.0;
        BlockHitResult hit = aimed(player, length);
        if (hit == null) return 0;
        ServerLevel level = player.level();
        Vec3 forward = player.getLookAngle().normalize();
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        // When looking almost straight up or down, the cross product with world up degenerates, so
        // the X axis is used as right instead.
        Vec3 right = Math.abs(forward.y) > 0.999
                ? new Vec3(1.0, 0.0, 0.0) : forward.cross(worldUp).normalize();
        Vec3 up = right.cross(forward).normalize();
        BlockPos impact = hit.getBlockPos();
        // Offsetting half a block along right and up centres the 4-wide cross-section on block
        // edges. Looking along +X, block z offsets -1 to 2 fall within |horizontal| < 2, giving
        // four blocks per side.
        Vec3 start = new Vec3(impact.getX() + 0.5, impact.getY() + 0.5, impact.getZ() + 0.5)
                .add(right.scale(0.5)).add(up.scale(0.5));
        // Moves to the midpoint of the along range, which runs from -0.5 to 11.5.
        Vec3 center = start.add(forward.scale(length / 2.0 - 0.5));
        // Each extent projects the half-length and both half-widths onto the world axis, plus one
        // block of padding. Looking along +X gives extents of 7, 3 and 3.
        double extentX = length / 2.0 * Math.abs(forward.x) + halfWidth * Math.abs(right.x)
                + halfWidth * Math.abs(up.x) + 1.0;
        double extentY = length / 2.0 * Math.abs(forward.y) + halfWidth * Math.abs(right.y)
                + halfWidth * Math.abs(up.y) + 1.0;
        double extentZ = length / 2.0 * Math.abs(forward.z) + halfWidth * Math.abs(right.z)
                + halfWidth * Math.abs(up.z) + 1.0;
        int minX = (int) Math.floor(center.x - extentX);
        int minY = (int) Math.floor(center.y - extentY);
        int minZ = (int) Math.floor(center.z - extentZ);
        int maxX = (int) Math.ceil(center.x + extentX);
        int maxY = (int) Math.ceil(center.y + extentY);
        int maxZ = (int) Math.ceil(center.z + extentZ);
        int broken = 0;
        for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++)
            for (int z = minZ; z <= maxZ; z++) {
                double dx = x + 0.5 - start.x;
                double dy = y + 0.5 - start.y;
                double dz = z + 0.5 - start.z;
                double along = dx * forward.x + dy * forward.y + dz * forward.z;
                // Along runs from -0.5 inclusive to 11.5 exclusive, which covers 12 blocks when
                // axis-aligned. An aligned strike therefore tests 12 * 4 * 4 = 192 blocks.
                if (along < -0.5 || along >= length - 0.5) continue;
                double horizontal = dx * right.x + dy * right.y + dz * right.z;
                if (Math.abs(horizontal) >= halfWidth) continue;
                double vertical = dx * up.x + dy * up.y + dz * up.z;
                if (Math.abs(vertical) >= halfWidth) continue;
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Applies the same harvest conditions as digVolume, but for pickaxe-mineable
                // blocks.
                if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) && player.hasCorrectToolForDrops(state)
                        && !Block.getDrops(state, level, pos, level.getBlockEntity(pos), player,
                        player.getMainHandItem()).isEmpty() && player.gameMode.destroyBlock(pos)) {
                    broken++;
                }
            }
        return broken;
    }

    /**
     * Scans a cube of side 27 around the player, trimmed by distSqr, which is a full 3D distance,
     * to a radius of 13. Each eligible log seeds a flood fill of its connected same-block tree.
     * Trees are felled top down only if their foot is within the radius and leaves touch some log.
     */
    private static ForestClearingResult forestClearing(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        final double horizontalRadiusSq = 13.0 * 13.0;
        Set<BlockPos> analyzed = new HashSet<>();
        int totalLogs = 0;
        int totalTrees = 0;
        for (BlockPos scan : BlockPos.betweenClosed(center.offset(-13, -13, -13),
                center.offset(13, 13, 13))) {
            // betweenClosed yields a reused mutable position, so a fixed copy is needed before it
            // is stored in the sets.
            BlockPos startPos = scan.immutable();
            if (center.distSqr(startPos) > horizontalRadiusSq) continue;
            // Logs already absorbed into an earlier tree are not used as new seeds.
            if (analyzed.contains(startPos) || !level.isLoaded(startPos)) continue;
            BlockState startState = level.getBlockState(startPos);
            if (!startState.is(BlockTags.LOGS) || saplingFor(startState.getBlock()) == null) continue;
            Block speciesBlock = startState.getBlock();
            ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
            Set<BlockPos> tree = new HashSet<>();
            frontier.add(startPos);
            while (!frontier.isEmpty() && tree.size() <= 2_048) {
                BlockPos pos = frontier.removeFirst();
                // A position is added first and then removed if it is not the species block. This
                // keeps the six-neighbour expansion limited to matching blocks.
                if (!tree.add(pos)) continue;
                if (!level.isLoaded(pos) || level.getBlockState(pos).getBlock() != speciesBlock) {
                    tree.remove(pos);
                    continue;
                }
                for (Direction direction : Direction.values()) {
                    BlockPos next = pos.relative(direction);
                    if (!tree.contains(next)) frontier.add(next);
                }
            }
            // Every examined log is marked, even for skipped trees, so oversized or leafless trees
            // are not flood-filled again from another log.
            analyzed.addAll(tree);
            // The fill stops once the set exceeds 2048, and such a tree is skipped entirely.
            if (tree.isEmpty() || tree.size() > 2_048) continue;
            BlockPos foot = tree.stream().min(Comparator.comparingInt(BlockPos::getY)).orElse(startPos);
            if (center.distSqr(foot) > horizontalRadiusSq || !hasCanopy(level, tree)) continue;

            List<BlockPos> ascending = new ArrayList<>(tree);
            ascending.sort(Comparator.comparingInt(BlockPos::getY).reversed());
            int beforeTree = totalLogs;
            for (BlockPos logPos : ascending) {
                if (player.gameMode.destroyBlock(logPos)) totalLogs++;
            }
            // A tree counts only if at least one of its logs actually broke.
            if (totalLogs > beforeTree) totalTrees++;
        }
        return new ForestClearingResult(totalTrees, totalLogs);
    }

    /**
     * True if any face neighbour of any log in the tree is tagged as leaves.
     */
    private static boolean hasCanopy(ServerLevel level, Set<BlockPos> tree) {
        for (BlockPos log : tree) for (Direction direction : Direction.values()) {
            BlockPos leaf = log.relative(direction);
            if (level.isLoaded(leaf) && level.getBlockState(leaf).is(BlockTags.LEAVES)) return true;
        }
        return false;
    }

    /**
     * Matures every supported plant within a 13-block sphere. Crops go to max age, nether wart and
     * berry bushes to age 3, cocoa to age 2, stems to age 7, and cave vines gain berries.
     */
    private static int instantGrowth(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        final double radiusSq = 13.0 * 13.0;
        int changed = 0;
        for (BlockPos scan : BlockPos.betweenClosed(center.offset(-13, -13, -13),
                center.offset(13, 13, 13))) {
            BlockPos pos = scan.immutable();
            if (center.distSqr(pos) > radiusSq || !level.isLoaded(pos)) continue;
            BlockState old = level.getBlockState(pos);
            BlockState mature = old;
            if (old.getBlock() instanceof CropBlock crop && !crop.isMaxAge(old)) {
                mature = crop.getStateForAge(crop.getMaxAge());
            } else if ((old.is(Blocks.NETHER_WART) || old.is(Blocks.SWEET_BERRY_BUSH))
                    && old.hasProperty(BlockStateProperties.AGE_3)) {
                mature = old.setValue(BlockStateProperties.AGE_3, 3);
            } else if (old.is(Blocks.COCOA) && old.hasProperty(BlockStateProperties.AGE_2)) {
                mature = old.setValue(BlockStateProperties.AGE_2, 2);
            } else if ((old.is(Blocks.MELON_STEM) || old.is(Blocks.PUMPKIN_STEM))
                    && old.hasProperty(BlockStateProperties.AGE_7)) {
                mature = old.setValue(BlockStateProperties.AGE_7, 7);
            } else if ((old.is(Blocks.CAVE_VINES) || old.is(Blocks.CAVE_VINES_PLANT))
                    && old.hasProperty(BlockStateProperties.BERRIES)) {
                mature = old.setValue(BlockStateProperties.BERRIES, true);
            }
            // Setting a property to the value it already has returns the same cached state, so
            // plants that are already mature fail the identity check and are not counted.
            if (mature != old && level.setBlock(pos, mature, 3)) changed++;
        }
        return changed;
    }

    /**
     * Uses the same preconditions as instantCatch. It always reports 5, the normal catch plus the
     * four extra rolls, whatever the loot table yields.
     */
    private static int fishingFrenzy(ServerPlayer player) {
        ItemStack rod = player.getMainHandItem();
        FishingHook hook = player.fishing;
        if (!rod.is(Items.FISHING_ROD) || hook == null || !hook.isAlive()
                || hook.getPlayerOwner() != player || hook.getHookedIn() != null
                || !player.level().getFluidState(hook.blockPosition()).is(FluidTags.WATER)) return 0;

        // The mark must be in place before the use call, because the loot is generated during that
        // call. The finally block removes it even on failure.
        FRENZY_HOOKS.add(hook.getUUID());
        try {
            ((FishingHookAccessor) hook).talvaNor$setNibble(40);
            rod.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        } finally {
            FRENZY_HOOKS.remove(hook.getUUID());
        }
        return 5;
    }

    /**
     * Keeps live non-player mobs whose class equals skillId, excluding tamed animals. A mob must
     * be within 13 blocks of the player's eyes, measured to its mid-height, and inside a cone
     * around the look direction. The dot test of at least 0.35 times the distance allows up to
     * about 69.5 degrees off-axis, and a distance below 0.1 is rejected.
     */
    private static List<LivingEntity> nearbyFacing(ServerPlayer player, int skillId) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        ServerLevel level = player.level();
        return new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                new AABB(player.blockPosition()).inflate(13.0),
                candidate -> {
                    if (!candidate.isAlive() || candidate instanceof ServerPlayer
                            || SkillsSystem.classifyMob(candidate) != skillId) return false;
                    if (candidate instanceof TamableAnimal tamed && tamed.isTame()) return false;
                    Vec3 toTarget = candidate.position().add(0.0, candidate.getBbHeight() * 0.5, 0.0)
                            .subtract(eye);
                    double lengthSq = toTarget.lengthSqr();
                    return lengthSq > 0.01 && lengthSq <= 13.0 * 13.0
                            && toTarget.dot(look) >= Math.sqrt(lengthSq) * 0.35;
                }));
    }

    /**
     * Hits a random 4 to 9 class-5 mobs in the cone with maximum player-attack damage. Only mobs
     * that the damage was applied to and that are dead afterwards are counted.
     */
    private static int huntingBarrage(ServerPlayer player) {
        List<LivingEntity> targets = nearbyFacing(player, 5);
        if (targets.isEmpty()) return 0;
        Collections.shuffle(targets);
        int requested = Math.min(targets.size(), 4 + ThreadLocalRandom.current().nextInt(6));
        int killed = 0;
        for (int i = 0; i < requested; i++) {
            LivingEntity entity = targets.get(i);
            if (entity.hurtServer(player.level(), player.damageSources().playerAttack(player),
                    Float.MAX_VALUE) && !entity.isAlive()) {
                killed++;
            }
        }
        return killed;
    }

    /**
     * Works like prestigeMobGrinder, but takes class-6 mobs from the facing cone. Each added bolt
     * records a 100-tick lightning credit for the player.
     */
    private static int lightningStrike(ServerPlayer player) {
        ServerLevel level = player.level();
        List<LivingEntity> targets = nearbyFacing(player, 6);
        if (targets.isEmpty()) return 0;
        Collections.shuffle(targets);
        int requested = Math.min(targets.size(), 4 + ThreadLocalRandom.current().nextInt(6));
        int spawned = 0;
        for (int i = 0; i < requested; i++) {
            LivingEntity target = targets.get(i);
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
            if (bolt == null) continue;
            bolt.setPos(target.getX(), target.getY(), target.getZ());
            bolt.setCause(player);
            if (level.addFreshEntity(bolt)) {
                LIGHTNING_CREDIT.put(target.getUUID(), new LaunchedMob(player.getUUID(),
                        SkillsData.get(level.getServer()).seasonTicks + 100L));
                spawned++;
            }
        }
        return spawned;
    }
}
