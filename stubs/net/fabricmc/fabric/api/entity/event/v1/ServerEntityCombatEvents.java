// Stand-in for Fabric API's ServerEntityCombatEvents: AFTER_KILLED_OTHER_ENTITY, fired when an entity kills another.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ServerEntityCombatEvents {
    private ServerEntityCombatEvents() {}

    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = new Event<>(listeners -> (level, killer, victim, source) -> {
        for (AfterKilledOtherEntity listener : listeners) listener.afterKilledOtherEntity(level, killer, victim, source);
    });

    @FunctionalInterface
    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(ServerLevel level, Entity killer, LivingEntity victim, DamageSource source);
    }
}
