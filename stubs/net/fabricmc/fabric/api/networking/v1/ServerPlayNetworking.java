// Stand-in for Fabric API's ServerPlayNetworking: server receivers, and payloads written for one player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.impl.networking.PacketQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasReceiver(Identifier id) { return RECEIVERS.containsKey(id); }

    /** True only if the player's client has the mod and registered a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.hasClientMod() && ClientPlayNetworking.hasReceiver(type.id());
    }

    /** Writes the payload with its codec; the player's client reads it back (the host's one client, if it plays this player). */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.clientboundPlay().encode(payload);
        if (!canSend(player, payload.type())) return;
        CustomPacketPayload read = PayloadTypeRegistry.clientboundPlay().decode(payload.type().id(), bytes);
        player.connection.sent.add(read);
        if (Minecraft.getInstance().player == player) PacketQueue.post(() -> ClientPlayNetworking.receive(read));
    }

    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier id, byte[] bytes) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (handler != null && player.connection != null && player.connection.isConnected()) {
            handler.receive(PayloadTypeRegistry.serverboundPlay().decode(id, bytes), new Context(player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {
    }
}
