/*
 * Holds heatmap layers supplied from outside as parallel arrays and draws them over the Atlas map
 * in several forms. setHeatmap turns the arrays into one layer per id in a static map, with its
 * chunks sorted hottest first; clear, clearAll and the toggle change that same shared state. Each
 * drawing call takes the layers for the snapshot's dimension, ordered by label: pointBlender tints
 * terrain points per chunk, submitHeatmapPoints adds points to a point cloud, the halo and icon
 * methods draw on screen, and drawHeatmapLegend lists the layers. Every drawing path returns early
 * while heatmaps are toggled off.
 */
package fr.zalvilio.atlas.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

public final class AtlasExternalOverlays {
	/**
	 * Colour stops for heatRamp: low at heat 0, mid at 0.55, high at 1.
	 */
	private static final int LOW_HEAT = 0xFF58C8E8;
	private static final int MID_HEAT = 0xFFFFD66D;
	private static final int HIGH_HEAT = 0xFFFF5D64;
	/**
	 * Cap on icons drawn per drawHeatmapIcons call, counted across all layers together.
	 */
	private static final int MAX_ICONS = 28;
	private static final int PLAYER_ICON_SIZE = 16;
	private static final int ENTITY_ICON_SIZE = 16;
	/**
	 * Smallest side of an icon's footprint in the overlap test, which keeps icons at least this
	 * far apart.
	 */
	private static final int ICON_SPACING = 32;
	private static final int LEGEND_SWATCH_WIDTH = 24;
	private static final int LEGEND_ROW_HEIGHT = 12;

	/**
	 * Colour given to terrain points in chunks without a heat sample while a sampled blender is
	 * active.
	 */
	private static final int POINT_COLD_COLOR = 0xFFF2F5F1;

	/**
	 * Keyed by layer id, so a second setHeatmap with the same id replaces the earlier layer.
	 */
	private static final Map<String, HeatmapLayer> HEATMAPS = new HashMap<>();
	/**
	 * One skin lookup per player uuid and profile name, so each lookup is created once. Only
	 * clearAll empties this cache.
	 */
	private static final Map<SkinKey, Supplier<PlayerSkin>> SKIN_LOOKUPS = new HashMap<>();
	private static boolean heatmapsEnabled = true;

	private AtlasExternalOverlays() {
	}

	/**
	 * Element i of every array describes one chunk. Only the first n elements are read, where n is
	 * the length of the shortest array. A null array makes n zero, which removes the layer.
	 */
	public static void setHeatmap(
		String layerId,
		String label,
		String dimension,
		long revision,
		int[] chunkXs,
		int[] chunkZs,
		int[] ys,
		double[] scores,
		String[] ownerTypes,
		String[] ownerIds,
		String[] ownerLabels,
		int[] colors
	) {
		// A blank id or dimension ignores the call and leaves any existing layer untouched.
		if (layerId == null || layerId.isBlank() || dimension == null || dimension.isBlank()) {
			return;
		}
		int size = minLength(chunkXs, chunkZs, ys, scores, ownerTypes, ownerIds, ownerLabels, colors);
		if (size <= 0) {
			HEATMAPS.remove(layerId);
			return;
		}

		List<HeatChunk> chunks = new ArrayList<>(size);
		double maxScore = 0.0;
		for (int index = 0; index < size; index++) {
			// Negative scores become zero and are dropped along with zero scores. This keeps
			// maxScore above zero whenever a chunk remains, which HeatmapLayer.normalized relies
			// on.
			double score = Math.max(0.0, scores[index]);
			if (score <= 0.0) {
				continue;
			}
			// A colour of 0 means no owner colour and becomes near-white. Other colours are forced
			// opaque, so alpha is set only later by the heat colour methods.
			int color = colors[index] == 0 ? 0xFFEAF3F5 : withOpaqueAlpha(colors[index]);
			HeatChunk chunk = new HeatChunk(
				chunkXs[index],
				chunkZs[index],
				ys[index],
				score,
				safe(ownerTypes[index]),
				safe(ownerIds[index]),
				safe(ownerLabels[index]),
				color
			);
			chunks.add(chunk);
			maxScore = Math.max(maxScore, score);
		}
		if (chunks.isEmpty()) {
			HEATMAPS.remove(layerId);
			return;
		}
		// Highest score first, with ties ordered by chunk x then z. Under the icon cap, the
		// hottest chunks of each layer are placed first.
		chunks.sort(Comparator.comparingDouble(HeatChunk::score).reversed()
			.thenComparingInt(HeatChunk::chunkX)
			.thenComparingInt(HeatChunk::chunkZ));
		// A blank label falls back to the layer id.
		HEATMAPS.put(layerId, new HeatmapLayer(layerId, safeLabel(label, layerId), dimension, revision, maxScore, List.copyOf(chunks)));
	}

