/*
 * Sets up the client side: two key mappings in one category, a per-tick update, and a reset of map
 * state on disconnect. Each end-of-tick call first updates visited chunks, then auto-builds and
 * ticks the map cache, and only then drains key clicks. Hotbar scrolling is cancelled whenever the
 * map overlay takes the scroll. Whether the open-map key is held is exposed through
 * isMapOverlayHeld.
 */
package fr.zalvilio.atlas.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.zalvilio.atlas.AtlasMod;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientHotbarScrollEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class AtlasClient implements ClientModInitializer {
	private static final KeyMapping.Category ATLAS_CATEGORY = KeyMapping.Category.register(AtlasMod.id("atlas"));
	private static KeyMapping openMapKey;
	private static KeyMapping toggleExternalOverlaysKey;

	@Override
	public void onInitializeClient() {
		openMapKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.atlas.open_map",
			InputConstants.Type.KEYSYM,
			InputConstants.KEY_N,
			ATLAS_CATEGORY
		));
		toggleExternalOverlaysKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.atlas.toggle_external_overlays",
			InputConstants.Type.KEYSYM,
			InputConstants.KEY_COMMA,
			ATLAS_CATEGORY
		));

		ClientTickEvents.END_CLIENT_TICK.register(AtlasClient::tick);
		// Dirty visited chunks are saved before the cache and overlays are cleared, so this
		// session's data is written before that state is dropped.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			AtlasVisitedChunks.saveIfDirty(client);
			AtlasMapCache.clear();
			AtlasExternalOverlays.clearAll();
		});
		// Returning false cancels the hotbar scroll; the vertical amount is passed, falling back
		// to scrollDirection when it is zero.
		ClientHotbarScrollEvents.ALLOW.register((inventory, selectedSlot, scrollDirection, horizontalAmount, verticalAmount)
			-> !AtlasMapOverlay.handleScroll(verticalAmount != 0 ? verticalAmount : scrollDirection));
		AtlasMapOverlay.register();
	}

	private static void tick(Minecraft client) {
		AtlasVisitedChunks.tick(client);
		AtlasMapCache.ensureAutoBuild(client);
		AtlasMapCache.tick(client);
		// Clicks are drained so presses don't pile up; the held state is read through
		// isMapOverlayHeld instead.
		while (openMapKey.consumeClick()) {
			// La carte reste accessible via la touche de maintien; on consomme simplement le clic.
		}
		while (toggleExternalOverlaysKey.consumeClick()) {
			// A click toggles heatmaps only when shouldClaimCommaKey agrees; otherwise it is
			// discarded.
			if (AtlasExternalOverlays.shouldClaimCommaKey()) {
				AtlasExternalOverlays.toggleHeatmaps();
			}
		}
	}

	static boolean isMapOverlayHeld() {
		// The null check covers calls made before onInitializeClient registers the key.
		return openMapKey != null && openMapKey.isDown();
	}
}
