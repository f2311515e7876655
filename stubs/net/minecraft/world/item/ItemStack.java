// Stand-in for Minecraft's ItemStack: an item, a count and item data, with the codec that saves it.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new LinkedHashMap<>());

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error("Empty ItemStack not allowed");
            Map<String, T> fields = new LinkedHashMap<>();
            fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            fields.put("count", ops.createInt(stack.count));
            if (!stack.components.isEmpty()) {
                Map<String, T> encoded = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                    encoded.put(entry.getKey().id(), encode(ops, entry.getKey(), entry.getValue()));
                }
                fields.put("components", ops.createMap(encoded));
            }
            return DataResult.success(ops.createMap(fields));
        }

        @SuppressWarnings("unchecked")
        private <T, V> T encode(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
            return type.codec().encodeStart(ops, (V) value).getOrThrow();
        }

        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Map<String, T> fields = ops.getMapValues(input).result().orElse(null);
            if (fields == null || !fields.containsKey("id")) return DataResult.error("Not an item stack: " + input);
            Identifier id = Identifier.tryParse(ops.getStringValue(fields.get("id")).result().orElse(""));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error("Unknown item: " + id);
            // Takes any whole count, including zero, negatives or more than 99; Minecraft's codec
            // rejects counts outside 1 to 99.
            int count = fields.containsKey("count") ? ops.getNumberValue(fields.get("count")).result().map(Number::intValue).orElse(1) : 1;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
            if (fields.containsKey("components")) {
                Map<String, T> components = ops.getMapValues(fields.get("components")).result().orElse(Map.of());
                for (Map.Entry<String, T> entry : components.entrySet()) {
                    DataComponentType<?> type = DataComponents.BY_ID.get(entry.getKey());
                    if (type == null) return DataResult.error("Unknown component: " + entry.getKey());
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.result().isEmpty()) return DataResult.error("Bad component: " + entry.getKey());
                    stack.components.put(type, value.result().get());
                }
            }
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) { this(item, count, new LinkedHashMap<>()); }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components)); }

    public ItemStack copyWithCount(int newCount) {
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    /**
     * Holds only components set on this stack; Minecraft also reports the item's default
     * components, such as its max stack size, which here comes from Item alone, so a stack cannot
     * override it.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return;
        if (value == null) components.remove(type); else components.put(type, value);
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().isIn(tag); }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(state); }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && Objects.equals(first.components, second.components);
    }

    @Override public String toString() { return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components.values()); }
}