	public static void clear(String layerId) {
		if (layerId == null || layerId.isBlank()) {
			return;
		}
		HEATMAPS.remove(layerId);
	}

	public static void clearAll() {
		HEATMAPS.clear();
		SKIN_LOOKUPS.clear();
	}

	public static void toggleHeatmaps() {
		heatmapsEnabled = !heatmapsEnabled;
	}

	public static boolean heatmapsEnabled() {
		return heatmapsEnabled;
	}

	/**
	 * True while the map screen is open or the map overlay key is held.
	 */
	public static boolean shouldClaimCommaKey() {
		Minecraft client = Minecraft.getInstance();
		return client.screen instanceof AtlasMapScreen || AtlasClient.isMapOverlayHeld();
	}

	/**
	 * Builds one heat sample per chunk, merged across all layers of the dimension. For example,
	 * two layers each at heat 0.5 in one chunk merge to 1 - 0.5 × 0.5 = 0.75.
	 */
	static HeatmapPointBlender pointBlender(AtlasMapSnapshot snapshot) {
		if (!heatmapsEnabled) {
			return HeatmapPointBlender.IDENTITY;
		}
		List<HeatmapLayer> layers = layersFor(snapshot.dimension());
		if (layers.isEmpty()) {
			return HeatmapPointBlender.IDENTITY;
		}
		Map<Long, HeatSample> samples = new HashMap<>();
		for (HeatmapLayer layer : layers) {
			for (HeatChunk chunk : layer.chunks()) {
				float heat = layer.normalized(chunk.score());
				// Near-zero heat adds no sample, so that chunk's points get the cold colour.
				if (heat <= 0.01f) {
					continue;
				}
				// Keyed by chunk coordinates. blend looks them up from a point's world position
				// through chunkCoord.
				long key = chunkKey(chunk.chunkX(), chunk.chunkZ());
				HeatSample sample = HeatSample.of(heat, heatTint(chunk.color(), heat), chunk.y());
				samples.merge(key, sample, HeatSample::merge);
			}
		}
		if (samples.isEmpty()) {
			return HeatmapPointBlender.IDENTITY;
		}
		return new SampledHeatmapPointBlender(samples);
	}

