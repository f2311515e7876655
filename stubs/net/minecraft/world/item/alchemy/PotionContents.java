// Stand-in for Minecraft's PotionContents: the potion of a bottle or arrow and any custom overrides.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Custom effects are plain strings in this stub, where the game keeps mob effect instances.
 */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<String> customEffects,
                             Optional<String> customName) {
    /** Stores the potion id; custom colours, effects and names are not kept by the stand-in. */
    public static final Codec<PotionContents> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PotionContents contents) {
            // Without a potion this gives an error, where the game's codec still writes the other
            // fields.
            return contents.potion().isPresent()
                    ? DataResult.success(ops.createString(contents.potion().get().unwrapKey().orElseThrow().identifier().toString()))
                    : DataResult.error("Potion contents without a potion");
        }

        @Override public <T> DataResult<PotionContents> parse(DynamicOps<T> ops, T input) {
            Identifier id = Identifier.tryParse(ops.getStringValue(input).result().orElse(""));
            Potion potion = BuiltInRegistries.POTION.getValue(id);
            return potion == null ? DataResult.error("Unknown potion " + id)
                    : DataResult.success(new PotionContents(BuiltInRegistries.POTION.wrapAsHolder(potion)));
        }
    };

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of(), Optional.empty());
    }
}
