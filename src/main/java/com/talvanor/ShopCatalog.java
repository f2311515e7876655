/*
 * Turns item stacks into shop keys and display names, and turns keys back into item stacks. A key
 * is the item's registry id, extended with a potion or single-enchantment suffix. key() and
 * label() read a stack's components. template() rebuilds a one-count stack from a key by scanning
 * creative tabs for a stack with the same key. searchEntries() and add() fill an insertion-ordered
 * map of key to template for browsing. Both add() and template() reject keys longer than 512
 * characters, which matches the item id cap on the network action packet.
 */
package com.talvanor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ShopCatalog {
    private ShopCatalog() {}

    /**
     * Returns "" for null, empty or air stacks, otherwise the item's registry id. A plain potion,
     * splash potion, lingering potion or tipped arrow gets "|p=<potion id>", but only when it has
     * no custom effects, colour or name. An enchanted book storing exactly one enchantment gets
     * "|e=<enchantment id>|<level>", e.g. "minecraft:enchanted_book|e=minecraft:sharpness|3".
     * Every other case falls back to the bare id.
     */
    public static String key(ItemStack stack) {
        if (stack == null || stack.isEmpty() || stack.getItem() == Items.AIR) return "";
        String base = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        Item item = stack.getItem();
        if (item == Items.POTION || item == Items.SPLASH_POTION || item == Items.LINGERING_POTION || item == Items.TIPPED_ARROW) {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            // A customised potion keeps the bare item id, so add() can tell it apart from a stock
            // potion and refuse it.
            if (contents != null && contents.potion().isPresent() && contents.customEffects().isEmpty()
                    && contents.customColor().isEmpty() && contents.customName().isEmpty()) {
                Optional<ResourceKey<Potion>> potion = contents.potion().get().unwrapKey();
                if (potion.isPresent()) return base + "|p=" + potion.get().identifier();
            }
        }
        if (item == Items.ENCHANTED_BOOK) {
            ItemEnchantments enchantments = stack.get(DataComponents.STORED_ENCHANTMENTS);
            if (enchantments != null && enchantments.size() == 1) {
            Object2IntMap.Entry<Holder<Enchantment>> entry = enchantments.entrySet().iterator().next();
                Optional<ResourceKey<Enchantment>> enchantment = entry.getKey().unwrapKey();
                if (enchantment.isPresent()) return base + "|e=" + enchantment.get().identifier() + "|" + entry.getIntValue();
            }
        }
        return base;
    }

    /**
     * Books with a single stored enchantment are named after that enchantment and its level, so
     * variants are told apart in messages; everything else uses the stack's own name.
     */
    public static String label(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        if (stack.getItem() == Items.ENCHANTED_BOOK) {
            ItemEnchantments enchantments = stack.get(DataComponents.STORED_ENCHANTMENTS);
            if (enchantments != null && enchantments.size() == 1) {
            Object2IntMap.Entry<Holder<Enchantment>> entry = enchantments.entrySet().iterator().next();
                return "Enchanted Book - " + Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString();
            }
        }
        return stack.getItem().getName(stack).getString();
    }

    /**
     * Ids without "|" resolve straight through the item registry. Suffixed ids must match a stack
     * actually offered in the creative inventory. Returns EMPTY when nothing matches.
     */
    public static ItemStack template(MinecraftServer server, String id) {
        if (id == null || id.isBlank()) return ItemStack.EMPTY;
        if (!id.contains("|")) {
            Identifier key = Identifier.tryParse(id);
            if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return ItemStack.EMPTY;
            Item item = BuiltInRegistries.ITEM.getValue(key);
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        }
        // Only the two suffix kinds key() produces are accepted, and the length bound mirrors
        // add().
        if (id.length() > 512 || (!id.contains("|p=") && !id.contains("|e="))) return ItemStack.EMPTY;
        // Tab contents must be populated before their display items are scanned below.
        CreativeModeTabs.tryRebuildTabContents(server.overworld().enabledFeatures(), true, server.registryAccess());
        CreativeModeTab search = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.SEARCH.identifier());
        if (search != null) {
            ItemStack result = findTemplate(search.getDisplayItems(), id);
            if (!result.isEmpty()) return result;
        }
        // Fallback scan: each shop category tab is checked, both its own display items and the
        // items it contributes to the search tab.
        for (ResourceKey<CreativeModeTab> key : ShopCategories.KEYS) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key.identifier());
            if (tab == null) continue;
            ItemStack result = findTemplate(tab.getDisplayItems(), id);
            if (!result.isEmpty()) return result;
            result = findTemplate(tab.getSearchTabDisplayItems(), id);
            if (!result.isEmpty()) return result;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Returns a one-count copy of the first entry whose key equals id, leaving the tab's own stack
     * untouched.
     */
    private static ItemStack findTemplate(Iterable<ItemStack> entries, String id) {
        for (ItemStack entry : entries) {
            if (id.equals(key(entry))) {
                ItemStack result = entry.copy();
                result.setCount(1);
                return result;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Uses Minecraft's searchable Creative inventory, supplemented with every registered item. */
    public static Map<String, ItemStack> searchEntries() {
        // Insertion order is kept: search-tab stacks come first in tab order, then leftover
        // registry items in registry order. No tab rebuild happens here, so the search tab is read
        // as it currently stands.
        LinkedHashMap<String, ItemStack> found = new LinkedHashMap<>();
        CreativeModeTab search = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.SEARCH.identifier());
        if (search != null) for (ItemStack stack : search.getDisplayItems()) add(found, stack);
        // Holds bare registry ids, so an item already listed through variants (such as potions) is
        // not listed again as a plain stack.
        Set<String> represented = new HashSet<>();
        for (ItemStack entry : found.values()) represented.add(BuiltInRegistries.ITEM.getKey(entry.getItem()).toString());
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || represented.contains(BuiltInRegistries.ITEM.getKey(item).toString())) continue;
            add(found, new ItemStack(item));
        }
        return found;
    }

    /**
     * Keyed by key(); putIfAbsent keeps the first stack seen for a key, so later duplicates are
     * ignored.
     */
    public static void add(Map<String, ItemStack> found, ItemStack entry) {
        if (entry == null || entry.isEmpty() || entry.getItem() == Items.AIR) return;
        String id = key(entry);
        Item item = entry.getItem();
        boolean special = item == Items.ENCHANTED_BOOK || item == Items.POTION || item == Items.SPLASH_POTION
                || item == Items.LINGERING_POTION || item == Items.TIPPED_ARROW;
        // A potion-like item or book whose key stayed bare is kept only if it equals the item's
        // default stack; customised or multi-enchantment variants are dropped.
        if (special && !id.contains("|") && !ItemStack.isSameItemSameComponents(entry, new ItemStack(item))) return;
        if (id.isBlank() || id.length() > 512) return;
        ItemStack template = entry.copy();
        template.setCount(1);
        found.putIfAbsent(id, template);
    }

}
