// Stand-in for Minecraft's BlockStateProperties: the block state properties the game's blocks use.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    /**
     * A few of the game's properties, all built as one Property class.
     */
    public static final Property<Integer> AGE_2 = Property.integer("age", 0, 2);
    public static final Property<Integer> AGE_3 = Property.integer("age", 0, 3);
    public static final Property<Integer> AGE_7 = Property.integer("age", 0, 7);
    public static final Property<Integer> STAGE = Property.integer("stage", 0, 1);
    public static final Property<Boolean> BERRIES = Property.bool("berries");
    public static final Property<Boolean> PERSISTENT = Property.bool("persistent");
}
