// Stand-in for Minecraft's BlockState: a block with its property values; equal states are the same object.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + this);
        @SuppressWarnings("unchecked") T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + this);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        // The value is not checked against the property's allowed values here, whereas Minecraft
        // throws for a value outside them.
        changed.put(property, value);
        return block.stateWith(changed);
    }

    public boolean canSurvive(Level level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    /**
     * The face is ignored here: Minecraft tests the shape of that side, while this answers only
     * whether the block is solid.
     */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction direction) { return block.isSolid(); }

    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    public boolean requiresCorrectToolForDrops() { return block.requiresTool(); }

    @Override public String toString() {
        String id = BuiltInRegistries.BLOCK.getKey(block).toString();
        return values.isEmpty() ? id : id + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + entry.getValue()).collect(Collectors.joining(",", "[", "]"));
    }
}
