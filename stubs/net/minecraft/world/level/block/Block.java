// Stand-in for Minecraft's Block: a block kind with its properties, tags, survival rule, use and loot.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class Block {
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState defaultState;
    private boolean requiresTool;
    private boolean solid = true;
    private Fluid fluid = Fluids.EMPTY;
    private Predicate<BlockState> soil;

    public Block(Property<?>... properties) {
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().get(0));
        defaultState = stateWith(values);
    }

    @SafeVarargs
    public final Block tag(TagKey<Block>... added) {
        tags.addAll(List.of(added));
        return this;
    }

    public Block requiringTool() {
        requiresTool = true;
        return this;
    }

    /** Not a full block: plants, crops, air and water. */
    public Block notSolid() {
        solid = false;
        return this;
    }

    public Block holding(Fluid held) {
        fluid = held;
        return this;
    }

    public Block survivesOn(Predicate<BlockState> ground) {
        soil = ground;
        notSolid();
        return this;
    }

    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), copy -> new BlockState(this, new LinkedHashMap<>(values)));
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public List<Property<?>> getProperties() { return properties; }

    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }

    public boolean requiresTool() { return requiresTool; }

    public boolean isSolid() { return solid; }

    public Fluid fluid() { return fluid; }

    public Item asItem() { return Item.byBlock(this); }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        // Minecraft's Block accepts any ground by default and leaves such rules to subclasses;
        // here any block given a survivesOn rule checks only the state directly below it.
        return soil == null || soil.test(level.getBlockState(pos.below()));
    }

    /** Using the block with an empty or unrelated hand. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        return InteractionResult.PASS;
    }

    public ResourceKey<LootTable> getLootTable() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(id.getNamespace(), "blocks/" + id.getPath()));
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity entity, ItemStack tool) {
        Map<ContextKey<?>, Object> params = new HashMap<>();
        params.put(LootContextParams.BLOCK_STATE, state);
        params.put(LootContextParams.ORIGIN, new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        params.put(LootContextParams.TOOL, tool);
        if (entity != null) params.put(LootContextParams.THIS_ENTITY, entity);
        if (blockEntity != null) params.put(LootContextParams.BLOCK_ENTITY, blockEntity);
        List<ItemStack> drops = new ArrayList<>();
        Holder<LootTable> table = LootTable.get(state.getBlock().getLootTable());
        table.value().getRandomItems(new LootContext(level, params), drops::add);
        return drops;
    }

    /** Drops a stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft's popResource, which offsets the item randomly within the block and
        // drops nothing on the client side or when the block-drops game rule is off, this always
        // spawns the item at one fixed point, a quarter block up from the block's base.
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack);
        level.addFreshEntity(item);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
