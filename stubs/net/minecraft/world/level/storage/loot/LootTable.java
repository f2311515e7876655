// Stand-in for Minecraft's LootTable: rolls its stand-in drops, then lets MODIFY_DROPS change them.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private static final Map<ResourceKey<LootTable>, Holder.Reference<LootTable>> TABLES = new HashMap<>();
    private final ResourceKey<LootTable> key;
    private Holder<LootTable> holder;

    private LootTable(ResourceKey<LootTable> key) { this.key = key; }

    public static Holder<LootTable> get(ResourceKey<LootTable> key) {
        // Any key yields a table here, made on first lookup; Minecraft reads its tables from data
        // packs.
        return TABLES.computeIfAbsent(key, k -> {
            LootTable table = new LootTable(k);
            Holder.Reference<LootTable> reference = new Holder.Reference<>(k, table);
            table.holder = reference;
            return reference;
        });
    }

    public void getRandomItems(LootContext context, Consumer<ItemStack> output) {
        List<ItemStack> drops = VanillaLoot.roll(key.identifier().getPath(), context);
        LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(holder, context, drops);
        for (ItemStack drop : drops) if (!drop.isEmpty()) output.accept(drop);
    }
}
