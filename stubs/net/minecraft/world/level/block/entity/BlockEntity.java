// Stand-in for Minecraft's BlockEntity: extra data of a block; the stand-in world keeps none.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
