// Stand-in for Minecraft's default skins: one of two, chosen by the player's id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"steve", "alex"};

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID uuid) {
        String name = NAMES[Math.floorMod(uuid.hashCode(), NAMES.length)];
        return new PlayerSkin(new ClientAsset.Texture(Identifier.withDefaultNamespace("textures/entity/player/wide/" + name + ".png")));
    }
}
