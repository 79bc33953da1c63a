/*
 * Draws a tilted, rotatable point-cloud map of the cached atlas snapshot as a HUD layer, centred
 * on the player, but only while the map key is held and no screen is open. render checks the
 * visibility conditions and fetches the snapshot; with no snapshot it starts an automatic build
 * and shows a progress panel instead. With a snapshot it derives the camera geometry from the
 * player, sizes the map from the zoom, then submits terrain points, priority points and the player
 * trail to one render-state builder. Heatmap icons, the player marker and the legend are drawn
 * after that. Scroll zoom is kept in a static field that handleScroll writes and render reads.
 */
package fr.zalvilio.atlas.client;

import fr.zalvilio.atlas.AtlasMod;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

final class AtlasMapOverlay {
    /**
     * Side length of the square pixel space that projected positions use; divisions by
     * TEXTURE_SIZE - 1 map pixel 0..1023 onto 0..drawSize on screen.
     */
    private static final int TEXTURE_SIZE = 1024;
    private static final int LOADING_TEXT = 0xFFEDEDED;
    private static final int LOADING_MUTED = 0xFFB7C1C8;
    private static final int LOADING_WARNING = 0xFFFFD26A;
    private static final int LOADING_PANEL = 0x66000000;
    private static final int LOADING_BAR_BACK = 0x66000000;
    private static final int LOADING_BAR_FILL = 0xFF74D7A4;
    private static final int LOADING_BAR_OUTLINE = 0xAAE8EEF2;
    /**
     * Zoom multiplies the map's base screen size; scrolling moves it by OVERLAY_ZOOM_STEP per
     * wheel unit, kept between the min and max.
     */
    private static final float DEFAULT_OVERLAY_ZOOM = 2.15F;
    private static final float MIN_OVERLAY_ZOOM = 0.42F;
    private static final float MAX_OVERLAY_ZOOM = 64.0F;
    private static final float OVERLAY_ZOOM_STEP = 1.14F;
    /**
     * Vertical squash of the ground plane: looking level uses 0.16 and looking fully down uses
     * 1.08, blended by lookDown in mapPitch.
     */
    private static final float MAP_HORIZON_PITCH = 0.16F;
    private static final float MAP_TOP_PITCH = 1.08F;
    /**
     * Height differences are scaled by this before being turned into a screen offset; the depth
     * weight feeds that offset into the depth value.
     */
    private static final float HEIGHT_EXAGGERATION = 0.52F;
    private static final float HEIGHT_DEPTH_WEIGHT = 0.05F;
    private static final float TRAIL_POINT_ALPHA = 0.86F;
    private static final float TRAIL_POINT_SPACING = 1.15F;
    private static final int TRAIL_POINT_COLOR = 0xFFFFE36E;
    /**
     * Caps interpolated points per trail segment so one long jump cannot flood the builder.
     */
    private static final int MAX_TRAIL_SEGMENT_STEPS = 64;
    /**
     * Frame budget shared by the terrain pass and the priority pass together, since the second
     * pass continues the first pass's count.
     */
    private static final int MAX_TERRAIN_POINTS_PER_FRAME = 160_000;

    /**
     * Static, so the zoom persists across frames and open/close of the overlay until scrolling
     * changes it.
     */
    private static float overlayZoom = DEFAULT_OVERLAY_ZOOM;

    private AtlasMapOverlay() {
    }

