// Stand-in for Minecraft's Player: profile, inventory, look direction, fishing bobber and vanilla experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private Vec3 look = new Vec3(0, 0, 1);
    public FishingHook fishing;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(EntityType<?> type, Level level, GameProfile profile) {
        super(type, level, profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    @Override public Component getName() { return Component.literal(profile.name()); }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    /** Players are not hurt in the stand-in world. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    public Vec3 getLookAngle() { return look; }

    public void setLookAngle(Vec3 direction) { look = direction.normalize(); }

    public Vec3 getEyePosition() { return position().add(0, 1.62, 0); }

    /** The first block (or water, if asked) along the look ray within reach. */
    public HitResult pick(double reach, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        BlockPos previous = BlockPos.containing(eye);
        // Samples the ray every 0.01 blocks and treats any non-air block as a full cube; Minecraft
        // clips against the actual block shapes.
        for (double travelled = 0; travelled <= reach; travelled += 0.01) {
            Vec3 point = eye.add(look.scale(travelled));
            BlockPos pos = BlockPos.containing(point);
            if (pos.equals(previous)) continue;
            BlockState state = level.getBlockState(pos);
            boolean water = level.getFluidState(pos).is(FluidTags.WATER);
            if (!state.isAir() && (!water || fluids)) {
                // The face is whichever side touches the previous cell, or UP if the ray crossed a
                // corner; Minecraft reports the face the ray actually struck.
                Direction face = Direction.UP;
                for (Direction direction : Direction.values()) if (pos.relative(direction).equals(previous)) face = direction;
                return new BlockHitResult(point, face, pos);
            }
            previous = pos;
        }
        return HitResult.miss(eye.add(look.scale(reach)));
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        // Only carries progress upward, so a negative amount leaves it below zero; Minecraft takes
        // levels away instead.
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void setExperienceLevels(int levels) { experienceLevel = levels; }

    public void setExperiencePoints(int points) {
        float needed = getXpNeededForNextLevel();
        experienceProgress = Math.max(0, Math.min(points, needed - 1)) / needed;
    }
}
