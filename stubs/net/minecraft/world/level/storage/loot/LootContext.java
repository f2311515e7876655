// Stand-in for Minecraft's LootContext: the level and parameters of one loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

/**
 * No random source is kept, unlike the game's loot context.
 */
public class LootContext {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;

    public LootContext(ServerLevel level, Map<ContextKey<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public ServerLevel getLevel() { return level; }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) { return (T) params.get(key); }
}
