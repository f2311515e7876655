// Stand-in for Minecraft's DamageSources: makes the damage sources the jobs meet.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    /**
     * A shared singleton here, where the game builds its damage sources from each level's registry
     * access.
     */
    public static final DamageSources INSTANCE = new DamageSources();

    private DamageSources() {}

    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource fall() { return new DamageSource(DamageTypes.FALL, null); }

    public DamageSource lightningBolt() { return new DamageSource(DamageTypes.LIGHTNING_BOLT, null); }
}
