// Stand-in for Minecraft's DataComponentType: a kind of item data with the codec that stores it.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public record DataComponentType<T>(String id, Codec<T> codec) {
}
