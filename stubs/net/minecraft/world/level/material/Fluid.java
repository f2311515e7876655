// Stand-in for Minecraft's Fluid: a fluid kind with its tags and the block that holds it.
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final Supplier<BlockState> block;
    private final FluidState state = new FluidState(this);

    public Fluid(Set<TagKey<Fluid>> tags, Supplier<BlockState> block) {
        this.tags = tags;
        this.block = block;
    }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    public FluidState defaultFluidState() { return state; }

    BlockState legacyBlock() { return block.get(); }
}
