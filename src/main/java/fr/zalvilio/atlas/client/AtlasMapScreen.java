/*
 * Draws a terrain map from an AtlasMapSnapshot as a rotatable, tiltable point cloud, with a fading
 * player trail, heatmap icons, a legend and a player marker. Each frame extractRenderState first
 * calls updateMapGeometry, which swaps in any newer cached snapshot, follows the player when
 * enabled and re-projects the pivot. It then sizes a square draw area from the zoom and places it
 * so the pivot's projected pixel lands at screen centre plus pan. Positions are computed by
 * project in a 1024-pixel virtual texture space and scaled onto that square. Mouse drags and
 * scrolling change yaw, pitch, pan and zoom, which are copied into static fields so a later screen
 * reopens with the same zoom, yaw and pitch.
 */
package fr.zalvilio.atlas.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Screen state is split between view controls (zoom, pan, yaw, pitch), which the player changes,
 * and map geometry fields, which are refreshed from the snapshot and pivot on every frame before
 * anything is drawn.
 */
public final class AtlasMapScreen extends Screen {
    private static final int BACKDROP = 0x33000000;
    private static final int TEXTURE_SIZE = 1024;
    private static final float DEFAULT_ZOOM = 1.32F;
    private static final float MIN_ZOOM = 0.16F;
    private static final float MAX_ZOOM = 28.0F;
    private static final float CLOSE_ZOOM_CULL_THRESHOLD = 6.0F;
    private static final float CLOSE_VIEW_PADDING_BLOCKS = 96.0F;
    private static final float DEFAULT_YAW = 45.0F;
    private static final float DEFAULT_PITCH = 0.58F;
    private static final float MIN_PITCH = 0.24F;
    private static final float MAX_PITCH = 1.08F;
    private static final float ROTATE_SPEED = 0.34F;
    private static final float PITCH_SPEED = 0.004F;
    private static final float MAP_HORIZON_PITCH = 0.16F;
    private static final float MAP_TOP_PITCH = 1.08F;
    private static final float HEIGHT_EXAGGERATION = 0.52F;
    private static final float HEIGHT_DEPTH_WEIGHT = 0.05F;
    private static final float TRAIL_POINT_ALPHA = 0.86F;
    private static final float TRAIL_POINT_SPACING = 1.15F;
    private static final int TRAIL_POINT_COLOR = 0xFFFFE36E;
    private static final int MAX_TRAIL_SEGMENT_STEPS = 64;
    private static final int MAX_TERRAIN_POINTS_PER_FRAME = 160_000;

    /**
     * Static, so these outlive the screen instance and seed the next one; rememberView writes them
     * after each view change and on close.
     */
    private static float rememberedZoom = DEFAULT_ZOOM;
    private static float rememberedPanX;
    private static float rememberedPanY;
    private static float rememberedYaw = DEFAULT_YAW;
    private static float rememberedPitch = DEFAULT_PITCH;

    private AtlasMapSnapshot snapshot;
    private float mapCenterX;
    private float mapCenterZ;
    private float mapSpan = 1.0F;
    private float pivotWorldX;
    private float pivotWorldZ;
    private int pivotWorldY;
    /**
     * Texture-space pixel of the pivot; it starts at the texture centre and is overwritten by
     * updatePivotProjection once a frame has geometry.
     */
    private float pivotPixelX = TEXTURE_SIZE * 0.5F;
    private float pivotPixelY = TEXTURE_SIZE * 0.5F;
    private int mapMinY;
    /**
     * Starting at 1 keeps mapMaxY - mapMinY positive before the first snapshot is read, and each
     * use also clamps that difference to at least 1.
     */
    private int mapMaxY = 1;
    private int mapAnchorY;
    private float zoom = rememberedZoom;
    private float panX = rememberedPanX;
    private float panY = rememberedPanY;
    private float yaw = rememberedYaw;
    private float pitch = rememberedPitch;
    private boolean dragging;
    private boolean followPlayer = true;
    /**
     * Holds the mouse button that began the current drag, or -1 while no drag is active.
     */
    private int dragButton = -1;