    static void register() {
        // Registered after the vanilla misc overlays so the map is layered after them in the HUD
        // order.
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, AtlasMod.id("map_overlay"), AtlasMapOverlay::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft client = Minecraft.getInstance();
        if (!shouldRender(client)) {
            return;
        }

        AtlasMapSnapshot snapshot = AtlasMapCache.snapshot(client);
        if (snapshot == null) {
            // Requested on every frame that has no snapshot, while the panel keeps reporting the
            // session's progress.
            AtlasMapCache.ensureAutoBuild(client);
            drawLoadingOverlay(graphics, client);
            return;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        OverlayGeometry geometry = OverlayGeometry.create(client, snapshot);
        // Only null when there is no player, which shouldRender already rules out.
        if (geometry == null) {
            return;
        }

        // Base size follows the smaller screen side times zoom, never below 96. Example: 480x270
        // at zoom 2.15 gives round(270 * 1.08 * 2.15) = 627.
        int baseSize = Math.max(96, Math.round(Math.min(width, height) * 1.08F * overlayZoom));
        // Shifts the map so the pivot pixel lands on screen centre; a pivot at 512 with size 627
        // gives 240 - 313.8, so drawX is -74.
        int drawX = Math.round(width * 0.5F - geometry.pivotPixelX() / (TEXTURE_SIZE - 1.0F) * baseSize);
        int drawY = Math.round(height * 0.5F - geometry.pivotPixelY() / (TEXTURE_SIZE - 1.0F) * baseSize);

        submitPointCloud(graphics, client, snapshot, geometry, drawX, drawY, baseSize);
        drawExternalHeatmapIcons(graphics, client, snapshot, geometry, drawX, drawY, baseSize, width, height);
        drawPlayerMarker(graphics, client, geometry, drawX, drawY, baseSize, width, height);
        AtlasExternalOverlays.drawHeatmapLegend(graphics, client, snapshot, 10, 10);
    }

    private static void drawLoadingOverlay(GuiGraphicsExtractor graphics, Minecraft client) {
        AtlasMapSession session = AtlasMapCache.session(client);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int centerX = width / 2;
        // Panel is the screen width less 64, kept between 172 and 360: width 480 gives 360, width
        // 200 gives 172.
        int panelWidth = Math.min(360, Math.max(172, width - 64));
        int panelHeight = 76;
        int panelX = centerX - panelWidth / 2;
        int panelY = Math.max(28, height / 2 - panelHeight / 2);
        int barX = panelX + 18;
        int barY = panelY + 36;
        int barWidth = panelWidth - 36;
        float progress = loadingProgress(session);
        int fill = Math.round(barWidth * progress);

        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, LOADING_PANEL);
        graphics.centeredText(client.font, Component.literal("Atlas"), centerX, panelY + 10, LOADING_TEXT);
        graphics.centeredText(client.font, loadingStatus(session), centerX, panelY + 22, loadingStatusColor(session));
        graphics.fill(barX, barY, barX + barWidth, barY + 8, LOADING_BAR_BACK);
        graphics.outline(barX, barY, barWidth, 8, LOADING_BAR_OUTLINE);
        // The fill is inset one pixel on each side, so at fill 2 or less it would have no width.
        if (fill > 2) {
            graphics.fill(barX + 1, barY + 1, barX + fill - 1, barY + 7, LOADING_BAR_FILL);
        }
        graphics.centeredText(client.font, loadingDetail(session), centerX, barY + 18, LOADING_MUTED);
    }

    private static float loadingProgress(AtlasMapSession session) {
        return session == null ? 0.0F : session.progress();
    }

    private static int loadingStatusColor(AtlasMapSession session) {
        // A session on the fallback biome layer shows its status line in the warning colour.
        return session != null && session.usesFallbackBiomeLayer() ? LOADING_WARNING : LOADING_TEXT;
    }

    private static Component loadingStatus(AtlasMapSession session) {
        if (session == null) {
            return Component.literal("Preparation du cache");
        }
        return Component.literal(session.phaseLabel());
    }

    private static Component loadingDetail(AtlasMapSession session) {
        if (session == null) {
            return Component.literal("Chargement lazy automatique");
        }
        return Component.literal(session.biomeDone() + "/" + session.biomeTotal() + " biomes, "
                + session.knownDone() + "/" + session.knownTotal() + " chunks, "
                + session.preparedPointCount() + " points");
    }

    private static boolean shouldRender(Minecraft client) {
        return AtlasClient.isMapOverlayHeld()
                && client.player != null
                && client.level != null
                && client.screen == null
                && !client.options.hideGui;
    }

