/*
 * Shows a non-pausing loading screen while the Atlas map cache builds, then switches to
 * AtlasMapScreen once a snapshot exists. init asks the cache to start a lazy build, and tick polls
 * for the finished snapshot on each client tick. Each frame draws a title, a progress bar and
 * status lines read from the current session, with fixed texts while no session is available.
 */
package fr.zalvilio.atlas.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AtlasLoadingScreen extends Screen {
    /**
     * Colours are ARGB ints; alphas below FF make the backdrop and bar background translucent.
     */
    private static final int BACKDROP = 0x88000000;
    private static final int TEXT = 0xFFEDEDED;
    private static final int MUTED = 0xFFB7C1C8;
    private static final int WARNING = 0xFFFFD26A;
    private static final int BAR_BACK = 0x66000000;
    private static final int BAR_FILL = 0xFF74D7A4;
    private static final int BAR_OUTLINE = 0xAAE8EEF2;

    public AtlasLoadingScreen() {
        super(Component.translatable("screen.atlas.loading"));
    }

    @Override
    protected void init() {
        this.clearWidgets();
        // Starts a build only when the cache holds neither a snapshot nor a session for the
        // current world and dimension.
        AtlasMapCache.ensureAutoBuild(this.minecraft);
    }

    @Override
    public void tick() {
        AtlasMapSnapshot snapshot = AtlasMapCache.snapshot(this.minecraft);
        if (snapshot != null) {
            // Replaces this screen as soon as a snapshot is ready, even on the first tick if one
            // was already cached.
            this.minecraft.setScreen(new AtlasMapScreen(snapshot));
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        graphics.fill(0, 0, this.width, this.height, BACKDROP);

        AtlasMapSession session = AtlasMapCache.session(this.minecraft);
        int centerX = this.width / 2;
        // Keeps the title at least 34 pixels from the top; with a height of 200, 200/2-82 = 18 is
        // raised to 34.
        int top = Math.max(34, this.height / 2 - 82);
        graphics.centeredText(this.font, Component.literal("Atlas"), centerX, top, TEXT);
        graphics.centeredText(this.font, Component.literal("Chargement lazy automatique"), centerX, top + 18, MUTED);

        // Bar width is the screen width minus 72, clamped to 160..360; a width of 300 gives 228.
        int barWidth = Math.min(360, Math.max(160, this.width - 72));
        int barX = centerX - barWidth / 2;
        int barY = top + 48;
        graphics.fill(barX, barY, barX + barWidth, barY + 8, BAR_BACK);
        graphics.outline(barX, barY, barWidth, 8, BAR_OUTLINE);
        int fill = Math.round(barWidth * progress(session));
        // Inset one pixel inside the outline; progress 0.5 on a 200-wide bar gives fill 100, drawn
        // from barX+1 to barX+99.
        graphics.fill(barX + 1, barY + 1, barX + Math.max(1, fill - 1), barY + 7, BAR_FILL);

        graphics.centeredText(this.font, statusText(session), centerX, barY + 20, statusColor(session));
        graphics.centeredText(this.font, detailText(session), centerX, barY + 38, MUTED);

        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    private static float progress(AtlasMapSession session) {
        return session == null ? 0.0F : session.progress();
    }

    private static Component statusText(AtlasMapSession session) {
        if (session == null) {
            return Component.literal("Preparation du cache Atlas...");
        }
        return Component.literal(session.phaseLabel() + " - " + session.statusLine());
    }

    private static int statusColor(AtlasMapSession session) {
        // The warning colour marks a session that draws from a fallback biome layer.
        return session != null && session.usesFallbackBiomeLayer() ? WARNING : TEXT;
    }

    private static Component detailText(AtlasMapSession session) {
        if (session == null) {
            return Component.literal("La prochaine ouverture utilisera la carte en cache.");
        }
        return Component.literal(session.biomeDone() + "/" + session.biomeTotal() + " biomes"
                + ", " + session.knownDone() + "/" + session.knownTotal() + " chunks"
                + ", " + session.memoryDone() + "/" + session.memoryTotal() + " memoire"
                + ", " + session.preparedPointCount() + " points");
    }
}
