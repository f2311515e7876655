// Stand-in for Minecraft's FluidState: the fluid at a position (empty for most blocks).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    /** The block this fluid stands as on its own: water, or air for no fluid. */
    public BlockState createLegacyBlock() { return fluid.legacyBlock(); }
}
