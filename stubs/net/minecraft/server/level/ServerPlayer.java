// Stand-in for Minecraft's ServerPlayer: a connected player on the server, with chat, permissions and game mode.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private boolean operator;
    /** Every chat line this player received; action-bar lines start with "[action bar] ". */
    public final List<String> chat = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(EntityTypes.PLAYER, level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) level; }

    public void setOperator(boolean operator) { this.operator = operator; }

    /**
     * Grants every permission to an operator and none otherwise, with none of Minecraft's
     * permission levels.
     */
    public PermissionSet permissions() { return permission -> operator; }

    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    public void setGameMode(GameType type) { gameMode.changeGameModeForPlayer(type); }

    public void sendSystemMessage(Component message, boolean overlay) {
        String line = (overlay ? "[action bar] " : "") + message.getString();
        chat.add(line);
        server.console.accept("[" + getGameProfile().name() + "] " + line);
    }

    /** A melee hit with the held item: swords 7, axes 9, other items 1. */
    public boolean attack(Entity target) {
        ItemStack held = getMainHandItem();
        // Fixed amounts, with no attribute damage, cooldown, critical hits or enchantments;
        // Minecraft's attack returns nothing, while this returns whether the hit hurt.
        float damage = held.is(ItemTags.SWORDS) ? 7 : held.is(ItemTags.AXES) ? 9 : 1;
        return target instanceof LivingEntity living && living.hurtServer(level(), damageSources().playerAttack(this), damage);
    }
}
