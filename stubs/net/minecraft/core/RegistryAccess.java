// Stand-in for Minecraft's RegistryAccess: every registry of the game, looked up by registry key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();
    private final Map<Identifier, Registry<?>> registries = new HashMap<>();

    private RegistryAccess() {}

    public void add(Registry<?> registry) { registries.put(registry.key().identifier(), registry); }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Calls BuiltInRegistries.bootstrap before each lookup, which Minecraft's RegistryAccess
        // does not do.
        BuiltInRegistries.bootstrap();
        Registry<?> registry = registries.get(key.identifier());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return (Registry<T>) registry;
    }

    public <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return lookupOrThrow(ResourceKey.<T>createRegistryKey(key.registry())).get(key);
    }
}
