// Stand-in for Minecraft's BuiltInLootTables: the fishing tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BuiltInLootTables {
    private BuiltInLootTables() {}

    /**
     * Only the four fishing tables, out of the game's many.
     */
    public static final ResourceKey<LootTable> FISHING = create("gameplay/fishing");
    public static final ResourceKey<LootTable> FISHING_FISH = create("gameplay/fishing/fish");
    public static final ResourceKey<LootTable> FISHING_JUNK = create("gameplay/fishing/junk");
    public static final ResourceKey<LootTable> FISHING_TREASURE = create("gameplay/fishing/treasure");

    private static ResourceKey<LootTable> create(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