    static boolean handleScroll(double verticalAmount) {
        if (!AtlasClient.isMapOverlayHeld() || verticalAmount == 0.0) {
            return false;
        }
        // Each wheel unit multiplies zoom by 1.14; amount 1 takes 2.15 to 2.451 and amount -1
        // takes it to about 1.886, then the clamp applies.
        float factor = (float) Math.pow(OVERLAY_ZOOM_STEP, verticalAmount);
        overlayZoom = clamp(overlayZoom * factor, MIN_OVERLAY_ZOOM, MAX_OVERLAY_ZOOM);
        // Returning true reports the scroll as consumed only while the map key is held.
        return true;
    }

    private static void submitPointCloud(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawX,
            int drawY,
            int drawSize
    ) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        float drawScale = drawSize / (TEXTURE_SIZE - 1.0F);
        float projectedSpan = projectedSpan(snapshot, geometry.lookDown());
        // Same world-to-pixel factor that project uses, so points and projected icons share one
        // scale; drawScale then turns pixels into screen units.
        float worldToTextureScale = 839.68F / projectedSpan;
        float worldToScreenScale = worldToTextureScale * drawScale;
        float heightPixelRange = Math.max(1, snapshot.maxY() - snapshot.minY()) * HEIGHT_EXAGGERATION * worldToScreenScale;
        // The screen position of the pixel-space centre, clamped to the signed 16-bit range like
        // the packed values.
        int centerX = clamp(Math.round(drawX + TEXTURE_SIZE * 0.5F * drawScale), Short.MIN_VALUE, Short.MAX_VALUE);
        int centerY = clamp(Math.round(drawY + TEXTURE_SIZE * 0.5F * drawScale), Short.MIN_VALUE, Short.MAX_VALUE);
        // Scale and height range go through packShort with the render state's pack factors, so
        // they are rounded and limited to the short range.
        int packedScale = packShort(worldToScreenScale * AtlasPointCloudRenderState.WORLD_SCALE_PACK);
        int packedHeightRange = packShort(heightPixelRange * AtlasPointCloudRenderState.HEIGHT_RANGE_PACK);
        float radians = (float) Math.toRadians(geometry.yaw());
        float sinYaw = (float) Math.sin(radians);
        float cosYaw = (float) Math.cos(radians);
        float normalizedPitch = geometry.lookDown();
        AtlasPointCloudRenderState.Builder builder = AtlasPointCloudRenderState.builder(
                centerX,
                centerY,
                packedScale,
                packedHeightRange,
                sinYaw,
                cosYaw,
                normalizedPitch
        );
        AtlasExternalOverlays.HeatmapPointBlender heatmapBlender = AtlasExternalOverlays.pointBlender(snapshot);
        int heightRange = Math.max(1, snapshot.maxY() - snapshot.minY());
        ViewCull viewCull = viewCull(client, geometry, worldToScreenScale, width, height);
        float radiusScale = pointRadiusScale(worldToScreenScale);
        // Terrain pass first with a count of zero; its returned count is handed to the priority
        // pass so the per-frame cap covers both.
        int submittedTerrainPoints = submitSnapshotPoints(
                snapshot,
                geometry,
                drawY,
                drawSize,
                height,
                builder,
                heatmapBlender,
                heightRange,
                radiusScale,
                false,
                0,
                viewCull
        );
        submitSnapshotPoints(
                snapshot,
                geometry,
                drawY,
                drawSize,
                height,
                builder,
                heatmapBlender,
                heightRange,
                radiusScale,
                true,
                submittedTerrainPoints,
                viewCull
        );
        // Trail points are added after all snapshot points and are not culled or counted against
        // the cap.
        submitPlayerTrail(client, snapshot, geometry, drawY, drawSize, height, builder, heightRange);
        ScreenRectangle scissor = new ScreenRectangle(0, 0, width, height);
        // Nothing is submitted when every point was culled, faded or capped.
        if (!builder.isEmpty()) {
            AtlasGuiRenderAccess.submit(graphics, builder.build(graphics.pose(), scissor));
        }
    }

    private static int submitSnapshotPoints(
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawY,
            int drawSize,
            int screenHeight,
            AtlasPointCloudRenderState.Builder builder,
            AtlasExternalOverlays.HeatmapPointBlender heatmapBlender,
            int heightRange,
            float radiusScale,
            boolean priority,
            int submittedTerrainPoints,
            ViewCull viewCull
    ) {
        // Filtered in order: wrong pass, outside the view radius, then the cap; points dropped by
        // the cull or by the alpha test do not use up budget.
        for (AtlasMapSnapshot.Point point : snapshot.points()) {
            if (point.priority() != priority) {
                continue;
            }
            if (!viewCull.contains(point.worldX(), point.worldZ())) {
                continue;
            }
            if (submittedTerrainPoints >= MAX_TERRAIN_POINTS_PER_FRAME) {
                break;
            }
            float alphaMultiplier = atlasPointAlpha(
                    snapshot,
                    geometry,
                    drawY,
                    drawSize,
                    screenHeight,
                    point.worldX(),
                    point.worldZ(),
                    point.y()
            );
            // Near-invisible points are skipped so they do not occupy the budget.
            if (alphaMultiplier <= 0.02F) {
                continue;
            }
            float heightT = relativeHeightT(point.y(), geometry.pivotY(), heightRange);
            // Positions are sent relative to the snapshot centre, height as a 0..1 fraction around
            // the player's Y, radius scaled with zoom, and colour after alpha fading and heatmap
            // blending.
            builder.point(
                    point.worldX() - snapshot.centerX(),
                    point.worldZ() - snapshot.centerZ(),
                    heightT,
                    point.radius() * radiusScale,
                    heatmapBlender.blend(
                            point.worldX(),
                            point.worldZ(),
                            point.y(),
                            withMultipliedAlpha(point.color(), alphaMultiplier),
                            alphaMultiplier
                    )
            );
            submittedTerrainPoints++;
        }
        return submittedTerrainPoints;
    }

    private static ViewCull viewCull(Minecraft client, OverlayGeometry geometry, float worldToScreenScale, int width, int height) {
        if (client.player == null) {
            return ViewCull.disabled();
        }
        // Radius in world blocks covering the larger screen side plus a 96-block margin; 480x270
        // at scale 2 gives 480 / 2 * 0.74 + 96 = 273.6. It is squared so contains needs no square
        // root.
        float visibleRadius = Math.max(width, height) / Math.max(0.001F, worldToScreenScale) * 0.74F + 96.0F;
        return new ViewCull(true, (float) client.player.getX(), (float) client.player.getZ(), visibleRadius * visibleRadius);
    }

    private static void submitPlayerTrail(
            Minecraft client,
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawY,
            int drawSize,
            int screenHeight,
            AtlasPointCloudRenderState.Builder builder,
            int heightRange
    ) {
        List<AtlasVisitedChunks.PlayerTrailPoint> trail = AtlasVisitedChunks.currentPlayerTrail(client);
        if (trail.isEmpty()) {
            return;
        }

        int currentXp = AtlasVisitedChunks.playerExperience(client);
        // A single recorded position is drawn as one dot because there is no segment to
        // interpolate.
        if (trail.size() == 1) {
            AtlasVisitedChunks.PlayerTrailPoint point = trail.get(0);
            submitTrailPoint(snapshot, geometry, drawY, drawSize, screenHeight, builder, point.x(), point.y(), point.z(), point.xpAt(), currentXp, heightRange);
            return;
        }

        for (int index = 1; index < trail.size(); index++) {
            AtlasVisitedChunks.PlayerTrailPoint start = trail.get(index - 1);
            AtlasVisitedChunks.PlayerTrailPoint end = trail.get(index);
            float dx = end.x() - start.x();
            float dy = end.y() - start.y();
            float dz = end.z() - start.z();
            // Spacing uses horizontal distance only; a purely vertical move still gets one step.
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            // A 10-block segment gives round(10 / 1.15) = 9 steps and so 10 points; zero distance
            // still gives one step, so t never divides by zero.
            int steps = Math.max(1, Math.min(MAX_TRAIL_SEGMENT_STEPS, Math.round(distance / TRAIL_POINT_SPACING)));
            // Both ends are included, so a shared point between two segments is submitted by each
            // of them.
            for (int step = 0; step <= steps; step++) {
                float t = (float) step / steps;
                float x = start.x() + dx * t;
                float y = start.y() + dy * t;
                float z = start.z() + dz * t;
                // Experience is interpolated along the segment too, so fading runs smoothly
                // between recorded points.
                int xpAt = Math.round(start.xpAt() + (end.xpAt() - start.xpAt()) * t);
                submitTrailPoint(snapshot, geometry, drawY, drawSize, screenHeight, builder, x, y, z, xpAt, currentXp, heightRange);
            }
        }
    }

    private static void submitTrailPoint(
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawY,
            int drawSize,
            int screenHeight,
            AtlasPointCloudRenderState.Builder builder,
            float worldX,
            float worldY,
            float worldZ,
            int xpAt,
            int currentXp,
            int heightRange
    ) {
        float alphaMultiplier = atlasPointAlpha(snapshot, geometry, drawY, drawSize, screenHeight, worldX, worldZ, Math.round(worldY));
        // Trail points fade out over 64 experience units of age.
        float age = clamp((float) (currentXp - xpAt) / AtlasVisitedChunks.PLAYER_TRAIL_FADE_XP, 0.0F, 1.0F);
        // Final alpha combines the base 0.86, the age fade and the same look-down fade as terrain;
        // once it is 0.02 or below the point is skipped.
        float alpha = TRAIL_POINT_ALPHA * (1.0F - age) * alphaMultiplier;
        if (alpha <= 0.02F) {
            return;
        }
        float heightT = relativeHeightT(Math.round(worldY), geometry.pivotY(), heightRange);
        builder.point(worldX - snapshot.centerX(), worldZ - snapshot.centerZ(), heightT, 0.55F, withAlpha(TRAIL_POINT_COLOR, alpha));
    }

    private static void drawExternalHeatmapIcons(
            GuiGraphicsExtractor graphics,
            Minecraft client,
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawX,
            int drawY,
            int drawSize,
            int width,
            int height
    ) {
        AtlasExternalOverlays.drawHeatmapIcons(
                graphics,
                client,
                snapshot,
                (worldX, worldZ, y) -> {
                    ProjectedPoint point = project(snapshot, geometry, worldX, worldZ, y);
                    return new AtlasExternalOverlays.ProjectedOverlayPoint(point.x(), point.y(), point.depth());
                },
                drawX,
                drawY,
                drawSize,
                width,
                height,
                (screenX, screenY) -> mapAlpha(geometry.lookDown())
        );
    }

    private static void drawExternalHeatmapHalos(
            GuiGraphicsExtractor graphics,
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawX,
            int drawY,
            int drawSize,
            int width,
            int height
    ) {
        AtlasExternalOverlays.drawHeatmapHalos(
                graphics,
                snapshot,
                (worldX, worldZ, y) -> {
                    ProjectedPoint point = project(snapshot, geometry, worldX, worldZ, y);
                    return new AtlasExternalOverlays.ProjectedOverlayPoint(point.x(), point.y(), point.depth());
                },
                drawX,
                drawY,
                drawSize,
                width,
                height,
                (screenX, screenY) -> 1.0F
        );
    }

    private static void drawPlayerMarker(GuiGraphicsExtractor graphics, Minecraft client, OverlayGeometry geometry, int drawX, int drawY, int drawSize, int width, int height) {
        // In first person the marker is left out.
        if (client.options.getCameraType().isFirstPerson()) {
            return;
        }

        // Uses the same pixel-to-screen mapping as the offsets in render, and the player pixel
        // equals the pivot, so the marker sits at screen centre.
        int x = drawX + Math.round(geometry.playerPixelX() / (TEXTURE_SIZE - 1.0F) * drawSize);
        int y = drawY + Math.round(geometry.playerPixelY() / (TEXTURE_SIZE - 1.0F) * drawSize);
        // Anything more than 8 pixels outside the screen is not drawn.
        if (x < -8 || y < -8 || x > width + 8 || y > height + 8) {
            return;
        }

        // A 7x7 filled square with an 11x11 outline around it.
        graphics.fill(x - 3, y - 3, x + 4, y + 4, 0xFFE9F06B);
        graphics.outline(x - 5, y - 5, 11, 11, 0xAA101010);
    }

    private static ProjectedPoint project(AtlasMapSnapshot snapshot, OverlayGeometry geometry, float worldX, float worldZ, int height) {
        float dx = worldX - snapshot.centerX();
        float dz = worldZ - snapshot.centerZ();
        float radians = (float) Math.toRadians(geometry.yaw());
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // Rotates the offset from the snapshot centre by yaw. At yaw 90, an offset of dx 10 and dz
        // 0 becomes rotatedX 0 and rotatedZ 10.
        float rotatedX = dx * cos - dz * sin;
        float rotatedZ = dx * sin + dz * cos;
        float heightOffset = (height - geometry.pivotY()) * HEIGHT_EXAGGERATION;
        float pitch = mapPitch(geometry.lookDown());
        float scale = 839.68F / projectedSpan(snapshot, geometry.lookDown());
        float x = TEXTURE_SIZE * 0.5F + rotatedX * scale;
        // Ground depth is squashed by pitch, and blocks above the pivot move up the screen by
        // their exaggerated height.
        float y = TEXTURE_SIZE * 0.5F + rotatedZ * pitch * scale - heightOffset * scale;
        // Depth is mostly rotated distance, with a small share of height so higher points at equal
        // distance sort slightly apart.
        float depth = rotatedZ + heightOffset * HEIGHT_DEPTH_WEIGHT;
        return new ProjectedPoint(x, y, depth);
    }

    private static float projectedSpan(AtlasMapSnapshot snapshot, float look) {
        float pitch = mapPitch(look);
        // Span covers whichever is larger, the flat extent with margin or the pitched extent plus
        // the height range, then adds 48. Example: span 256, height range 200, lookDown 1 gives
        // max(363.52, 380.48) + 48 = 428.48.
        return Math.max(
                snapshot.span() * 1.42F,
                snapshot.span() * pitch + Math.max(1, snapshot.maxY() - snapshot.minY()) * HEIGHT_EXAGGERATION
        ) + 48.0F;
    }

    private static float cameraYaw(Minecraft client) {
        // Turns the player's yaw into 0..360 degrees: a yaw of 270 gives -90, which wraps to 270.
        return client.player == null ? 0.0F : wrapYaw(180.0F - client.player.getYRot());
    }

    private static float cameraLookDown(Minecraft client) {
        if (client.player == null) {
            return 0.0F;
        }
        // Pitch of 4 degrees or less gives 0 and 58 or more gives 1, eased in between, so 31 gives
        // 0.5.
        return smooth((client.player.getXRot() - 4.0F) / 54.0F);
    }

    private static float atlasPointAlpha(
            AtlasMapSnapshot snapshot,
            OverlayGeometry geometry,
            int drawY,
            int drawSize,
            int screenHeight,
            float worldX,
            float worldZ,
            int y
    ) {
        // The result depends only on lookDown; position and screen arguments do not change it.
        return mapAlpha(geometry.lookDown());
    }

    private static float pointRadiusScale(float worldToScreenScale) {
        // Point radius grows with zoom but stays between 1.4 and 22.
        return clamp(worldToScreenScale * 1.05F, 1.4F, 22.0F);
    }

    private static float relativeHeightT(int y, int pivotY, int heightRange) {
        // The player's height maps to 0.5; a point half the height range above maps to 1. With
        // range 100, a point 30 above gives 0.8.
        return clamp(0.5F + (float) (y - pivotY) / Math.max(1, heightRange), 0.0F, 1.0F);
    }

    private static float mapPitch(float lookDown) {
        // Linear blend: lookDown 0 gives 0.16, 0.5 gives 0.62 and 1 gives 1.08.
        return MAP_HORIZON_PITCH + clamp(lookDown, 0.0F, 1.0F) * (MAP_TOP_PITCH - MAP_HORIZON_PITCH);
    }

    private static float mapAlpha(float lookDown) {
        // Fades in from lookDown 0.04 to 0.36, eased; 0.2 gives 0.5. A near-level view makes
        // terrain, trail and icons invisible.
        return smooth((lookDown - 0.04F) / 0.32F);
    }

    private static float smooth(float value) {
        float clamped = clamp(value, 0.0F, 1.0F);
        // Smoothstep 3t² - 2t³ on a value first clamped to 0..1.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static int withAlpha(int color, float alpha) {
        // Replaces the alpha byte and keeps RGB; alpha 0.5 rounds 127.5 up to 128.
        return (clampColor(Math.round(alpha * 255.0F)) << 24) | (color & 0x00FFFFFF);
    }

    private static int withMultipliedAlpha(int color, float alphaMultiplier) {
        // Reads the existing alpha byte and scales it, so a colour that is already translucent
        // stays proportionally fainter.
        int alpha = color >>> 24 & 0xFF;
        return (clampColor(Math.round(alpha * alphaMultiplier)) << 24) | (color & 0x00FFFFFF);
    }

    private static int packShort(float value) {
        return clamp(Math.round(value), Short.MIN_VALUE, Short.MAX_VALUE);
    }

    private static float wrapYaw(float value) {
        // The remainder in Java keeps the dividend's sign, so negative values need the extra 360.
        float wrapped = value % 360.0F;
        return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Yaw, lookDown and pivotY drive projection; the pixel fields hold the projected player
     * position, used to offset the map and place the marker.
     */
    private record OverlayGeometry(
            float yaw,
            float lookDown,
            int pivotY,
            float pivotPixelX,
            float pivotPixelY,
            float playerPixelX,
            float playerPixelY
    ) {
        private static OverlayGeometry create(Minecraft client, AtlasMapSnapshot snapshot) {
            if (client.player == null) {
                return null;
            }
            float yaw = cameraYaw(client);
            float lookDown = cameraLookDown(client);
            int pivotY = client.player.getBlockY();
            // The seed's placeholder pixels are not read by project, which uses only yaw, lookDown
            // and pivotY, so they cannot affect the result.
            OverlayGeometry seed = new OverlayGeometry(yaw, lookDown, pivotY, 512.0F, 512.0F, 512.0F, 512.0F);
            ProjectedPoint pivot = project(snapshot, seed, (float) client.player.getX(), (float) client.player.getZ(), pivotY);
            // Pivot and player pixels are the same projected point, which keeps the player at
            // screen centre whatever the zoom or yaw.
            return new OverlayGeometry(yaw, lookDown, pivotY, pivot.x(), pivot.y(), pivot.x(), pivot.y());
        }

    }

    private record ProjectedPoint(float x, float y, float depth) {
    }

    private record ViewCull(boolean enabled, float centerX, float centerZ, float radiusSquared) {
        /**
         * A disabled cull accepts every position.
         */
        private static ViewCull disabled() {
            return new ViewCull(false, 0.0F, 0.0F, 0.0F);
        }

        private boolean contains(float worldX, float worldZ) {
            if (!enabled) {
                return true;
            }
            float dx = worldX - centerX;
            float dz = worldZ - centerZ;
            return dx * dx + dz * dz <= radiusSquared;
        }
    }

}
