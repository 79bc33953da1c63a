// Stand-in for authlib's game profile: the player id and name a skin lookup is made for.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
