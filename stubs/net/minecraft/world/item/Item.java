// Stand-in for Minecraft's Item: an item kind with its creative category, stack size, tags and readable name.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int category;
    private final int maxStackSize;
    private final Set<TagKey<Item>> tags;

    /** category: index of the Creative tab (0-9), or -1 for none. */
    @SafeVarargs
    public Item(int category, int maxStackSize, TagKey<Item>... tags) {
        this.category = category;
        this.maxStackSize = maxStackSize;
        this.tags = Set.of(tags);
    }

    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    static void mapBlock(Block block, Item item) { BY_BLOCK.putIfAbsent(block, item); }

    public int category() { return category; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public boolean isIn(TagKey<Item> tag) { return tags.contains(tag); }

    public boolean isCorrectToolForDrops(BlockState state) {
        // Ignores tool tiers: any pickaxe suits any pickaxe-mineable block; Minecraft checks tiers
        // and also knows hoes and shears.
        return isIn(ItemTags.PICKAXES) && state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                || isIn(ItemTags.AXES) && state.is(BlockTags.MINEABLE_WITH_AXE)
                || isIn(ItemTags.SHOVELS) && state.is(BlockTags.MINEABLE_WITH_SHOVEL);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public Component getName(ItemStack stack) {
        // Built from the registry path in English; Minecraft returns a translatable name.
        String name = readable(BuiltInRegistries.ITEM.getKey(this).getPath());
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents != null && contents.potion().isPresent()) {
            String potion = readable(contents.potion().get().unwrapKey().orElseThrow().identifier().getPath());
            // The whole potion path is used, so long_swiftness reads Long Swiftness; Minecraft
            // omits such prefixes.
            name = (this == Items.TIPPED_ARROW ? "Arrow" : name) + " of " + potion;
        }
        return Component.literal(name);
    }

    /** "oak_log" becomes "Oak Log". */
    public static String readable(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : List.of(path.split("_"))) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
