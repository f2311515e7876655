// Stand-in for Minecraft's Entity: an id, a UUID, a type, a position and motion in a level.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId;
    private final EntityType<?> type;
    protected final Level level;
    private final UUID uuid;
    private final int id = ++nextId;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level, UUID uuid) {
        this.type = type;
        this.level = level;
        this.uuid = uuid;
    }

    protected Entity(EntityType<?> type, Level level) { this(type, level, UUID.randomUUID()); }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public int getId() { return id; }

    public boolean isAlive() { return !removed; }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public float getBbHeight() { return type.getHeight(); }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    /**
     * Checks the fluid at the entity's block on each call, whereas Minecraft reads a flag its tick
     * updates from the whole bounding box.
     */
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }

    public Optional<ResourceKey<LootTable>> getLootTable() { return type.getDefaultLootTable(); }

    public DamageSources damageSources() { return DamageSources.INSTANCE; }

    /**
     * Built from the type's registry path; Minecraft's name uses a custom name if set, else the
     * type's translated description.
     */
    public Component getName() { return Component.literal(Item.readable(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath())); }

    /** One game tick of this entity; most stand-in entities stay where they are. */
    public void tick() {
    }
}
