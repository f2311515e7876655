// Stand-in for Minecraft's FeatureFlagSet: the enabled experimental features (none in the stand-in world).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
