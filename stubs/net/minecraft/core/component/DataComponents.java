// Stand-in for Minecraft's DataComponents: the item data the mod reads (potion contents and enchantments).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private DataComponents() {}

    public static final Map<String, DataComponentType<?>> BY_ID = new LinkedHashMap<>();
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("minecraft:potion_contents", new DataComponentType<>("minecraft:potion_contents", PotionContents.CODEC));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("minecraft:enchantments", new DataComponentType<>("minecraft:enchantments", ItemEnchantments.CODEC));
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("minecraft:stored_enchantments", new DataComponentType<>("minecraft:stored_enchantments", ItemEnchantments.CODEC));

    private static <T> DataComponentType<T> register(String id, DataComponentType<T> type) {
        BY_ID.put(id, type);
        return type;
    }
}