	/**
	 * Adds one point per visible chunk centre, placed relative to the snapshot centre. Culled
	 * chunks and chunks whose alpha is at most 0.02 are skipped.
	 */
	static void submitHeatmapPoints(
		AtlasMapSnapshot snapshot,
		AtlasPointCloudRenderState.Builder builder,
		int heightRange,
		HeatmapCull cull,
		PointAlpha pointAlpha
	) {
		if (!heatmapsEnabled) {
			return;
		}
		for (HeatmapLayer layer : layersFor(snapshot.dimension())) {
			for (HeatChunk chunk : layer.chunks()) {
				float worldX = chunk.worldX();
				float worldZ = chunk.worldZ();
				if (!cull.contains(worldX, worldZ)) {
					continue;
				}
				float alphaMultiplier = pointAlpha.alpha(worldX, worldZ, chunk.y());
				if (alphaMultiplier <= 0.02f) {
					continue;
				}
				float heat = layer.normalized(chunk.score());
				// The square root lifts low heat: 0.25 becomes 0.5, which gives a point size of
				// 4.5 + 5 = 9.5.
				float shaped = (float) Math.sqrt(heat);
				// Height is normalised over heightRange above the snapshot's minY, with a small
				// lift. For y = minY + 64 and a range of 128, this gives 0.5 + 0.035 = 0.535. The
				// max with 1 avoids dividing by zero.
				float heightT = clamp((chunk.y() - snapshot.minY()) / (float) Math.max(1, heightRange) + 0.035f, 0.0f, 1.0f);
				int color = withMultipliedAlpha(heatColor(chunk.color(), shaped), alphaMultiplier);
				builder.point(worldX - snapshot.centerX(), worldZ - snapshot.centerZ(), heightT, 4.5f + shaped * 10.0f, color);
			}
		}
	}

	/**
	 * Places owner icons greedily in layer-then-score order. A chunk is skipped if its footprint
	 * would overlap an icon already placed.
	 */
	static void drawHeatmapIcons(GuiGraphicsExtractor graphics, Minecraft client, AtlasMapSnapshot snapshot,
								 HeatmapProjection projection, int drawX, int drawY, int drawSize, int width, int height,
								 ScreenAlpha screenAlpha) {
		if (!heatmapsEnabled) {
			return;
		}
		List<IconBounds> occupied = new ArrayList<>();
		int drawn = 0;
		for (HeatmapLayer layer : layersFor(snapshot.dimension())) {
			for (HeatChunk chunk : layer.chunks()) {
				// Returning here stops every remaining layer as well, not just the current one.
				if (drawn >= MAX_ICONS) {
					return;
				}
				// Projected coordinates run from 0 to 1023 and are scaled into the drawSize
				// square. For example, 511.5 lands at the middle.
				ProjectedOverlayPoint point = projection.project(chunk.worldX(), chunk.worldZ(), chunk.y() + 6);
				int x = drawX + Math.round(point.x() / 1023.0f * drawSize);
				int y = drawY + Math.round(point.y() / 1023.0f * drawSize);
				int iconSize = iconSize(chunk);
				// Chunks are dropped only once they are more than one icon size outside the width
				// × height area.
				if (x < -iconSize || y < -iconSize || x > width + iconSize || y > height + iconSize) {
					continue;
				}
				// Icons need a screen alpha above 0.45, a much higher bar than the halos' 0.02.
				if (screenAlpha.alpha(x, y) <= 0.45f) {
					continue;
				}
				// The footprint's top-left is the icon centre minus half the icon size, and the
				// icon is drawn there. At x = 100 with size 16, the footprint spans 92 to 124,
				// because its side is at least ICON_SPACING.
				IconBounds bounds = new IconBounds(x - iconSize / 2, y - iconSize / 2, Math.max(ICON_SPACING, iconSize), Math.max(ICON_SPACING, iconSize));
				if (occupied.stream().anyMatch(bounds::overlaps)) {
					continue;
				}
				drawOwnerIcon(graphics, client, chunk, bounds.x(), bounds.y());
				occupied.add(bounds);
				drawn++;
			}
		}
	}

