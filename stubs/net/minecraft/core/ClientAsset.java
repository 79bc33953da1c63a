// Stand-in for Minecraft's client assets: a texture and where it lies.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    record Texture(Identifier texturePath) implements ClientAsset {
    }
}
