// Stand-in for Minecraft's Potions: a few potion kinds, registered as holders.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potions {
    private Potions() {}

    /**
     * Three potions only, with none of the game's others.
     */
    public static final Holder<Potion> WATER = register("water");
    public static final Holder<Potion> SWIFTNESS = register("swiftness");
    public static final Holder<Potion> HEALING = register("healing");

    private static Holder<Potion> register(String name) {
        return BuiltInRegistries.POTION.wrapAsHolder(BuiltInRegistries.POTION.register(Identifier.withDefaultNamespace(name), new Potion(name)));
    }
}