	/**
	 * Draws a diamond for every chunk in range, with no cap and no overlap check.
	 */
	static void drawHeatmapHalos(GuiGraphicsExtractor graphics, AtlasMapSnapshot snapshot, HeatmapProjection projection,
								 int drawX, int drawY, int drawSize, int width, int height, ScreenAlpha screenAlpha) {
		if (!heatmapsEnabled) {
			return;
		}
		for (HeatmapLayer layer : layersFor(snapshot.dimension())) {
			for (HeatChunk chunk : layer.chunks()) {
				ProjectedOverlayPoint point = projection.project(chunk.worldX(), chunk.worldZ(), chunk.y() + 2);
				int x = drawX + Math.round(point.x() / 1023.0f * drawSize);
				int y = drawY + Math.round(point.y() / 1023.0f * drawSize);
				// The 32-pixel margin covers the largest halo radius of 24.
				if (x < -32 || y < -32 || x > width + 32 || y > height + 32) {
					continue;
				}
				float alphaMultiplier = screenAlpha.alpha(x, y);
				if (alphaMultiplier <= 0.02f) {
					continue;
				}
				float heat = layer.normalized(chunk.score());
				// The radius runs from 9 to 24. Heat 0.25 gives 9 + 7.5 = 16.5, which rounds to
				// 17.
				int radius = Math.round(9.0f + 15.0f * (float) Math.sqrt(heat));
				drawHeatDiamond(graphics, x, y, radius, withMultipliedAlpha(heatColor(chunk.color(), heat), alphaMultiplier));
			}
		}
	}

	static void drawHeatmapLegend(GuiGraphicsExtractor graphics, Minecraft client, AtlasMapSnapshot snapshot, int x, int y) {
		if (!heatmapsEnabled) {
			return;
		}
		int rowY = y;
		for (HeatmapLayer layer : layersFor(snapshot.dimension())) {
			// The swatch runs the heat ramp from low on the left to high on the right.
			for (int step = 0; step < LEGEND_SWATCH_WIDTH; step++) {
				// step / 23 spans exactly 0 to 1 across the 24 columns.
				graphics.fill(x + step, rowY, x + step + 1, rowY + 8, heatRamp(step / (LEGEND_SWATCH_WIDTH - 1.0f)));
			}
			graphics.text(client.font, layer.label(), x + LEGEND_SWATCH_WIDTH + 4, rowY, 0xFFFFFFFF, true);
			rowY += LEGEND_ROW_HEIGHT;
		}
	}

	static boolean hasHeatmap(String dimension) {
		return !layersFor(dimension).isEmpty();
	}

	/**
	 * The list is rebuilt on each call. Sorting by label fixes the order used by the legend, icon
	 * priority and drawing.
	 */
	private static List<HeatmapLayer> layersFor(String dimension) {
		if (dimension == null || dimension.isBlank()) {
			return List.of();
		}
		return HEATMAPS.values().stream()
			.filter(layer -> layer.dimension().equals(dimension))
			.sorted(Comparator.comparing(HeatmapLayer::label))
			.toList();
	}

	/**
	 * Tries a player skin first, then a spawn egg, and finally a letter.
	 */
	private static void drawOwnerIcon(GuiGraphicsExtractor graphics, Minecraft client, HeatChunk chunk, int x, int y) {
		Identifier skin = skinTexture(client, chunk);
		if (skin != null) {
			drawPlayerSkinIcon(graphics, skin, x, y, chunk.color());
			return;
		}
		if (drawSpawnEggIcon(graphics, client, entityIconId(chunk), x, y, ENTITY_ICON_SIZE)) {
			return;
		}
		String letter = iconLetter(chunk);
		drawFloatingIconText(graphics, client, letter, x, y, chunk.color());
	}

