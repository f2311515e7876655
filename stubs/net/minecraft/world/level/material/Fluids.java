// Stand-in for Minecraft's Fluids: no fluid, and water.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    private Fluids() {}

    /**
     * Only no fluid and still water; no lava or flowing water.
     */
    public static final Fluid EMPTY = new Fluid(Set.of(), () -> Blocks.AIR.defaultBlockState());
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER), () -> Blocks.WATER.defaultBlockState());
}
