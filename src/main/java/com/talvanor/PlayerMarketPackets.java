/*
 * Declares the two custom payloads: Request carries an operation, target and value string, and
 * Snapshot carries one JSON string. Each codec writes and reads fields in the same order with the
 * same maximum lengths. If those limits differ between the two sides, a string the sender allows
 * can fail to decode.
 */
package com.talvanor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PlayerMarketPackets {
    private PlayerMarketPackets() {
    }

    public record Request(String operation, String target, String value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "market_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
            (buffer, request) -> {
                // Limits of 24, 128 and 1024 characters must match the reader below; readUtf
                // rejects longer strings.
                buffer.writeUtf(request.operation(), 24);
                buffer.writeUtf(request.target(), 128);
                buffer.writeUtf(request.value(), 1024);
            },
            buffer -> new Request(buffer.readUtf(24), buffer.readUtf(128), buffer.readUtf(1024))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "market_snapshot"));
        /**
         * Caps snapshot JSON at 240,000 characters on both write and read, so a larger state
         * cannot be sent in one snapshot.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
            (buffer, snapshot) -> buffer.writeUtf(snapshot.json(), 240_000),
            buffer -> new Snapshot(buffer.readUtf(240_000))
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
