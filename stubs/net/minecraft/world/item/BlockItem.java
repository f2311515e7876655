// Stand-in for Minecraft's BlockItem: an item that stands for a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, int category) {
        super(category, 64);
        this.block = block;
        Item.mapBlock(block, this);
    }

    public Block getBlock() { return block; }
}
