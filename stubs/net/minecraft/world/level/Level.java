// Stand-in for Minecraft's Level: block states by position (air where unset) and the entities in the world.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class Level {
    public static final int MIN_Y = -64, MAX_Y = 320;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Seeded with 0, so each Level repeats the same sequence; Minecraft's is not fixed.
     */
    private final RandomSource random = RandomSource.create(0L);

    public Level() { BuiltInRegistries.bootstrap(); }

    /**
     * Checks only the height range; Minecraft also needs the chunk loaded and takes the range from
     * the dimension.
     */
    public boolean isLoaded(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() < MAX_Y; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /** True when the state at the position changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Ignores the flags, so no neighbour or client updates follow; Minecraft acts on them.
        if (!isLoaded(pos) || getBlockState(pos) == state) return false;
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos.immutable(), state);
        return true;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** The stand-in world keeps no block entities. */
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) { entities.remove(entity); }

    public List<Entity> getEntities() { return List.copyOf(entities); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, entity -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.VANILLA; }

    public RandomSource getRandom() { return random; }
}
