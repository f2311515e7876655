// Stand-in for Minecraft's MinecraftServer: the world folder, the overworld, the players and the command dispatcher.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final boolean singleplayer;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private GameProfile singleplayerProfile;
    /** Where chat, action-bar and server lines go as they happen. */
    public Consumer<String> console = line -> {};

    public MinecraftServer(Path worldDir, boolean singleplayer) {
        this.worldDir = worldDir;
        this.singleplayer = singleplayer;
        this.overworld = new ServerLevel(this);
    }

    public ServerLevel overworld() { return overworld; }

    public Path getWorldPath(LevelResource resource) { return LevelResource.ROOT == resource ? worldDir : worldDir.resolve(resource.id()); }

    public PlayerList getPlayerList() { return playerList; }

    public boolean isSingleplayer() { return singleplayer; }

    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }

    public void setSingleplayerProfile(GameProfile profile) { singleplayerProfile = profile; }

    public RegistryAccess registryAccess() { return overworld.registryAccess(); }

    public CommandDispatcher<CommandSourceStack> getCommands() { return dispatcher; }

    /** Game time advances by one, entities tick, then END_SERVER_TICK fires. */
    public void tickServer() {
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
