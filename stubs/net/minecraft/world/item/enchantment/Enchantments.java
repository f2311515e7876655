// Stand-in for Minecraft's Enchantments: keys of the enchantments the game knows, registered with their names.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    private Enchantments() {}

    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", "Efficiency", 5);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", "Fortune", 3);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", "Silk Touch", 1);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", "Sharpness", 5);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", "Unbreaking", 3);

    private static ResourceKey<Enchantment> register(String id, String name, int maxLevel) {
        Identifier key = Identifier.withDefaultNamespace(id);
        // Registers at class load into a built-in registry; Minecraft's enchantments come from
        // data-driven registries.
        BuiltInRegistries.ENCHANTMENT.register(key, new Enchantment(name, maxLevel));
        return ResourceKey.create(Registries.ENCHANTMENT, key);
    }
}
