// Stand-in for Minecraft's Property: a named block state property and its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;
    private final Function<String, T> parser;

    private Property(String name, List<T> values, Function<String, T> parser) {
        this.name = name;
        this.values = values;
        this.parser = parser;
    }

    public static Property<Integer> integer(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) values.add(i);
        return new Property<>(name, values, Integer::valueOf);
    }

    public static Property<Boolean> bool(String name) {
        return new Property<>(name, List.of(false, true), Boolean::valueOf);
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    /** The value written in a block string such as age=7, or null if it is not allowed. */
    public T parse(String text) {
        try {
            T value = parser.apply(text);
            return values.contains(value) ? value : null;
        } catch (NumberFormatException invalid) {
            return null;
        }
    }
}
