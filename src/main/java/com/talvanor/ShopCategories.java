/*
 * Maps ten shop categories onto vanilla creative tabs and collects the shop keys each tab offers.
 * NAMES and KEYS are parallel arrays: NAMES[i] labels KEYS[i], so both must be reordered or
 * extended together, and the index passed to itemIds is an index into both. Results feed an
 * operation that is cancelled when a category yields nothing.
 */
package com.talvanor;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ShopCategories {
    private ShopCategories() {}

    public static final String[] NAMES = {
            "Building Blocks", "Colored Blocks", "Natural Blocks", "Functional Blocks", "Redstone Blocks",
            "Tools & Utilities", "Combat", "Food & Drinks", "Ingredients", "Spawn Eggs"
    };

    public static final ResourceKey<CreativeModeTab>[] KEYS = new ResourceKey[] {
            CreativeModeTabs.BUILDING_BLOCKS,       CreativeModeTabs.COLORED_BLOCKS,    CreativeModeTabs.NATURAL_BLOCKS,
            CreativeModeTabs.FUNCTIONAL_BLOCKS,     CreativeModeTabs.REDSTONE_BLOCKS,   CreativeModeTabs.TOOLS_AND_UTILITIES,
            CreativeModeTabs.COMBAT,                CreativeModeTabs.FOOD_AND_DRINKS,   CreativeModeTabs.INGREDIENTS,
            CreativeModeTabs.SPAWN_EGGS
    };

    /**
     * Throws instead of returning an empty set, so a caller that resets a category never acts on a
     * missing or empty tab.
     */
    public static Set<String> itemIds(MinecraftServer server, int index) {
        if (index < 0 || index >= KEYS.length) throw new IllegalArgumentException("Invalid shop category.");
        // Rebuilds tab contents first so the display item lists read below are populated.
        CreativeModeTabs.tryRebuildTabContents(server.overworld().enabledFeatures(), true, server.registryAccess());
        CreativeModeTab group = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(KEYS[index].identifier());
        if (group == null) throw new IllegalStateException("Creative category could not be loaded.");
        Set<String> result = new LinkedHashSet<>();
        addEntries(result, group.getDisplayItems());
        addEntries(result, group.getSearchTabDisplayItems());
        if (result.isEmpty()) throw new IllegalStateException("Creative category is empty; reset cancelled.");
        return result;
    }

    /**
     * Each stack adds both its full key and its bare registry id. A sharpness book therefore
     * contributes "…|e=…|n" and "minecraft:enchanted_book", so rules stored under either form
     * belong to the category.
     */
    private static void addEntries(Set<String> ids, Iterable<ItemStack> entries) {
        for (ItemStack stack : entries) {
            if (stack.isEmpty() || stack.getItem() == Items.AIR) continue;
            ids.add(ShopCatalog.key(stack));
            ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
    }
}
