/*
 * Mixin accessor that exposes a setter for the fishing hook's private nibble field.
 */
package com.talvanor.mixin;

import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FishingHook.class)
public interface FishingHookAccessor { @Accessor("nibble") void talvaNor$setNibble(int nibble); }
