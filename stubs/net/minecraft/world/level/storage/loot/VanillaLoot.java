// Stand-in for the game's loot tables: plain, fixed drops for the blocks, mobs and fishing catches the jobs meet.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Fixed counts replace the game's data-driven loot tables and their random rolls, so the same
 * block state, tool and catch number always give the same drops.
 */
final class VanillaLoot {
    private VanillaLoot() {}

    static List<ItemStack> roll(String path, LootContext context) {
        List<ItemStack> drops = new ArrayList<>();
        if (path.startsWith("blocks/")) block(context, drops);
        else if (path.startsWith("entities/")) entity(path.substring("entities/".length()), drops);
        else if (path.equals("gameplay/fishing")) {
            // Catches turn over in a fixed order: fish, fish, junk, fish, treasure.
            int roll = context.getLevel().fishingRolls++ % 5;
            // The fish table reads the counter after it is raised, so the first catch gives cod
            // (counter 1, odd) and the second gives salmon (counter 2, even).
            LootTable.get(roll == 2 ? BuiltInLootTables.FISHING_JUNK : roll == 4 ? BuiltInLootTables.FISHING_TREASURE
                    : BuiltInLootTables.FISHING_FISH).value().getRandomItems(context, drops::add);
        } else if (path.equals("gameplay/fishing/fish")) drops.add(new ItemStack(context.getLevel().fishingRolls % 2 == 0 ? Items.SALMON : Items.COD));
        else if (path.equals("gameplay/fishing/junk")) drops.add(new ItemStack(Items.BOWL));
        else if (path.equals("gameplay/fishing/treasure")) drops.add(new ItemStack(Items.NAME_TAG));
        return drops;
    }

    private static void entity(String id, List<ItemStack> drops) {
        switch (id) {
            case "cow" -> add(drops, Items.BEEF, 1, Items.LEATHER, 1);
            case "pig" -> add(drops, Items.PORKCHOP, 1);
            case "sheep" -> add(drops, Items.MUTTON, 1, Items.WHITE_WOOL, 1);
            case "chicken" -> add(drops, Items.CHICKEN, 1, Items.FEATHER, 1);
            case "rabbit" -> add(drops, Items.RABBIT, 1);
            case "cod" -> add(drops, Items.COD, 1);
            case "salmon" -> add(drops, Items.SALMON, 1);
            case "squid" -> add(drops, Items.INK_SAC, 1);
            case "zombie" -> add(drops, Items.ROTTEN_FLESH, 1);
            case "skeleton" -> add(drops, Items.BONE, 1, Items.ARROW, 1);
            case "creeper" -> add(drops, Items.GUNPOWDER, 1);
            case "iron_golem" -> add(drops, Items.IRON_INGOT, 3);
            case "snow_golem" -> add(drops, Items.SNOWBALL, 2);
            default -> { }
        }
    }

    /** Silk Touch keeps solid blocks and leaves whole; Fortune N adds N to ore and resource drops. */
    private static void block(LootContext context, List<ItemStack> drops) {
        BlockState state = context.getOptional(LootContextParams.BLOCK_STATE);
        ItemStack tool = context.getOptional(LootContextParams.TOOL);
        ItemEnchantments enchantments = tool == null ? ItemEnchantments.EMPTY : tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        Block block = state.getBlock();
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath();
        if (enchantments.getLevel(BuiltInRegistries.ENCHANTMENT.getOrThrow(Enchantments.SILK_TOUCH)) > 0 && (block.isSolid() || state.is(BlockTags.LEAVES))) {
            add(drops, block.asItem(), 1);
            return;
        }
        int fortune = enchantments.getLevel(BuiltInRegistries.ENCHANTMENT.getOrThrow(Enchantments.FORTUNE));
        if (id.endsWith("_ore")) {
            String ore = id.replace("deepslate_", "").replace("_ore", "");
            switch (ore) {
                // Fortune adds a flat amount here, where the game applies a random ore bonus.
                case "coal", "diamond", "emerald" -> add(drops, item(ore), 1 + fortune);
                case "redstone" -> add(drops, Items.REDSTONE, 4 + fortune);
                case "lapis" -> add(drops, Items.LAPIS_LAZULI, 4 + fortune);
                default -> add(drops, item("raw_" + ore), 1 + fortune);
            }
            return;
        }
        if (state.is(BlockTags.LEAVES)) {
            // Always one sapling and one stick, where the game drops them only by chance.
            add(drops, item(id.replace("_leaves", id.startsWith("mangrove") ? "_propagule" : "_sapling")), 1, Items.STICK, 1);
            return;
        }
        if (block instanceof CropBlock crop) {
            boolean mature = crop.isMaxAge(state);
            // Mature wheat and beetroots give no extra seeds, unlike the game.
            if (block == Blocks.WHEAT) add(drops, Items.WHEAT, mature ? 1 : 0, Items.WHEAT_SEEDS, 1);
            else if (block == Blocks.BEETROOTS) add(drops, Items.BEETROOT, mature ? 1 : 0, Items.BEETROOT_SEEDS, 1);
            else add(drops, block.asItem(), mature ? 2 : 1);
            return;
        }
        switch (id) {
            case "stone" -> add(drops, Items.COBBLESTONE, 1);
            case "grass_block", "farmland" -> add(drops, Items.DIRT, 1);
            // Always flint here, where the game gives flint only by chance and gravel otherwise.
            case "gravel" -> add(drops, Items.FLINT, 1 + fortune);
            case "clay" -> add(drops, Items.CLAY_BALL, 4 + fortune);
            case "melon" -> add(drops, Items.MELON_SLICE, 3 + fortune);
            // Always one seed, where the game drops seeds only sometimes.
            case "short_grass", "tall_grass", "fern", "large_fern" -> add(drops, Items.WHEAT_SEEDS, 1);
            case "dead_bush" -> add(drops, Items.STICK, 1);
            case "nether_wart" -> add(drops, Items.NETHER_WART, state.getValue(BlockStateProperties.AGE_3) == 3 ? 2 : 1);
            case "cocoa" -> add(drops, Items.COCOA_BEANS, state.getValue(BlockStateProperties.AGE_2) == 2 ? 2 : 1);
            case "melon_stem" -> add(drops, Items.MELON_SEEDS, 1);
            case "pumpkin_stem" -> add(drops, Items.PUMPKIN_SEEDS, 1);
            case "sweet_berry_bush" -> {
                int age = state.getValue(BlockStateProperties.AGE_3);
                add(drops, Items.SWEET_BERRIES, age == 3 ? 2 : age == 2 ? 1 : 0);
            }
            case "cave_vines", "cave_vines_plant" -> add(drops, Items.GLOW_BERRIES, state.getValue(BlockStateProperties.BERRIES) ? 1 : 0);
            default -> add(drops, block.asItem(), 1);
        }
    }

    private static Item item(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id)); }

    private static void add(List<ItemStack> drops, Object... itemsAndCounts) {
        for (int i = 0; i < itemsAndCounts.length; i += 2) {
            Item item = (Item) itemsAndCounts[i];
            int count = (Integer) itemsAndCounts[i + 1];
            if (item != Items.AIR && count > 0) drops.add(new ItemStack(item, count));
        }
    }
}
