// Stand-in for Fabric API's PayloadTypeRegistry: each payload type's StreamCodec, used to write and read it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        // Returns nothing here, whereas Fabric's registry returns the type paired with its codec;
        // both refuse a second codec for one id.
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
    }

    @SuppressWarnings("unchecked")
    private StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        StreamCodec<? super B, ?> codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Packet type " + id + " is not registered");
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec;
    }

    public byte[] encode(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new byte[0]);
        codec(payload.type().id()).encode(buffer, payload);
        return buffer.toByteArray();
    }

    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        return codec(id).decode(new RegistryFriendlyByteBuf(bytes));
    }
}
