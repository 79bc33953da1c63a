// Stand-in for Fabric API's key mapping helper: binds the mapping so the game routes keys to it.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        KeyMapping.bind(mapping);
        return mapping;
    }
}
