// Stand-in for Minecraft's DamageSource: the damage kind and the entity responsible, if any.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    /**
     * This one entity is both the causing and the direct entity, unlike the game, which keeps the
     * two apart.
     */
    private final Entity entity;

    public DamageSource(ResourceKey<DamageType> type, Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }

    public Entity getEntity() { return entity; }

    @Override public String toString() { return type.identifier().getPath() + (entity == null ? "" : " by " + entity.getName().getString()); }
}
