// Stand-in for Minecraft's CreativeModeTabs: the ten categories and Search, filled from every registered item.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = register("colored_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = register("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = register("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = register("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = register("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = register("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> SEARCH = register("search");
    private static final List<ResourceKey<CreativeModeTab>> CATEGORIES = List.of(BUILDING_BLOCKS, COLORED_BLOCKS, NATURAL_BLOCKS,
            FUNCTIONAL_BLOCKS, REDSTONE_BLOCKS, TOOLS_AND_UTILITIES, COMBAT, FOOD_AND_DRINKS, INGREDIENTS, SPAWN_EGGS);

    private static ResourceKey<CreativeModeTab> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.CREATIVE_MODE_TAB.register(id, new CreativeModeTab());
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
    }

    private static CreativeModeTab tab(ResourceKey<CreativeModeTab> key) {
        return BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key.identifier());
    }

    /** Refills every tab: each item in its category, potions and enchanted books as their variants, all of them in Search. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, RegistryAccess registries) {
        // Always rebuilds and returns true, ignoring the feature flags, permission flag and
        // registries; Minecraft returns false without rebuilding when these are unchanged since
        // the last build.
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.displayItems.clear();
            tab.searchTabDisplayItems.clear();
        }
        for (Item item : BuiltInRegistries.ITEM) {
            if (item.category() < 0) continue;
            // Each item goes to exactly one tab; Minecraft lists many items in several.
            CreativeModeTab category = tab(CATEGORIES.get(item.category()));
            for (ItemStack stack : variants(item)) {
                category.displayItems.add(stack);
                category.searchTabDisplayItems.add(stack);
                tab(SEARCH).displayItems.add(stack);
            }
        }
        return true;
    }

    private static List<ItemStack> variants(Item item) {
        List<ItemStack> stacks = new ArrayList<>();
        if (item == Items.POTION || item == Items.SPLASH_POTION || item == Items.LINGERING_POTION || item == Items.TIPPED_ARROW) {
            for (Potion potion : BuiltInRegistries.POTION) {
                ItemStack stack = new ItemStack(item);
                stack.set(DataComponents.POTION_CONTENTS, new PotionContents(BuiltInRegistries.POTION.wrapAsHolder(potion)));
                stacks.add(stack);
            }
        } else if (item == Items.ENCHANTED_BOOK) {
            for (Enchantment enchantment : BuiltInRegistries.ENCHANTMENT) {
                Holder<Enchantment> holder = BuiltInRegistries.ENCHANTMENT.wrapAsHolder(enchantment);
                // Every level from 1 to max goes to the category tab as well as Search; Minecraft
                // shows only the top level in its tab and all levels only in Search.
                for (int level = 1; level <= enchantment.getMaxLevel(); level++) {
                    ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                    stored.set(holder, level);
                    ItemStack book = new ItemStack(item);
                    book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
                    stacks.add(book);
                }
            }
        } else {
            stacks.add(new ItemStack(item));
        }
        return stacks;
    }
}
