// Stand-in for Minecraft's skin manager. The skin service is a sign-in service that is not
// rebuilt here: a lookup never yields a skin, so callers fall back to the default skins.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.PlayerSkin;

public final class SkinManager {
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        return () -> null;
    }
}