    public AtlasMapScreen(AtlasMapSnapshot snapshot) {
        super(Component.translatable("screen.atlas.map"));
        this.snapshot = snapshot;
        this.pivotWorldX = snapshot.centerX();
        this.pivotWorldZ = snapshot.centerZ();
        // Until a player is found, the pivot sits at the snapshot centre at mid height; for
        // example minY 0 and maxY 128 give pivot Y 64.
        this.pivotWorldY = Math.round((snapshot.minY() + snapshot.maxY()) * 0.5F);
        // Pan is reset here after the field initialisers read the remembered values, so each new
        // screen opens with no pan while zoom, yaw and pitch carry over.
        this.panX = 0.0F;
        this.panY = 0.0F;
        recenterPivotToPlayer(Minecraft.getInstance());
    }

    @Override
    protected void init() {
        // The map is drawn directly in extractRenderState, so the screen keeps no widgets.
        clearWidgets();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false lets the game keep running while the map is open.
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_COMMA) {
            AtlasExternalOverlays.toggleHeatmaps();
            return true;
        }
        // R, C and Home are interchangeable ways to reset the view to defaults and resume
        // following the player.
        if (event.key() == GLFW.GLFW_KEY_R || event.key() == GLFW.GLFW_KEY_C || event.key() == GLFW.GLFW_KEY_HOME) {
            centerView();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left, right and middle clicks always start a drag wherever they land; other buttons fall
        // through to the default handling.
        if (event.button() == 0 || event.button() == 1 || event.button() == 2) {
            this.dragging = true;
            this.dragButton = event.button();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.dragging) {
            // The left button orbits: 100 pixels of horizontal drag add 34 degrees of yaw, and 100
            // pixels of vertical drag add 0.4 to pitch before clamping to 0.24..1.08.
            if (this.dragButton == 0) {
                this.yaw = wrapYaw(this.yaw + (float) dragX * ROTATE_SPEED);
                this.pitch = clamp(this.pitch + (float) dragY * PITCH_SPEED, MIN_PITCH, MAX_PITCH);
            } else {
                // Right or middle drag pans in screen pixels and stops follow mode, otherwise the
                // pivot would snap back to the player on the next frame.
                this.followPlayer = false;
                this.panX += (float) dragX;
                this.panY += (float) dragY;
            }
            rememberView();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.dragging) {
            this.dragging = false;
            this.dragButton = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each notch scales zoom by 1.14 or 0.88, within 0.16 to 28; a horizontal-only scroll
        // leaves it as it is.
        float factor = scrollY > 0.0 ? 1.14F : scrollY < 0.0 ? 0.88F : 1.0F;
        this.zoom = clamp(this.zoom * factor, MIN_ZOOM, MAX_ZOOM);
        rememberView();
        return true;
    }

    @Override
    public void removed() {
        rememberView();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        graphics.fill(0, 0, this.width, this.height, BACKDROP);

        Minecraft client = Minecraft.getInstance();
        if (!updateMapGeometry(client)) {
            return;
        }

        // The draw square scales with the smaller screen side, but never falls below 96 pixels; on
        // an 800x600 screen at zoom 1.32, 600 * 1.08 * 1.32 gives 855.
        int baseSize = Math.max(96, Math.round(Math.min(this.width, this.height) * 1.08F * this.zoom));
        // Offsets the square so the pivot's texture pixel lands at screen centre plus pan; with
        // pivotPixelX 511.5 and size 855 the pivot is 427.5 pixels into the square, so drawX is
        // 400 - 427.5, which rounds to -27.
        int drawX = Math.round(this.width * 0.5F + this.panX - pivotPixelX / (TEXTURE_SIZE - 1.0F) * baseSize);
        int drawY = Math.round(this.height * 0.5F + this.panY - pivotPixelY / (TEXTURE_SIZE - 1.0F) * baseSize);

        submitPointCloud(graphics, client, drawX, drawY, baseSize);
        drawExternalHeatmapIcons(graphics, client, drawX, drawY, baseSize);
        drawPlayerMarker(graphics, client, drawX, drawY, baseSize);
        AtlasExternalOverlays.drawHeatmapLegend(graphics, client, snapshot, 10, 10);
    }

    private boolean updateMapGeometry(Minecraft client) {
        if (client.player == null) {
            // Without a player nothing past the backdrop is drawn, since follow mode and the
            // marker both need the player's position.
            return false;
        }

        AtlasMapSnapshot latestSnapshot = AtlasMapCache.snapshot(client);
        if (latestSnapshot != null && latestSnapshot != snapshot) {
            snapshot = latestSnapshot;
        }
        if (followPlayer) {
            recenterPivotToPlayer(client);
        }
        mapCenterX = snapshot.centerX();
        mapCenterZ = snapshot.centerZ();
        mapSpan = snapshot.span();
        mapMinY = snapshot.minY();
        mapMaxY = snapshot.maxY();
        // Heights are shown relative to the pivot's block Y, so in follow mode the player's own
        // level is the middle of the height scale.
        mapAnchorY = pivotWorldY;
        updatePivotProjection();
        return true;
    }

    private void submitPointCloud(GuiGraphicsExtractor graphics, Minecraft client, int drawX, int drawY, int drawSize) {
        int scissorLeft = clamp(drawX, 0, this.width);
        int scissorTop = clamp(drawY, 0, this.height);
        int scissorRight = clamp(drawX + drawSize, 0, this.width);
        int scissorBottom = clamp(drawY + drawSize, 0, this.height);
        // Skips all work when the draw square lies fully off screen.
        if (scissorRight <= scissorLeft || scissorBottom <= scissorTop) {
            return;
        }

        float drawScale = drawSize / (TEXTURE_SIZE - 1.0F);
        float projectedSpan = projectedSpan();
        // The projected map fills roughly 82% of the texture width.
        float worldToTextureScale = 839.68F / projectedSpan;
        float worldToScreenScale = worldToTextureScale * drawScale;
        float heightPixelRange = (Math.max(1, mapMaxY - mapMinY) * HEIGHT_EXAGGERATION) * worldToScreenScale;
        // Clamped to the short range because the render state stores these values packed;
        // packShort does the same for scale and height range after multiplying by their pack
        // factors.
        int centerX = clamp(Math.round(drawX + TEXTURE_SIZE * 0.5F * drawScale), Short.MIN_VALUE, Short.MAX_VALUE);
        int centerY = clamp(Math.round(drawY + TEXTURE_SIZE * 0.5F * drawScale), Short.MIN_VALUE, Short.MAX_VALUE);
        int packedScale = packShort(worldToScreenScale * AtlasPointCloudRenderState.WORLD_SCALE_PACK);
        int packedHeightRange = packShort(heightPixelRange * AtlasPointCloudRenderState.HEIGHT_RANGE_PACK);
        float radians = (float) Math.toRadians(yaw);
        float sinYaw = (float) Math.sin(radians);
        float cosYaw = (float) Math.cos(radians);
        float normalizedPitch = pitch / MAX_PITCH;
        AtlasPointCloudRenderState.Builder builder = AtlasPointCloudRenderState.builder(
                centerX,
                centerY,
                packedScale,
                packedHeightRange,
                sinYaw,
                cosYaw,
                normalizedPitch);
        AtlasExternalOverlays.HeatmapPointBlender heatmapBlender = AtlasExternalOverlays.pointBlender(snapshot);
        int heightRange = Math.max(1, mapMaxY - mapMinY);
        ViewCull viewCull = viewCull(worldToScreenScale);
        float radiusScale = pointRadiusScale(worldToScreenScale);

        // The terrain pass runs first and returns its count, which the priority pass continues
        // from, so both passes share one 160,000-point budget and priority points get only what
        // terrain left; trail points are not counted.
        int submittedTerrainPoints = submitSnapshotPoints(builder, heatmapBlender, heightRange, radiusScale, false, 0, viewCull);
        submitSnapshotPoints(builder, heatmapBlender, heightRange, radiusScale, true, submittedTerrainPoints, viewCull);
        submitPlayerTrail(client, builder, heightRange);

        ScreenRectangle scissor = new ScreenRectangle(
                scissorLeft,
                scissorTop,
                scissorRight - scissorLeft,
                scissorBottom - scissorTop);
        // An empty builder is not submitted, as when every point was culled and no trail point was
        // visible.
        if (!builder.isEmpty()) {
            AtlasGuiRenderAccess.submit(graphics, builder.build(graphics.pose(), scissor));
        }
    }

    private int submitSnapshotPoints(
            AtlasPointCloudRenderState.Builder builder,
            AtlasExternalOverlays.HeatmapPointBlender heatmapBlender,
            int heightRange,
            float radiusScale,
            boolean priority,
            int submittedTerrainPoints,
            ViewCull viewCull) {
        for (AtlasMapSnapshot.Point point : this.snapshot.points()) {
            // The cull test comes before the budget test, so culled points never use up the
            // budget.
            if (point.priority() != priority || !viewCull.contains(point.worldX(), point.worldZ())) {
                continue;
            }
            if (submittedTerrainPoints >= MAX_TERRAIN_POINTS_PER_FRAME) {
                break;
            }
            // Points are handed over relative to the map centre with a 0..1 height fraction;
            // rotation, tilt and scaling are applied from the builder's stored sin, cos, pitch and
            // scale values.
            float heightT = relativeHeightT(point.y(), mapAnchorY, heightRange);
            builder.point(
                    point.worldX() - mapCenterX,
                    point.worldZ() - mapCenterZ,
                    heightT,
                    point.radius() * radiusScale,
                    heatmapBlender.blend(point.worldX(), point.worldZ(), point.y(), point.color(), 1.0F));
            submittedTerrainPoints++;
        }
        return submittedTerrainPoints;
    }

    private ViewCull viewCull(float worldToScreenScale) {
        // Below zoom 6 all points are kept; only close views, where most of the map is off screen,
        // are culled.
        if (this.zoom < CLOSE_ZOOM_CULL_THRESHOLD) {
            return ViewCull.disabled();
        }

        float radians = (float) Math.toRadians(this.yaw);
        float sin = (float) Math.sin(radians);
        float cos = (float) Math.cos(radians);
        // Turns the screen pan back into a world offset: pan is divided by pixels per block, the
        // vertical part also by pitch (at least 0.18) for the tilt, and the sign is flipped
        // because dragging the map right moves the view centre left.
        float rotatedX = -this.panX / Math.max(0.001F, worldToScreenScale);
        float rotatedZ = -this.panY / Math.max(0.001F, worldToScreenScale * Math.max(0.18F, this.pitch));
        // Applies the inverse of the yaw rotation used in project, taking the offset from
        // screen-aligned axes back to world X and Z.
        float localX = rotatedX * cos + rotatedZ * sin;
        float localZ = -rotatedX * sin + rotatedZ * cos;
        float centerX = this.pivotWorldX + localX;
        float centerZ = this.pivotWorldZ + localZ;
        // At 10 pixels per block on an 800-pixel-wide screen the radius is 800 / 10 * 0.72 + 96 =
        // 153.6 blocks; it is stored squared so contains needs no square root.
        float visibleRadius = Math.max(this.width, this.height) / Math.max(0.001F, worldToScreenScale) * 0.72F
                + CLOSE_VIEW_PADDING_BLOCKS;
        return new ViewCull(true, centerX, centerZ, visibleRadius * visibleRadius);
    }

    private void submitPlayerTrail(
            Minecraft client,
            AtlasPointCloudRenderState.Builder builder,
            int heightRange) {
        List<AtlasVisitedChunks.PlayerTrailPoint> trail = AtlasVisitedChunks.currentPlayerTrail(client);
        if (trail.isEmpty()) {
            return;
        }

        int currentXp = AtlasVisitedChunks.playerExperience(client);
        // A lone trail point has no segment to fill in, so it is drawn by itself.
        if (trail.size() == 1) {
            AtlasVisitedChunks.PlayerTrailPoint point = trail.get(0);
            submitTrailPoint(builder, point.x(), point.y(), point.z(), point.xpAt(), currentXp, heightRange);
            return;
        }

        for (int index = 1; index < trail.size(); index++) {
            AtlasVisitedChunks.PlayerTrailPoint start = trail.get(index - 1);
            AtlasVisitedChunks.PlayerTrailPoint end = trail.get(index);
            float dx = end.x() - start.x();
            float dy = end.y() - start.y();
            float dz = end.z() - start.z();
            // Step count uses horizontal distance only; vertical change is interpolated but does
            // not add points.
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            // One point about every 1.15 blocks, between 1 and 64 steps per segment; a 10-block
            // segment gives round(8.7) = 9 steps and 10 points, and a 100-block one is capped at
            // 64.
            int steps = Math.max(1, Math.min(MAX_TRAIL_SEGMENT_STEPS, Math.round(distance / TRAIL_POINT_SPACING)));
            // Both ends are included, so each inner trail point is submitted twice, once as a
            // segment end and once as the next segment's start.
            for (int step = 0; step <= steps; step++) {
                float t = step / (float) steps;
                float x = start.x() + dx * t;
                float y = start.y() + dy * t;
                float z = start.z() + dz * t;
                // XP is interpolated along the segment too, so fading varies smoothly between
                // recorded trail points.
                int xpAt = Math.round(start.xpAt() + (end.xpAt() - start.xpAt()) * t);
                submitTrailPoint(builder, x, y, z, xpAt, currentXp, heightRange);
            }
        }
    }

    private void submitTrailPoint(
            AtlasPointCloudRenderState.Builder builder,
            float worldX,
            float worldY,
            float worldZ,
            int xpAt,
            int currentXp,
            int heightRange) {
        // Age is how far the player's experience has risen since the point, as a fraction of the
        // fade amount; a value above the current experience clamps to 0 and draws fully opaque.
        float age = clamp((currentXp - xpAt) / (float) AtlasVisitedChunks.PLAYER_TRAIL_FADE_XP, 0.0F, 1.0F);
        float alpha = TRAIL_POINT_ALPHA * (1.0F - age);
        // With alpha 0.86 * (1 - age), points at age about 0.977 or more fall to 0.02 or below and
        // are skipped rather than drawn nearly invisible.
        if (alpha <= 0.02F) {
            return;
        }

        float heightT = relativeHeightT(Math.round(worldY), mapAnchorY, heightRange);
        builder.point(
                worldX - mapCenterX,
                worldZ - mapCenterZ,
                heightT,
                0.55F,
                withAlpha(TRAIL_POINT_COLOR, alpha));
    }

    private void drawExternalHeatmapIcons(GuiGraphicsExtractor graphics, Minecraft client, int drawX, int drawY, int drawSize) {
        AtlasExternalOverlays.drawHeatmapIcons(
                graphics,
                client,
                this.snapshot,
                (worldX, worldZ, y) -> {
                    // The overlay gets positions in texture space with a depth value; it also
                    // receives the draw square and screen size to place them.
                    ProjectedPoint point = project(worldX, worldZ, y);
                    return new AtlasExternalOverlays.ProjectedOverlayPoint(point.x(), point.y(), point.depth());
                },
                drawX,
                drawY,
                drawSize,
                this.width,
                this.height,
                (screenX, screenY) -> 1.0F);
    }

    private void drawExternalHeatmapHalos(GuiGraphicsExtractor graphics, int drawX, int drawY, int drawSize) {
        AtlasExternalOverlays.drawHeatmapHalos(
                graphics,
                this.snapshot,
                (worldX, worldZ, y) -> {
                    ProjectedPoint point = project(worldX, worldZ, y);
                    return new AtlasExternalOverlays.ProjectedOverlayPoint(point.x(), point.y(), point.depth());
                },
                drawX,
                drawY,
                drawSize,
                this.width,
                this.height,
                (screenX, screenY) -> 1.0F);
    }

    private ProjectedPoint project(float worldX, float worldZ, int height) {
        float dx = worldX - mapCenterX;
        float dz = worldZ - mapCenterZ;
        float radians = (float) Math.toRadians(this.yaw);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float rotatedX = dx * cos - dz * sin;
        float rotatedZ = dx * sin + dz * cos;
        // Height is measured from the anchor Y and flattened by 0.52, so terrain above the anchor
        // moves up the screen (smaller y) and terrain below moves down.
        float heightOffset = (height - mapAnchorY) * HEIGHT_EXAGGERATION;
        float projectedSpan = projectedSpan();
        float look = this.pitch / MAX_PITCH;
        // The yaw-rotated depth axis is squashed by the tilt: pitch 0.58 gives look 0.537 and a
        // factor of 0.16 + 0.537 * 0.92, about 0.654.
        float projectionPitch = mapPitch(look);
        float scale = 839.68F / projectedSpan;
        float x = TEXTURE_SIZE * 0.5F + rotatedX * scale;
        float y = TEXTURE_SIZE * 0.5F + rotatedZ * projectionPitch * scale - heightOffset * scale;
        // Depth orders points mainly by rotated Z, with height adding 5 percent so higher points
        // at the same Z count as nearer.
        float depth = rotatedZ + heightOffset * HEIGHT_DEPTH_WEIGHT;
        return new ProjectedPoint(x, y, depth);
    }

    private float projectedSpan() {
        float projectionPitch = mapPitch(this.pitch / MAX_PITCH);
        // Takes the larger of span * 1.42, which is at least the diagonal of a span-wide square
        // (about 1.414 spans), and the tilted span plus height extent, then adds 48. For span 512,
        // heights 0..128 and default pitch: max(727.0, 401.4) + 48 = 775.0, giving about 1.083
        // texture pixels per block.
        return Math.max(this.mapSpan * 1.42F, this.mapSpan * projectionPitch + Math.max(1, mapMaxY - mapMinY) * HEIGHT_EXAGGERATION) + 48.0F;
    }

    private void updatePivotProjection() {
        ProjectedPoint point = project(this.pivotWorldX, this.pivotWorldZ, this.pivotWorldY);
        this.pivotPixelX = point.x();
        this.pivotPixelY = point.y();
    }

    private void drawPlayerMarker(GuiGraphicsExtractor graphics, Minecraft client, int drawX, int drawY, int drawSize) {
        ProjectedPoint point = playerProjection(client);
        // Maps texture pixels to screen pixels the same way as drawX, with 1023 as the last
        // texture pixel.
        int x = drawX + Math.round(point.x() / (TEXTURE_SIZE - 1.0F) * drawSize);
        int y = drawY + Math.round(point.y() / (TEXTURE_SIZE - 1.0F) * drawSize);

        // Skips the marker once it is more than 8 pixels outside the screen, a margin that covers
        // the 11-pixel outline.
        if (x < -8 || y < -8 || x > this.width + 8 || y > this.height + 8) {
            return;
        }

        // A 7x7 fill and an 11x11 outline, both centred on the projected pixel.
        graphics.fill(x - 3, y - 3, x + 4, y + 4, 0xFFE9F06B);
        graphics.outline(x - 5, y - 5, 11, 11, 0xAA101010);
    }

    private ProjectedPoint playerProjection(Minecraft client) {
        if (client.player == null) {
            // Falls back to the pivot so a projection always comes back.
            return project(this.pivotWorldX, this.pivotWorldZ, this.pivotWorldY);
        }
        return project((float) client.player.getX(), (float) client.player.getZ(), client.player.getBlockY());
    }

    private void centerView() {
        this.followPlayer = true;
        recenterPivotToPlayer(Minecraft.getInstance());
        this.zoom = DEFAULT_ZOOM;
        this.panX = 0.0F;
        this.panY = 0.0F;
        this.yaw = DEFAULT_YAW;
        this.pitch = DEFAULT_PITCH;
        // Saving here makes a reset carry over, so the next screen also opens at the default zoom,
        // yaw and pitch.
        rememberView();
    }

    private void rememberView() {
        rememberedZoom = this.zoom;
        rememberedPanX = this.panX;
        rememberedPanY = this.panY;
        rememberedYaw = this.yaw;
        rememberedPitch = this.pitch;
    }

    private void recenterPivotToPlayer(Minecraft client) {
        if (client.player == null) {
            return;
        }
        this.pivotWorldX = (float) client.player.getX();
        this.pivotWorldZ = (float) client.player.getZ();
        this.pivotWorldY = client.player.getBlockY();
        // The anchor is also set here, though updateMapGeometry copies pivotWorldY into it again
        // on every frame.
        this.mapAnchorY = this.pivotWorldY;
    }

    private static int withAlpha(int color, float alpha) {
        // Keeps the RGB bits and replaces the top byte; alpha 0.43 becomes round(109.65) = 110.
        return clampColor(Math.round(alpha * 255.0F)) << 24 | (color & 0x00FFFFFF);
    }

    private static int packShort(float value) {
        return clamp(Math.round(value), Short.MIN_VALUE, Short.MAX_VALUE);
    }

    private static float pointRadiusScale(float worldToScreenScale) {
        // Bounds point size between 1.4 and 22 no matter how far the view is zoomed in or out.
        return clamp(worldToScreenScale * 1.05F, 1.4F, 22.0F);
    }

    private static float relativeHeightT(int y, int pivotY, int heightRange) {
        // The pivot height maps to 0.5 and a full heightRange spans 0..1; with range 128, a point
        // 32 blocks above the pivot gives 0.75, and 64 or more above clamps to 1.
        return clamp(0.5F + (y - pivotY) / (float) Math.max(1, heightRange), 0.0F, 1.0F);
    }

    private static float mapPitch(float look) {
        // Linear blend from 0.16 at look 0 to 1.08 at look 1; with pitch capped at 1.08, look
        // never exceeds 1.
        return MAP_HORIZON_PITCH + clamp(look, 0.0F, 1.0F) * (MAP_TOP_PITCH - MAP_HORIZON_PITCH);
    }

    private static float wrapYaw(float value) {
        float wrapped = value % 360.0F;
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is shifted to 330.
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
     * A disabled cull accepts every point; an enabled one keeps points inside a horizontal circle
     * around its centre.
     */
    private record ViewCull(boolean enabled, float centerX, float centerZ, float radiusSquared) {
        private static ViewCull disabled() {
            return new ViewCull(false, 0.0F, 0.0F, 0.0F);
        }

        private boolean contains(float worldX, float worldZ) {
            if (!this.enabled) {
                return true;
            }
            float dx = worldX - this.centerX;
            float dz = worldZ - this.centerZ;
            return dx * dx + dz * dz <= this.radiusSquared;
        }
    }

    private record ProjectedPoint(float x, float y, float depth) {
    }
}
