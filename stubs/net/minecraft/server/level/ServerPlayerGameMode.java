// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, breaking blocks and using them.
package net.minecraft.server.level;

import java.util.List;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    public void changeGameModeForPlayer(GameType type) { gameType = type; }

    /** Drops via Block.getDrops (survival, correct tool), sets air, pops the drops, fires AFTER. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.WATER) || gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE) return false;
        List<ItemStack> drops = gameType != GameType.CREATIVE && player.hasCorrectToolForDrops(state)
                ? Block.getDrops(state, level, pos, level.getBlockEntity(pos), player, player.getMainHandItem().copy()) : List.of();
        if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) return false;
        for (ItemStack drop : drops) Block.popResource(level, pos, drop);
        // Fabric's BEFORE event is never fired, so nothing can cancel the break, the tool takes no
        // wear, and AFTER gets null where Fabric passes the removed block entity.
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, null);
        return true;
    }

    /** UseBlockCallback first; if every listener passes, the block's own use. */
    public InteractionResult useItemOn(BlockHitResult hit) {
        ServerLevel level = player.level();
        // Main hand only, and the held item's own use is never tried as it is in Minecraft.
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        if (result != InteractionResult.PASS || gameType == GameType.SPECTATOR) return result;
        BlockState state = level.getBlockState(hit.getBlockPos());
        return state.getBlock().useWithoutItem(state, level, hit.getBlockPos(), player);
    }
}
