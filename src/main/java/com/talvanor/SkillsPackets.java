/*
 * Declares four custom payload records, each with a namespaced Type and a StreamCodec that writes
 * and reads its fields. Each reader must consume fields in exactly the order, and with the same
 * length limits, that its writer uses, or decoding misaligns.
 */
package com.talvanor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class SkillsPackets {
    private SkillsPackets() {}

    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "skills_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
            (b,p)->b.writeUtf(p.json(),131072), b->new Snapshot(b.readUtf(131072)));
        /**
         * Returning the shared TYPE lets the network layer match the payload to its registered
         * codec.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ProgressGain(
        int skillId, String skillName, long amount, int prestige, int level, long xp, long required
    ) implements CustomPacketPayload {
        public static final Type<ProgressGain> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "skill_xp_gain"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ProgressGain> CODEC = StreamCodec.of((b,p)->{
            // Ints go out as VarInts and longs as fixed eight-byte values, and the skill name is
            // limited to 48 characters.
            b.writeVarInt(p.skillId()); b.writeUtf(p.skillName(),48); b.writeLong(p.amount());
            b.writeVarInt(p.prestige()); b.writeVarInt(p.level()); b.writeLong(p.xp()); b.writeLong(p.required());
        }, b->new ProgressGain(b.readVarInt(),b.readUtf(48),b.readLong(),b.readVarInt(),b.readVarInt(),b.readLong(),b.readLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SeasonStarted(long seasonNumber) implements CustomPacketPayload {
        public static final Type<SeasonStarted> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "season_started"));
        /**
         * VarLong keeps small season numbers short on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SeasonStarted> CODEC = StreamCodec.of((b,p)->b.writeVarLong(p.seasonNumber()), b->new SeasonStarted(b.readVarLong()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Action(String action, String value) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Identifier.fromNamespaceAndPath("survival_economy_item_shop", "skills_action"));
        /**
         * The action name is limited to 36 characters and the value to 2048, and a longer string
         * fails encoding or decoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b,p)->{b.writeUtf(p.action(),36); b.writeUtf(p.value(),2048);}, b->new Action(b.readUtf(36),b.readUtf(2048)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
