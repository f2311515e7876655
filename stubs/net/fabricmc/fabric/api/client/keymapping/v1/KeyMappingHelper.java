// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        // Duplicates overwrite here; Fabric throws.
        KeyMapping.ALL.put(keyMapping.getName(), keyMapping);
        return keyMapping;
    }
}
