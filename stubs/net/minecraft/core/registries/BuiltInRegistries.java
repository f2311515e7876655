// Stand-in for Minecraft's BuiltInRegistries: the static registries, filled when the game bootstraps.
package net.minecraft.core.registries;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Potion> POTION = new Registry<>(Registries.POTION);
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT);
    public static final Registry<Timeline> TIMELINE = new Registry<>(Registries.TIMELINE);
    private static boolean bootstrapped;

    /** Loads every block, item, entity type, tab, potion, enchantment and timeline, once. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.AIR);
        Objects.requireNonNull(EntityTypes.PIG);
        Objects.requireNonNull(Potions.WATER);
        Objects.requireNonNull(Enchantments.FORTUNE);
        Objects.requireNonNull(Timelines.OVERWORLD_DAY);
        Objects.requireNonNull(CreativeModeTabs.SEARCH);
        for (Registry<?> registry : new Registry<?>[] {BLOCK, ITEM, ENTITY_TYPE, CREATIVE_MODE_TAB, POTION, ENCHANTMENT, TIMELINE}) {
            RegistryAccess.BUILTIN.add(registry);
        }
    }
}
