// Stand-in for Minecraft's Blocks: the blocks the mod and its jobs meet, with their tags and plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("ores"));

    public static final Block AIR = register("air", new Block().notSolid());
    /**
     * Water here carries no level property, unlike Minecraft's water block, whose LEVEL runs from
     * 0 to 15.
     */
    public static final Block WATER = register("water", new Block().notSolid().holding(Fluids.WATER));
    public static final Block STONE = register("stone", stone());
    public static final Block COBBLESTONE = register("cobblestone", stone());
    public static final Block DEEPSLATE = register("deepslate", stone());
    public static final Block TUFF = register("tuff", stone());
    public static final Block NETHERRACK = register("netherrack", stone());
    public static final Block COAL_ORE = register("coal_ore", ore());
    public static final Block COPPER_ORE = register("copper_ore", ore());
    public static final Block IRON_ORE = register("iron_ore", ore());
    public static final Block GOLD_ORE = register("gold_ore", ore());
    public static final Block REDSTONE_ORE = register("redstone_ore", ore());
    public static final Block LAPIS_ORE = register("lapis_ore", ore());
    public static final Block DIAMOND_ORE = register("diamond_ore", ore());
    public static final Block EMERALD_ORE = register("emerald_ore", ore());
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", ore());
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", ore());
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", ore());
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", ore());
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", ore());
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", ore());
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", ore());
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", ore());
    public static final Block DIRT = register("dirt", soil());
    public static final Block GRASS_BLOCK = register("grass_block", soil());
    /**
     * Farmland here has no moisture property, unlike Minecraft's, whose MOISTURE runs from 0 to 7.
     */
    public static final Block FARMLAND = register("farmland", new Block().tag(BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block SAND = register("sand", new Block().tag(BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block GRAVEL = register("gravel", new Block().tag(BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block CLAY = register("clay", new Block().tag(BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block OAK_PLANKS = register("oak_planks", new Block().tag(BlockTags.MINEABLE_WITH_AXE));
    public static final Block OAK_LOG = register("oak_log", log());
    public static final Block OAK_WOOD = register("oak_wood", log());
    public static final Block SPRUCE_LOG = register("spruce_log", log());
    public static final Block SPRUCE_WOOD = register("spruce_wood", log());
    public static final Block BIRCH_LOG = register("birch_log", log());
    public static final Block BIRCH_WOOD = register("birch_wood", log());
    public static final Block JUNGLE_LOG = register("jungle_log", log());
    public static final Block JUNGLE_WOOD = register("jungle_wood", log());
    public static final Block ACACIA_LOG = register("acacia_log", log());
    public static final Block ACACIA_WOOD = register("acacia_wood", log());
    public static final Block DARK_OAK_LOG = register("dark_oak_log", log());
    public static final Block DARK_OAK_WOOD = register("dark_oak_wood", log());
    public static final Block CHERRY_LOG = register("cherry_log", log());
    public static final Block CHERRY_WOOD = register("cherry_wood", log());
    public static final Block MANGROVE_LOG = register("mangrove_log", log());
    public static final Block MANGROVE_WOOD = register("mangrove_wood", log());
    public static final Block PALE_OAK_LOG = register("pale_oak_log", log());
    public static final Block PALE_OAK_WOOD = register("pale_oak_wood", log());
    public static final Block OAK_LEAVES = register("oak_leaves", leaves());
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", leaves());
    public static final Block BIRCH_LEAVES = register("birch_leaves", leaves());
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", leaves());
    public static final Block ACACIA_LEAVES = register("acacia_leaves", leaves());
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", leaves());
    public static final Block CHERRY_LEAVES = register("cherry_leaves", leaves());
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", leaves());
    public static final Block PALE_OAK_LEAVES = register("pale_oak_leaves", leaves());
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(() -> OAK_LOG, () -> OAK_LEAVES));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(() -> SPRUCE_LOG, () -> SPRUCE_LEAVES));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(() -> BIRCH_LOG, () -> BIRCH_LEAVES));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(() -> JUNGLE_LOG, () -> JUNGLE_LEAVES));
    public static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(() -> ACACIA_LOG, () -> ACACIA_LEAVES));
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(() -> DARK_OAK_LOG, () -> DARK_OAK_LEAVES));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(() -> CHERRY_LOG, () -> CHERRY_LEAVES));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new SaplingBlock(() -> MANGROVE_LOG, () -> MANGROVE_LEAVES));
    public static final Block PALE_OAK_SAPLING = register("pale_oak_sapling", new SaplingBlock(() -> PALE_OAK_LOG, () -> PALE_OAK_LEAVES));
    public static final Block SHORT_GRASS = register("short_grass", plant());
    public static final Block TALL_GRASS = register("tall_grass", plant());
    public static final Block FERN = register("fern", plant());
    public static final Block LARGE_FERN = register("large_fern", plant());
    public static final Block DEAD_BUSH = register("dead_bush", plant());
    public static final Block SUGAR_CANE = register("sugar_cane", plant());
    public static final Block CACTUS = register("cactus", plant());
    public static final Block CACTUS_FLOWER = register("cactus_flower", plant());
    public static final Block PUMPKIN = register("pumpkin", new Block().tag(BlockTags.MINEABLE_WITH_AXE));
    public static final Block MELON = register("melon", new Block().tag(BlockTags.MINEABLE_WITH_AXE));
    public static final Block WHEAT = register("wheat", new CropBlock(BlockStateProperties.AGE_7));
    public static final Block CARROTS = register("carrots", new CropBlock(BlockStateProperties.AGE_7));
    public static final Block POTATOES = register("potatoes", new CropBlock(BlockStateProperties.AGE_7));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(BlockStateProperties.AGE_3));
    /**
     * Nether wart here gets no survival rule, so it survives on anything; in Minecraft it needs
     * soul sand below.
     */
    public static final Block NETHER_WART = register("nether_wart", new Block(BlockStateProperties.AGE_3).notSolid());
    /**
     * Cocoa here lacks Minecraft's facing property and has no rule tying it to a jungle log beside
     * it.
     */
    public static final Block COCOA = register("cocoa", new Block(BlockStateProperties.AGE_2).notSolid().tag(BlockTags.MINEABLE_WITH_AXE));
    public static final Block MELON_STEM = register("melon_stem", new Block(BlockStateProperties.AGE_7).survivesOn(ground -> ground.is(FARMLAND)));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new Block(BlockStateProperties.AGE_7).survivesOn(ground -> ground.is(FARMLAND)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(BlockStateProperties.AGE_3) {
        @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
            int age = state.getValue(BlockStateProperties.AGE_3);
            if (age < 2) return InteractionResult.PASS;
            // Minecraft picks one or two berries at random and adds one at age 3; this gives a
            // fixed 1 at age 2 and 2 at age 3.
            popResource(level, pos, new ItemStack(Items.SWEET_BERRIES, age == 3 ? 2 : 1));
            level.setBlock(pos, state.setValue(BlockStateProperties.AGE_3, 1), 2);
            return InteractionResult.SUCCESS;
        }
    }.survivesOn(ground -> ground.is(BlockTags.DIRT)));
    public static final Block CAVE_VINES = register("cave_vines", caveVines());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", caveVines());

    private static Block register(String id, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), block);
    }

    private static Block stone() { return new Block().tag(BlockTags.MINEABLE_WITH_PICKAXE).requiringTool(); }

    private static Block ore() { return stone().tag(ORES); }

    private static Block soil() { return new Block().tag(BlockTags.MINEABLE_WITH_SHOVEL, BlockTags.DIRT); }

    private static Block log() {
        // Logs here have no axis property, unlike Minecraft's, which record the direction they lie
        // in.
        return new Block().tag(BlockTags.LOGS, BlockTags.MINEABLE_WITH_AXE, BlockTags.PREVENTS_NEARBY_LEAF_DECAY);
    }

    /**
     * Leaves here carry only PERSISTENT; Minecraft's leaves also carry a distance value, which
     * drives decay, and a waterlogged flag.
     */
    private static Block leaves() { return new Block(BlockStateProperties.PERSISTENT).tag(BlockTags.LEAVES); }

    /**
     * Every plant built here needs a dirt-tagged block below; Minecraft's cactus instead needs
     * sand, and its sugar cane also needs water beside its ground.
     */
    private static Block plant() { return new Block().survivesOn(ground -> ground.is(BlockTags.DIRT)); }

    private static Block caveVines() {
        return new Block(BlockStateProperties.BERRIES) {
            @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
                if (!state.getValue(BlockStateProperties.BERRIES)) return InteractionResult.PASS;
                popResource(level, pos, new ItemStack(Items.GLOW_BERRIES));
                level.setBlock(pos, state.setValue(BlockStateProperties.BERRIES, false), 2);
                return InteractionResult.SUCCESS;
            }
        }.notSolid();
    }
}
