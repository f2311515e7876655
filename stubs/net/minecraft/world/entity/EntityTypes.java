// Stand-in for Minecraft's EntityTypes: the entity types the jobs meet.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;

public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<Mob> COW = mob("cow", MobCategory.CREATURE, 1.4F, 10);
    public static final EntityType<Mob> PIG = mob("pig", MobCategory.CREATURE, 0.9F, 10);
    public static final EntityType<Mob> SHEEP = mob("sheep", MobCategory.CREATURE, 1.3F, 8);
    public static final EntityType<Mob> CHICKEN = mob("chicken", MobCategory.CREATURE, 0.7F, 4);
    public static final EntityType<Mob> RABBIT = mob("rabbit", MobCategory.CREATURE, 0.5F, 3);
    public static final EntityType<Mob> COD = mob("cod", MobCategory.WATER_AMBIENT, 0.3F, 3);
    public static final EntityType<Mob> SALMON = mob("salmon", MobCategory.WATER_AMBIENT, 0.4F, 3);
    public static final EntityType<Mob> SQUID = mob("squid", MobCategory.WATER_CREATURE, 0.8F, 10);
    public static final EntityType<TamableAnimal> WOLF = register("wolf", new EntityType<>(TamableAnimal::new, MobCategory.CREATURE, 0.6F, 0.85F, 8));
    public static final EntityType<Mob> ZOMBIE = mob("zombie", MobCategory.MONSTER, 1.95F, 20);
    public static final EntityType<Mob> SKELETON = mob("skeleton", MobCategory.MONSTER, 1.99F, 20);
    public static final EntityType<Mob> CREEPER = mob("creeper", MobCategory.MONSTER, 1.7F, 20);
    public static final EntityType<Mob> IRON_GOLEM = mob("iron_golem", MobCategory.MISC, 2.7F, 100);
    public static final EntityType<Mob> SNOW_GOLEM = mob("snow_golem", MobCategory.MISC, 1.9F, 4);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", new EntityType<>(LightningBolt::new, MobCategory.MISC, 0F, 0F, 0));
    /**
     * No factory, so create gives null, whereas Minecraft's item type makes an ItemEntity.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(null, MobCategory.MISC, 0.25F, 0.25F, 0));
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", new EntityType<>(null, MobCategory.MISC, 0.25F, 0.25F, 0));
    public static final EntityType<ServerPlayer> PLAYER = register("player", new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F, 20));

    private static EntityType<Mob> mob(String id, MobCategory category, float height, float health) {
        // Every mob here is 0.9 wide, while Minecraft sizes each kind (a zombie 0.6, an iron golem
        // 1.4); heights and health match Minecraft.
        return register(id, new EntityType<>(Mob::new, category, 0.9F, height, health));
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), type);
    }
}
