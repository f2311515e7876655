/*
 * Declares the three custom network payloads the item shop exchanges: a JSON snapshot string, a
 * balance value, and a player action made of operation, item id and value strings. Each record
 * pairs a payload type id in the shop's namespace with a codec. Every codec writes and reads
 * fields in the same order with the same length caps, so changing a cap or field order on one side
 * alone breaks decoding.
 */
package com.talvanor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ShopPackets {
    private ShopPackets() {}

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "snapshot"));
        /**
         * The same maximum string length is passed to writeUtf and readUtf.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of((buf, value) -> buf.writeUtf(value.json(), 262144), buf -> new Snapshot(buf.readUtf(262144)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record BalanceUpdate(long balance) implements CustomPacketPayload {
        public static final Type<BalanceUpdate> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "balance_update"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BalanceUpdate> CODEC = StreamCodec.of((buf, value) -> buf.writeLong(value.balance()), buf -> new BalanceUpdate(buf.readLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Action(String operation, String itemId, String value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "action"));
        /**
         * Field caps: operation 24 characters, itemId 512 (the same bound ShopCatalog uses for
         * keys), value 4096.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeUtf(value.operation(), 24);
            buf.writeUtf(value.itemId(), 512);
            buf.writeUtf(value.value(), 4096);
        }, buf -> new Action(buf.readUtf(24), buf.readUtf(512), buf.readUtf(4096)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
