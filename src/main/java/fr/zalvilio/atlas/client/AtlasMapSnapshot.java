/*
 * Holds one immutable snapshot of map data around a centre chunk: world and dimension keys, centre
 * in chunk and block terms, radius, height range, span, two flags, a known-chunk count and a list
 * of coloured points. The constructor clamps the height range and span before storing them, and
 * copies the point list, so later changes to the caller's list do not reach the snapshot. Each
 * Point carries its world position, height, packed colour, radius and a priority flag.
 */
package fr.zalvilio.atlas.client;

import java.util.List;

final class AtlasMapSnapshot {
    static final int RADIUS_CHUNKS = 100;

    private final String worldKey;
    private final String dimension;
    private final int centerChunkX;
    private final int centerChunkZ;
    private final float centerX;
    private final float centerZ;
    private final int radiusChunks;
    private final int minY;
    private final int maxY;
    private final float span;
    private final boolean seedBacked;
    private final boolean fallbackBiomeLayer;
    private final int knownChunkCount;
    private final List<Point> points;

    AtlasMapSnapshot(
            String worldKey,
            String dimension,
            int centerChunkX,
            int centerChunkZ,
            float centerX,
            float centerZ,
            int radiusChunks,
            int minY,
            int maxY,
            float span,
            boolean seedBacked,
            boolean fallbackBiomeLayer,
            int knownChunkCount,
            List<Point> points
    ) {
        this.worldKey = worldKey;
        this.dimension = dimension;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radiusChunks = radiusChunks;
        this.minY = minY;
        // Keeps the height range at least one block wide, so maxY - minY is never zero or
        // negative: minY 64 with maxY 10 stores maxY 65.
        this.maxY = Math.max(minY + 1, maxY);
        // Span never drops below 32, so a requested span of 10 is stored as 32.
        this.span = Math.max(32.0F, span);
        this.seedBacked = seedBacked;
        this.fallbackBiomeLayer = fallbackBiomeLayer;
        this.knownChunkCount = knownChunkCount;
        // List.copyOf gives an unmodifiable list independent of the caller's list, and throws
        // NullPointerException if the list or any element is null.
        this.points = List.copyOf(points);
    }

    String worldKey() {
        return this.worldKey;
    }

    String dimension() {
        return this.dimension;
    }

    int centerChunkX() {
        return this.centerChunkX;
    }

    int centerChunkZ() {
        return this.centerChunkZ;
    }

    float centerX() {
        return this.centerX;
    }

    float centerZ() {
        return this.centerZ;
    }

    int radiusChunks() {
        return this.radiusChunks;
    }

    int minY() {
        return this.minY;
    }

    int maxY() {
        return this.maxY;
    }

    float span() {
        return this.span;
    }

    boolean seedBacked() {
        return this.seedBacked;
    }

    boolean fallbackBiomeLayer() {
        return this.fallbackBiomeLayer;
    }

    int knownChunkCount() {
        return this.knownChunkCount;
    }

    List<Point> points() {
        return this.points;
    }

    int pointCount() {
        return this.points.size();
    }

    record Point(float worldX, float worldZ, int y, int color, float radius, boolean priority) {
        /**
         * A point counts as visible only when the top byte of its colour is non-zero;
         * AtlasPointCloudRenderState.Builder.point skips points by the same test.
         */
        boolean visible() {
            return this.color >>> 24 != 0;
        }
    }
}
