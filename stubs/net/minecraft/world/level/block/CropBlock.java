// Stand-in for Minecraft's CropBlock: a crop that grows by age on farmland.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class CropBlock extends Block {
    private final Property<Integer> age;

    public CropBlock(Property<Integer> age) {
        super(age);
        this.age = age;
        survivesOn(ground -> ground.is(Blocks.FARMLAND));
    }

    /**
     * The highest age is read from the property's last value, where the game fixes it at 7 and
     * subclasses override it.
     */
    public int getMaxAge() { return age.getPossibleValues().get(age.getPossibleValues().size() - 1); }

    public int getAge(BlockState state) { return state.getValue(age); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    public BlockState getStateForAge(int value) { return defaultBlockState().setValue(age, value); }
}
