// Stand-in for Minecraft's LivingEntity: health, damage, death events and death loot.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public abstract class LivingEntity extends Entity {
    private float health;
    private Player lastHurtByPlayer;

    protected LivingEntity(EntityType<?> type, Level level, UUID uuid) {
        super(type, level, uuid);
        health = type.getMaxHealth();
    }

    protected LivingEntity(EntityType<?> type, Level level) { this(type, level, UUID.randomUUID()); }

    public float getHealth() { return health; }

    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || amount <= 0) return false;
        if (source.getEntity() instanceof Player player) lastHurtByPlayer = player;
        // Takes the full amount off health; Minecraft first applies armor, effects and the
        // invulnerability time after a hit.
        health = Math.max(0, health - amount);
        if (health <= 0) die(level, source);
        return true;
    }

    /** The killer is told first, then the death loot drops, then AFTER_DEATH fires and the body is removed. */
    protected void die(ServerLevel level, DamageSource source) {
        if (source.getEntity() != null) {
            ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(level, source.getEntity(), this, source);
        }
        getLootTable().ifPresent(key -> {
            Map<ContextKey<?>, Object> params = new HashMap<>();
            params.put(LootContextParams.THIS_ENTITY, this);
            params.put(LootContextParams.ORIGIN, position());
            params.put(LootContextParams.DAMAGE_SOURCE, source);
            if (source.getEntity() != null) params.put(LootContextParams.ATTACKING_ENTITY, source.getEntity());
            if (lastHurtByPlayer != null) params.put(LootContextParams.LAST_DAMAGE_PLAYER, lastHurtByPlayer);
            List<ItemStack> drops = new ArrayList<>();
            LootTable.get(key).value().getRandomItems(new LootContext(level, params), drops::add);
            // Only loot-table items drop; Minecraft also drops experience orbs for a player's
            // kill.
            for (ItemStack drop : drops) level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), drop));
        });
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        // Removes the body at once; Minecraft keeps it for a short death animation first.
        discard();
    }
}
