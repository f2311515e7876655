// Stand-in for Minecraft's LightningBolt: on its first tick it hurts the living entities within 3 blocks, then ends.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private ServerPlayer cause;

    public LightningBolt(EntityType<LightningBolt> type, Level level) { super(type, level); }

    public void setCause(ServerPlayer cause) { this.cause = cause; }

    @Override public void tick() {
        if (level instanceof ServerLevel server) {
            for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0), LivingEntity::isAlive)) {
                hit.hurtServer(server, damageSources().lightningBolt(), 5.0F);
            }
        }
        discard();
    }
}
