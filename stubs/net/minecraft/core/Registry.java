// Stand-in for Minecraft's Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Never frozen, so registering works at any time, whereas Minecraft throws once its registries
     * are frozen.
     */
    public <V extends T> V register(Identifier id, V value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        if (byId.putIfAbsent(id, holder) != null) throw new IllegalStateException("Duplicate registration of " + id);
        byValue.put(value, holder);
        return value;
    }

    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> valueKey) { return Optional.ofNullable(byId.get(valueKey.identifier())); }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> valueKey) {
        return get(valueKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key.identifier() + ": " + valueKey.identifier()));
    }

    public Holder.Reference<T> wrapAsHolder(T value) { return byValue.get(value); }

    @Override public Iterator<T> iterator() { return byId.values().stream().map(Holder.Reference::value).iterator(); }
}
