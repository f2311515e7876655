// Stand-in for Minecraft's RegistryOps: a DynamicOps that also carries the registries values refer to.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.RegistryAccess;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final RegistryAccess registries;

    private RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, RegistryAccess registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public RegistryAccess registries() { return registries; }

    @Override public T createString(String value) { return delegate.createString(value); }

    @Override public T createInt(int value) { return delegate.createInt(value); }

    @Override public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }

    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override public DataResult<Map<String, T>> getMapValues(T input) { return delegate.getMapValues(input); }
}
