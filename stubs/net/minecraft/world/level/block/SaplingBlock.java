// Stand-in for Minecraft's SaplingBlock: a sapling that grows a plain tree of its species at once.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class SaplingBlock extends Block {
    public static final Property<Integer> STAGE = BlockStateProperties.STAGE;
    private final Supplier<Block> log;
    private final Supplier<Block> leaves;

    public SaplingBlock(Supplier<Block> log, Supplier<Block> leaves) {
        super(STAGE);
        this.log = log;
        this.leaves = leaves;
        survivesOn(ground -> ground.is(BlockTags.DIRT));
    }

    /** Stage 0 becomes stage 1; a stage 1 sapling becomes a five-log tree with a leaf crown. */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            level.setBlock(pos, state.setValue(STAGE, 1), 4);
            return;
        }
        // Minecraft grows a species-shaped tree through its tree grower and can fail for lack of
        // room; this ignores random, always builds one fixed shape and writes logs over whatever
        // stands in the trunk column.
        for (int dy = 3; dy <= 5; dy++) {
            int radius = dy == 5 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) == radius && Math.abs(dz) == radius) continue;
                BlockPos leaf = pos.offset(dx, dy, dz);
                if (level.getBlockState(leaf).isAir()) level.setBlock(leaf, leaves.get().defaultBlockState(), 3);
            }
        }
        for (int dy = 0; dy < 5; dy++) level.setBlock(pos.above(dy), log.get().defaultBlockState(), 3);
    }
}
