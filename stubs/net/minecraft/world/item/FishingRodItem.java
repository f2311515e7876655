// Stand-in for Minecraft's FishingRodItem: casts a bobber onto the aimed water, or reels the cast bobber in.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class FishingRodItem extends Item {
    public FishingRodItem(int category) { super(category, 1); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.fishing != null) {
            player.fishing.retrieve(player.getMainHandItem());
            return InteractionResult.SUCCESS;
        }
        HitResult hit = player.pick(20.0, 0.0F, true);
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK || !(level instanceof ServerLevel server)) {
            return InteractionResult.PASS;
        }
        BlockPos pos = block.getBlockPos();
        if (!level.getFluidState(pos).is(FluidTags.WATER)) pos = pos.relative(block.getDirection());
        // Places the bobber directly on the aimed water; Minecraft throws it as a projectile that
        // flies and falls.
        FishingHook hook = new FishingHook(player, server);
        hook.setPos(pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5);
        player.fishing = hook;
        level.addFreshEntity(hook);
        return InteractionResult.SUCCESS;
    }
}
