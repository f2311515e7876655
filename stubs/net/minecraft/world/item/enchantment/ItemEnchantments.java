// Stand-in for Minecraft's ItemEnchantments: enchantments and their levels on an item or book.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    /** Stored as a map of enchantment id to level. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments value) {
            Map<String, T> levels = new LinkedHashMap<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : value.entrySet()) {
                levels.put(entry.getKey().unwrapKey().orElseThrow().identifier().toString(), ops.createInt(entry.getIntValue()));
            }
            return DataResult.success(ops.createMap(levels));
        }

        @Override public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            // A single entry list here becomes an error, as does any input that is not a map.
            Map<String, T> levels = ops.getMapValues(input).result().orElse(null);
            if (levels == null) return DataResult.error("Not an enchantment map");
            Mutable out = new Mutable(EMPTY);
            for (Map.Entry<String, T> entry : levels.entrySet()) {
                Enchantment enchantment = BuiltInRegistries.ENCHANTMENT.getValue(Identifier.tryParse(entry.getKey()));
                int level = ops.getNumberValue(entry.getValue()).result().map(Number::intValue).orElse(0);
                // Only levels below 1 are rejected; the game's codec also rejects levels above
                // 255.
                if (enchantment == null || level < 1) return DataResult.error("Bad enchantment " + entry.getKey());
                out.set(BuiltInRegistries.ENCHANTMENT.wrapAsHolder(enchantment), level);
            }
            return DataResult.success(out.toImmutable());
        }
    };

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    public int size() { return enchantments.size(); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return enchantments.object2IntEntrySet(); }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    @Override public boolean equals(Object other) { return other instanceof ItemEnchantments that && that.enchantments.equals(enchantments); }

    @Override public int hashCode() { return enchantments.hashCode(); }

    @Override public String toString() { return enchantments.toString(); }

    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments from) { this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments); }

        public void set(Holder<Enchantment> enchantment, int level) {
            // A positive level is stored as given, unlike the game, which caps it at 255.
            if (level <= 0) enchantments.removeInt(enchantment); else enchantments.put(enchantment, level);
        }

        public void removeIf(Predicate<Holder<Enchantment>> filter) { enchantments.keySet().removeIf(filter); }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments)); }
    }
}
