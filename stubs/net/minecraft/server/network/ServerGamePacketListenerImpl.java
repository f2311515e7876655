// Stand-in for Minecraft's ServerGamePacketListenerImpl: one player's connection, with or without the client mod.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final boolean clientMod;
    private boolean connected = true;
    private String disconnectReason;
    /** Every payload written to this player's client, as that client reads it back. */
    public final List<CustomPacketPayload> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, boolean clientMod) {
        this.server = server;
        this.player = player;
        this.clientMod = clientMod;
    }

    public boolean hasClientMod() { return clientMod; }

    public boolean isConnected() { return connected; }

    public String getDisconnectReason() { return disconnectReason; }

    /** Closes the connection once: the player leaves the list and DISCONNECT fires. */
    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectReason = reason.getString();
        server.getPlayerList().remove(player);
        server.console.accept(player.getGameProfile().name() + " was disconnected: " + disconnectReason);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
    }
}