	private static void drawPlayerSkinIcon(GuiGraphicsExtractor graphics, Identifier skin, int x, int y, int color) {
		// Draws the 8×8 face region at (8,8) and then the overlay layer at (40,8) of a 64×64 skin,
		// both scaled to 16 pixels.
		graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 8.0F, 8.0F, PLAYER_ICON_SIZE, PLAYER_ICON_SIZE, 8, 8, 64, 64);
		graphics.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, 40.0F, 8.0F, PLAYER_ICON_SIZE, PLAYER_ICON_SIZE, 8, 8, 64, 64);
	}

	private static void drawFloatingIconText(GuiGraphicsExtractor graphics, Minecraft client, String text, int x, int y, int color) {
		// The "?" letter stays white. Other letters use the owner colour, over a dark shadow
		// offset by one pixel.
		int textColor = "?".equals(text) ? 0xFFFFFFFF : color;
		// Centres the text in a 16-pixel cell.
		int textX = x + 8 - client.font.width(text) / 2;
		int textY = y + 4;
		graphics.text(client.font, text, textX + 1, textY + 1, 0xDD000000, false);
		graphics.text(client.font, text, textX, textY, textColor, true);
	}

	/**
	 * Fills one row per pixel, with the width and alpha shrinking linearly toward the tips. With
	 * radius 4, the centre row has a half-width of 4 and the row at offset 2 has a half-width of
	 * 2.
	 */
	private static void drawHeatDiamond(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color) {
		int clampedRadius = Math.max(4, radius);
		for (int yOffset = -clampedRadius; yOffset <= clampedRadius; yOffset++) {
			float row = 1.0f - (float) Math.abs(yOffset) / clampedRadius;
			int halfWidth = Math.max(1, Math.round(clampedRadius * row));
			float alpha = (color >>> 24) / 255.0f * row * 0.72f;
			int rowColor = withAlpha(color, alpha);
			graphics.fill(centerX - halfWidth, centerY + yOffset, centerX + halfWidth + 1, centerY + yOffset + 1, rowColor);
		}
	}

	/**
	 * Returns null for non-player owners or an unresolved uuid, which sends drawOwnerIcon on to
	 * its other fallbacks.
	 */
	private static Identifier skinTexture(Minecraft client, HeatChunk chunk) {
		if (!"player".equals(chunk.ownerType())) {
			return null;
		}
		UUID uuid = playerUuid(client, chunk.ownerId(), chunk.ownerLabel());
		if (uuid == null) {
			return null;
		}
		// The local player's own skin is used directly, without a cached lookup.
		if (client.player != null && uuid.equals(client.player.getUUID())) {
			return client.player.getSkin().body().texturePath();
		}
		SkinKey key = new SkinKey(uuid, profileName(chunk.ownerLabel()));
		Supplier<PlayerSkin> lookup = SKIN_LOOKUPS.computeIfAbsent(key, skinKey -> client.getSkinManager().createLookup(new GameProfile(skinKey.uuid(), skinKey.name()), false));
		PlayerSkin skin = lookup.get();
		// An empty lookup result falls back to the default skin for the uuid.
		return (skin == null ? DefaultPlayerSkin.get(uuid) : skin).body().texturePath();
	}

	private static boolean drawSpawnEggIcon(GuiGraphicsExtractor graphics, Minecraft client, String entityId, int x, int y, int size) {
		ItemStack stack = spawnEggStack(entityId);
		if (stack.isEmpty()) {
			return false;
		}
		// The item is clamped to 10–18 pixels and centred in the size box. At size 16 the scale is
		// 1 and there is no offset.
		int itemSize = Math.max(10, Math.min(size, 18));
		float scale = itemSize / 16.0f;
		int itemX = x + (size - itemSize) / 2;
		int itemY = y + (size - itemSize) / 2;
		// Pushing and popping keeps the translate and scale from affecting later drawing.
		graphics.pose().pushMatrix();
		graphics.pose().translate(itemX, itemY);
		graphics.pose().scale(scale, scale);
		graphics.fakeItem(stack, 0, 0);
		graphics.pose().popMatrix();
		return true;
	}

	/**
	 * Maps an entity id to its registered entity type and then to that type's spawn egg. It
	 * returns EMPTY for an unparsable id, an unknown type or a type without an egg.
	 */
	private static ItemStack spawnEggStack(String entityId) {
		Identifier id = Identifier.tryParse(entityId);
		if (id == null) {
			return ItemStack.EMPTY;
		}
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
		if (type == null) {
			return ItemStack.EMPTY;
		}
		return SpawnEggItem.byId(type).map(Holder::value).map(ItemStack::new).orElse(ItemStack.EMPTY);
	}

	private static String iconLetter(HeatChunk chunk) {
		if (isNature(chunk)) {
			return "?";
		}
		// Uses the label if present, otherwise the owner type, and takes its first character in
		// upper case.
		String label = chunk.ownerLabel().isBlank() ? chunk.ownerType() : chunk.ownerLabel();
		if (label.isBlank()) {
			return "?";
		}
		return label.substring(0, 1).toUpperCase();
	}

	/**
	 * Entity and mob owners use ownerId as is. Group types use ownerId only if it contains a
	 * colon, otherwise a representative entity. Any other type yields an empty string, meaning no
	 * egg.
	 */
	private static String entityIconId(HeatChunk chunk) {
		if ("entity".equals(chunk.ownerType()) || "mob".equals(chunk.ownerType())) {
			return chunk.ownerId();
		}
		return switch (chunk.ownerType()) {
			case "animal", "free_animals" -> entityOrFallback(chunk.ownerId(), "minecraft:cow");
			case "villagers" -> entityOrFallback(chunk.ownerId(), "minecraft:villager");
			case "monsters" -> entityOrFallback(chunk.ownerId(), "minecraft:zombie");
			default -> "";
		};
	}

	private static String entityOrFallback(String value, String fallback) {
		return value == null || !value.contains(":") ? fallback : value;
	}

	private static boolean isNature(HeatChunk chunk) {
		return "nature".equals(chunk.ownerType()) || ("group".equals(chunk.ownerType()) && "nature".equals(chunk.ownerId()));
	}

	/**
	 * Both constants are 16, so either branch yields the same size.
	 */
	private static int iconSize(HeatChunk chunk) {
		return entityIconId(chunk).isBlank() ? PLAYER_ICON_SIZE : ENTITY_ICON_SIZE;
	}

	/**
	 * Tries the id and then the label as a UUID string. It then matches the label against the
	 * local player's name, ignoring case.
	 */
	private static UUID playerUuid(Minecraft client, String ownerId, String ownerLabel) {
		UUID uuid = parseUuid(ownerId);
		if (uuid != null) {
			return uuid;
		}
		uuid = parseUuid(ownerLabel);
		if (uuid != null) {
			return uuid;
		}
		// ownerLabel is never null here, because setHeatmap passes every owner string through
		// safe.
		if (client.player != null && ownerLabel.equalsIgnoreCase(client.player.getName().getString())) {
			return client.player.getUUID();
		}
		return null;
	}

	/**
	 * A blank label becomes "Resident", and longer names are cut to 16 characters.
	 */
	private static String profileName(String label) {
		String value = label == null || label.isBlank() ? "Resident" : label;
		if (value.length() > 16) {
			return value.substring(0, 16);
		}
		return value;
	}

	private static UUID parseUuid(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	/**
	 * Mixes the ramp colour 34% toward the owner colour. Alpha runs from 0.28 to 0.76, so heat 0.5
	 * gives 0.52, or 133 out of 255.
	 */
	private static int heatColor(int ownerColor, float heat) {
		int ramp = heatRamp(heat);
		int mixed = mixColor(ramp, ownerColor, 0.34f);
		float alpha = 0.28f + clamp(heat, 0.0f, 1.0f) * 0.48f;
		return withAlpha(mixed, alpha);
	}

	/**
	 * Gives an opaque tint for point blending, using square-root-lifted heat and a lighter 28%
	 * owner mix.
	 */
	private static int heatTint(int ownerColor, float heat) {
		return mixColor(heatRamp((float) Math.sqrt(clamp(heat, 0.0f, 1.0f))), ownerColor, 0.28f);
	}

	/**
	 * Uses two linear segments split at 0.55. Heat 0.275 lands halfway between low and mid.
	 */
	private static int heatRamp(float heat) {
		float clamped = clamp(heat, 0.0f, 1.0f);
		if (clamped < 0.55f) {
			return mixColor(LOW_HEAT, MID_HEAT, clamped / 0.55f);
		}
		return mixColor(MID_HEAT, HIGH_HEAT, (clamped - 0.55f) / 0.45f);
	}

	/**
	 * Interpolates each channel separately, and the result is always fully opaque.
	 */
	private static int mixColor(int first, int second, float amount) {
		float t = clamp(amount, 0.0f, 1.0f);
		int r = Math.round(((first >> 16) & 0xFF) * (1.0f - t) + ((second >> 16) & 0xFF) * t);
		int g = Math.round(((first >> 8) & 0xFF) * (1.0f - t) + ((second >> 8) & 0xFF) * t);
		int b = Math.round((first & 0xFF) * (1.0f - t) + (second & 0xFF) * t);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Takes the RGB of color and the alpha of originalColor.
	 */
	private static int colorWithOriginalAlpha(int color, int originalColor) {
		return (originalColor & 0xFF000000) | (color & 0x00FFFFFF);
	}

	private static long chunkKey(int chunkX, int chunkZ) {
		// Puts x in the high 32 bits and z in the low 32. The mask stops a negative z from
		// sign-extending over x: x = 1, z = -1 gives 0x00000001FFFFFFFF.
		return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
	}

	private static int chunkCoord(float blockCoord) {
		// Floor rounds negative positions down, so -0.5 maps to chunk -1 rather than 0.
		return (int) Math.floor(blockCoord / 16.0f);
	}

	private static int withAlpha(int color, float alpha) {
		// Alpha is clamped to 0–255 before it is shifted into the top byte.
		int channel = Math.max(0, Math.min(255, Math.round(alpha * 255.0f)));
		return (channel << 24) | (color & 0x00FFFFFF);
	}

	private static int withOpaqueAlpha(int color) {
		return 0xFF000000 | (color & 0x00FFFFFF);
	}

	private static int withMultipliedAlpha(int color, float alphaMultiplier) {
		// Scales the existing alpha. For example, 204 × 0.5 gives 102.
		int alpha = (color >>> 24) & 0xFF;
		return (Math.max(0, Math.min(255, Math.round(alpha * clamp(alphaMultiplier, 0.0f, 1.0f)))) << 24)
			| (color & 0x00FFFFFF);
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}

	private static String safeLabel(String label, String fallback) {
		return label == null || label.isBlank() ? fallback : label;
	}

	/**
	 * Returns 0 if any array is null, otherwise the shortest length.
	 */
	private static int minLength(int[] chunkXs, int[] chunkZs, int[] ys, double[] scores, String[] ownerTypes, String[] ownerIds, String[] ownerLabels, int[] colors) {
		if (chunkXs == null || chunkZs == null || ys == null || scores == null || ownerTypes == null || ownerIds == null || ownerLabels == null || colors == null) {
			return 0;
		}
		return List.of(chunkXs.length, chunkZs.length, ys.length, scores.length, ownerTypes.length, ownerIds.length, ownerLabels.length, colors.length).stream()
			.min(Integer::compareTo)
			.orElse(0);
	}

	record HeatChunk(int chunkX, int chunkZ, int y, double score, String ownerType, String ownerId, String ownerLabel, int color) {
		private float worldX() {
			// Chunk centre in block coordinates. Chunk 2 gives 32 + 8 = 40.
			return (chunkX << 4) + 8.0f;
		}

		private float worldZ() {
			return (chunkZ << 4) + 8.0f;
		}
	}

	@FunctionalInterface
	interface HeatmapCull {
		boolean contains(float worldX, float worldZ);
	}

	@FunctionalInterface
	interface HeatmapPointBlender {
		/**
		 * Returns the base colour unchanged. It is used when heatmaps are off or no chunk has
		 * noticeable heat.
		 */
		HeatmapPointBlender IDENTITY = (worldX, worldZ, y, baseColor, alphaMultiplier) -> baseColor;

		int blend(float worldX, float worldZ, int y, int baseColor, float alphaMultiplier);
	}

	private record SampledHeatmapPointBlender(Map<Long, HeatSample> samples) implements HeatmapPointBlender {
		@Override
		public int blend(float worldX, float worldZ, int y, int baseColor, float alphaMultiplier) {
			// Fully transparent points are left alone.
			if ((baseColor >>> 24) == 0) {
				return baseColor;
			}
			// Once any heat exists, every point outside a heated chunk turns the cold colour but
			// keeps its own alpha.
			int coldColor = colorWithOriginalAlpha(POINT_COLD_COLOR, baseColor);
			HeatSample sample = samples.get(chunkKey(chunkCoord(worldX), chunkCoord(worldZ)));
			if (sample == null) {
				return coldColor;
			}
			// Heat falls off by 1/160 per block of height difference, but never below 0.78. A
			// difference of 16 gives 0.9.
			float vertical = 1.0f - Math.min(0.22f, Math.abs(y - sample.y) / 160.0f);
			float intensity = clamp(
				sample.heat * vertical * clamp(alphaMultiplier, 0.0f, 1.0f),
				0.0f,
				1.0f
			);
			// At least 20% of the sample colour always shows, reaching full colour at an intensity
			// of about 0.87.
			float colorAmount = clamp(0.20f + intensity * 0.92f, 0.0f, 1.0f);
			return colorWithOriginalAlpha(mixColor(POINT_COLD_COLOR, sample.color, colorAmount), baseColor);
		}
	}

	@FunctionalInterface
	interface HeatmapProjection {
		ProjectedOverlayPoint project(float worldX, float worldZ, int y);
	}

	@FunctionalInterface
	interface PointAlpha {
		float alpha(float worldX, float worldZ, int y);
	}

	@FunctionalInterface
	interface ScreenAlpha {
		float alpha(int x, int y);
	}

	record ProjectedOverlayPoint(float x, float y, float depth) {
	}

	private record HeatmapLayer(String id, String label, String dimension, long revision, double maxScore, List<HeatChunk> chunks) {
		/**
		 * Divides by the layer's top score and caps the result at 1.
		 */
		private float normalized(double score) {
			return maxScore <= 0.0 ? 0.0f : (float) Math.min(1.0, score / maxScore);
		}
	}

	private record HeatSample(float heat, int color, int y) {
		private static HeatSample of(float heat, int color, int y) {
			// Clamps heat and makes the colour opaque, so merge always mixes opaque colours.
			return new HeatSample(clamp(heat, 0.0f, 1.0f), withOpaqueAlpha(color), y);
		}

		private static HeatSample merge(HeatSample first, HeatSample second) {
			// Combines like independent probabilities: the merged heat never drops, and it stays
			// at or below 1.
			float combinedHeat = 1.0f - (1.0f - first.heat) * (1.0f - second.heat);
			// Weights the colour and height by each sample's share of the total heat. The floor
			// keeps the divisor positive.
			float secondWeight = second.heat / Math.max(0.001f, first.heat + second.heat);
			int color = mixColor(first.color, second.color, secondWeight);
			int y = Math.round(first.y * (1.0f - secondWeight) + second.y * secondWeight);
			return new HeatSample(clamp(combinedHeat, 0.0f, 1.0f), color, y);
		}
	}

	private record IconBounds(int x, int y, int sizeX, int sizeY) {
		/**
		 * Strict comparisons mean footprints that only share an edge do not count as overlapping.
		 */
		private boolean overlaps(IconBounds other) {
			return x < other.x + other.sizeX
				&& x + sizeX > other.x
				&& y < other.y + other.sizeY
				&& y + sizeY > other.y;
		}
	}

	private record SkinKey(UUID uuid, String name) {
		/**
		 * Normalises the name with profileName, so equal keys always carry the same profile name
		 * used for the lookup. A null uuid throws.
		 */
		private SkinKey {
			Objects.requireNonNull(uuid, "uuid");
			name = profileName(name);
		}
	}
}
