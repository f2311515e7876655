// Stand-in for Minecraft's Timelines: the overworld day of 24,000 ticks.
package net.minecraft.world.timeline;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Timelines {
    private Timelines() {}

    public static final ResourceKey<Timeline> OVERWORLD_DAY = register("overworld_day", 24_000L);

    private static ResourceKey<Timeline> register(String name, long period) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.TIMELINE.register(id, new Timeline(period));
        return ResourceKey.create(Registries.TIMELINE, id);
    }
}
