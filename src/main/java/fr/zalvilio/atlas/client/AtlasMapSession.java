/*
 * Builds the point cloud for an atlas map centred on the player, one small step at a time, and
 * finishes with an immutable AtlasMapSnapshot. Work runs through phases in a fixed order: biome
 * guesses for unrecorded chunks, recorded chunks near the player, recorded chunks further out,
 * then a prepare pass that fades points by distance. Each step appends to the shared points list
 * and widens minY, maxY and maxPointEdgeDistance. The prepare pass and the snapshot then read
 * those values. Callers either call tick() once per frame, which caps work by count and a time
 * budget, or call runBlocking() to finish in one go.
 */
package fr.zalvilio.atlas.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fr.zalvilio.atlas.client.AtlasMapSnapshot.Point;
import fr.zalvilio.atlas.client.AtlasVisitedChunks.VisitedChunk;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;

final class AtlasMapSession {
    /**
     * Half-width, in chunks, of the square searched around the player. It is used both for the
     * biome offset grid and for the recorded-chunk filter, so 100 gives 201 × 201 = 40,401 biome
     * offsets.
     */
    private static final int DETAIL_RADIUS_CHUNKS = 100;
    private static final int MEMORY_RADIUS_CHUNKS = 100;
    /**
     * One budget shared by every recorded chunk in the session, not a per-chunk limit. Once it
     * runs low, later chunks keep only their summary point.
     */
    private static final int MAX_DETAIL_POINTS = 140_000;
    /**
     * Each per-tick cap below applies together with LAZY_TICK_BUDGET_NS, and a loop stops at
     * whichever limit comes first.
     */
    private static final int LAZY_BIOME_POINTS_PER_TICK = 1_536;
    private static final int LAZY_KNOWN_CHUNKS_PER_TICK = 18;
    private static final int LAZY_MEMORY_CHUNKS_PER_TICK = 48;
    private static final int PREPARE_POINTS_PER_TICK = 24_576;
    /**
     * 1.5 ms of wall-clock time shared by all phases within one tick() call.
     */
    private static final long LAZY_TICK_BUDGET_NS = 1_500_000L;
    private static final float BIOME_POINT_RADIUS = 0.65F;
    private static final float SUMMARY_POINT_RADIUS = 0.75F;
    private static final float MEMORY_POINT_RADIUS = 0.60F;
    private static final float DETAIL_POINT_RADIUS = 0.50F;
    private static final float BIOME_POINT_ALPHA = 1.0F;
    private static final float SUMMARY_POINT_ALPHA = 1.0F;
    private static final float MEMORY_POINT_ALPHA = 1.0F;
    private static final float DETAIL_POINT_ALPHA = 1.0F;
    private static final int MEMORY_POINT_COLOR = 0xFF8FB8D8;
    private static final int FALLBACK_BIOME_COLOR = 0xFF314650;
    /**
     * Colours used only by SeedPaletteBiomeColorSource. It picks one per block position and then
     * shades it.
     */
    private static final int[] SEED_PALETTE = {
            0xFF4F8F4A,
            0xFF7A9850,
            0xFF9BAE66,
            0xFF5A936A,
            0xFF6AA0A8,
            0xFFB7A75A,
            0xFFCCD4D8,
            0xFF5B6D4C,
            0xFF3C7A5D,
            0xFF8B6F4A
    };
    /**
     * Built once when the class loads and shared by all sessions, sorted nearest first so a partly
     * built map fills outward from the player.
     */
    private static final List<ChunkOffset> BIOME_OFFSETS = sortedOffsets(DETAIL_RADIUS_CHUNKS);

    private final AtlasMapLoadMode mode;
    private final String worldKey;
    private final String dimension;
    private final int centerChunkX;
    private final int centerChunkZ;
    private final float centerX;
    private final float centerZ;
    private final int centerY;
    private final int worldMinY;
    private final BiomeColorSource biomeSource;
    private final List<VisitedChunk> knownChunks;
    private final List<VisitedChunk> memoryChunks;
    /**
     * Keys of every chunk in both recorded lists, used in the biome phase to skip chunks that will
     * get real data later.
     */
    private final Set<Long> knownPointChunkKeys;
    /**
     * Size of the whole dimension list, not only the chunks inside either radius, and passed
     * through to the snapshot unchanged.
     */
    private final int knownChunkCount;
    /**
     * Raw, unfaded points in insertion order. Every phase before PREPARE only appends here.
     */
    private final List<Point> points = new ArrayList<>(64_000);

    private Phase phase = Phase.BIOMES;
    private int biomeIndex;
    private int knownIndex;
    private int memoryIndex;
    private int detailPointsRemaining = MAX_DETAIL_POINTS;
    private int minY;
    private int maxY;
    /**
     * Starts at 1,600 blocks and only grows in addPoint. It becomes both the fade radius and half
     * of the snapshot span, so the map never shrinks below that size.
     */
    private float maxPointEdgeDistance = 1_600.0F;
    /**
     * Stays null until the first prepare slice, which is how processPrepareSlice knows to
     * initialise it.
     */
    private List<Point> preparedPoints;
    private int prepareIndex;
    private AtlasMapSnapshot snapshot;
    private String error;

    private AtlasMapSession(
            AtlasMapLoadMode mode,
            String worldKey,
            String dimension,
            int centerChunkX,
            int centerChunkZ,
            float centerX,
            float centerZ,
            int centerY,
            int worldMinY,
            BiomeColorSource biomeSource,
            List<VisitedChunk> knownChunks,
            List<VisitedChunk> memoryChunks,
            int knownChunkCount
    ) {
        this.mode = mode;
        this.worldKey = worldKey;
        this.dimension = dimension;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.centerY = centerY;
        this.worldMinY = worldMinY;
        this.biomeSource = biomeSource;
        this.knownChunks = knownChunks;
        this.memoryChunks = memoryChunks;
        // Built before any phase runs, because the biome phase already needs it on its first step.
        this.knownPointChunkKeys = knownChunkKeys(knownChunks, memoryChunks);
        this.knownChunkCount = knownChunkCount;
        // Starting from the player's Y, with maxY one higher, means the height range is never
        // zero-width even when no point is added.
        this.minY = centerY;
        this.maxY = centerY + 1;

        // Without a biome source there is nothing to sample, so the session starts at recorded
        // chunks. biomeTotal() also reports 0 in that case, which keeps progress() consistent.
        if (!biomeSource.available()) {
            this.phase = Phase.KNOWN_CHUNKS;
        }
    }

    /**
     * Throws if no player or level is loaded. manualSeed may be null, and it is only used when no
     * integrated server level is reachable.
     */
    static AtlasMapSession create(Minecraft client, AtlasMapLoadMode mode, Long manualSeed) {
        if (client.player == null || client.level == null) {
            throw new IllegalStateException("Atlas demande un joueur et un monde charges.");
        }

        // An arithmetic shift floors toward negative infinity, so block -1 lands in chunk -1
        // rather than chunk 0.
        int centerChunkX = client.player.getBlockX() >> 4;
        int centerChunkZ = client.player.getBlockZ() >> 4;
        float centerX = (float) client.player.getX();
        float centerZ = (float) client.player.getZ();
        int centerY = client.player.getBlockY();
        int worldMinY = client.level.getMinY();
        String worldKey = AtlasVisitedChunks.currentWorldKey(client);
        String dimension = AtlasVisitedChunks.currentDimensionKey(client);
        BiomeColorSource biomeSource = createBiomeSource(client, manualSeed, centerY);
        // This is called before currentDimensionChunks is read, so whatever it records is included
        // in the lists below.
        AtlasVisitedChunks.recordCurrentChunkNow(client);

        List<VisitedChunk> currentChunks = AtlasVisitedChunks.currentDimensionChunks(client);
        // Inside the detail square, sorted by squared distance with X then Z as tie-breakers. The
        // order is deterministic and the nearest chunks are processed first.
        List<VisitedChunk> knownChunks = currentChunks.stream()
                .filter(chunk -> withinRadius(chunk, centerChunkX, centerChunkZ))
                .sorted(Comparator.comparingLong((VisitedChunk chunk) -> distanceSquared(chunk, centerChunkX, centerChunkZ))
                        .thenComparingInt(VisitedChunk::chunkX)
                        .thenComparingInt(VisitedChunk::chunkZ))
                .toList();
        // The ring outside the detail square but inside the memory square, in the same
        // nearest-first order.
        List<VisitedChunk> memoryChunks = currentChunks.stream()
                .filter(chunk -> !withinRadius(chunk, centerChunkX, centerChunkZ))
                .filter(chunk -> withinMemoryRadius(chunk, centerChunkX, centerChunkZ))
                .sorted(Comparator.comparingLong((VisitedChunk chunk) -> distanceSquared(chunk, centerChunkX, centerChunkZ))
                        .thenComparingInt(VisitedChunk::chunkX)
                        .thenComparingInt(VisitedChunk::chunkZ))
                .toList();
        return new AtlasMapSession(
                mode,
                worldKey,
                dimension,
                centerChunkX,
                centerChunkZ,
                centerX,
                centerZ,
                centerY,
                worldMinY,
                biomeSource,
                knownChunks,
                memoryChunks,
                currentChunks.size()
        );
    }

    static boolean hasIntegratedBiomeSource(Minecraft client) {
        return integratedServerLevel(client) != null;
    }

    /**
     * All phases share one deadline. When a phase ends early in a tick, the next phase's block
     * starts in the same call with whatever time is left. For example, finishing the last 10 biome
     * offsets lets up to 18 recorded chunks follow immediately.
     */
    void tick() {
        if (done() || failed()) {
            return;
        }

        long deadline = System.nanoTime() + LAZY_TICK_BUDGET_NS;
        if (this.phase == Phase.BIOMES) {
            // The phase check in the loop condition stops the loop as soon as the last step
            // switches the phase.
            for (int processed = 0; this.phase == Phase.BIOMES && processed < LAZY_BIOME_POINTS_PER_TICK && System.nanoTime() < deadline; processed++) {
                processNextBiomePoint();
            }
        }
        if (this.phase == Phase.KNOWN_CHUNKS) {
            for (int processed = 0; this.phase == Phase.KNOWN_CHUNKS && processed < LAZY_KNOWN_CHUNKS_PER_TICK && System.nanoTime() < deadline; processed++) {
                processNextKnownChunk();
            }
        }
        if (this.phase == Phase.MEMORY_CHUNKS) {
            for (int processed = 0; this.phase == Phase.MEMORY_CHUNKS && processed < LAZY_MEMORY_CHUNKS_PER_TICK && System.nanoTime() < deadline; processed++) {
                processNextMemoryChunk();
            }
        }
        if (this.phase == Phase.PREPARE) {
            processPrepareSlice(deadline);
        }
    }

    /**
     * Runs one step at a time with no count or time limit until the phase reaches DONE or FAILED.
     * It then returns the stored snapshot.
     */
    AtlasMapSnapshot runBlocking() {
        while (!done() && !failed()) {
            if (this.phase == Phase.BIOMES) {
                processNextBiomePoint();
            } else if (this.phase == Phase.KNOWN_CHUNKS) {
                processNextKnownChunk();
            } else if (this.phase == Phase.MEMORY_CHUNKS) {
                processNextMemoryChunk();
            } else if (this.phase == Phase.PREPARE) {
                // Long.MAX_VALUE as the deadline means the time check never ends the slice. Only
                // PREPARE_POINTS_PER_TICK or running out of points does.
                processPrepareSlice(Long.MAX_VALUE);
            }
        }
        return this.snapshot;
    }

    boolean done() {
        return this.phase == Phase.DONE;
    }

    boolean failed() {
        return this.phase == Phase.FAILED;
    }

    AtlasMapSnapshot snapshot() {
        return this.snapshot;
    }

    int centerChunkX() {
        return this.centerChunkX;
    }

    int centerChunkZ() {
        return this.centerChunkZ;
    }

    /**
     * Counts one unit per biome offset, known chunk and memory chunk, plus one unit for PREPARE.
     * For example, with no seed source, 3 known chunks and none in memory, total is 4. After two
     * chunks it reports 0.5, and on entering PREPARE it reports 4/4 = 1.0.
     */
    float progress() {
        int total = Math.max(1, biomeTotal() + this.knownChunks.size() + this.memoryChunks.size() + 1);
        int completed = Math.min(this.biomeIndex, biomeTotal())
                + Math.min(this.knownIndex, this.knownChunks.size())
                + Math.min(this.memoryIndex, this.memoryChunks.size());
        if (this.phase == Phase.DONE) {
            return 1.0F;
        }
        if (this.phase == Phase.PREPARE) {
            completed++;
        }
        return Math.max(0.0F, Math.min(1.0F, completed / (float) total));
    }

    String phaseLabel() {
        return switch (this.phase) {
            case BIOMES -> "Seed / biomes";
            case KNOWN_CHUNKS -> "Chunks connus";
            case MEMORY_CHUNKS -> "Memoire";
            case PREPARE -> "Preparation rendu";
            case DONE -> "Pret";
            case FAILED -> "Erreur";
        };
    }

    String statusLine() {
        // A stored error takes priority over every mode message.
        if (this.error != null) {
            return this.error;
        }
        if (!this.biomeSource.available()) {
            return "Pas de seed: Atlas charge uniquement les chunks connus.";
        }
        if (this.mode == AtlasMapLoadMode.BRUTE) {
            return "Mode Brut: calcul complet en cours, Minecraft peut figer.";
        }
        return "Mode Lazy: construction par petites tranches.";
    }

    /**
     * These counters clamp the index to the total so callers never see a count larger than the
     * total.
     */
    int biomeDone() {
        return Math.min(this.biomeIndex, biomeTotal());
    }

    int biomeTotal() {
        // Reports zero when no biome source is available, so the biome phase contributes nothing
        // to progress.
        return this.biomeSource.available() ? BIOME_OFFSETS.size() : 0;
    }

    int knownDone() {
        return Math.min(this.knownIndex, this.knownChunks.size());
    }

    int knownTotal() {
        return this.knownChunks.size();
    }

    int memoryDone() {
        return Math.min(this.memoryIndex, this.memoryChunks.size());
    }

    int memoryTotal() {
        return this.memoryChunks.size();
    }

    int preparedPointCount() {
        return this.points.size();
    }

    boolean seedBacked() {
        return this.biomeSource.seedBacked();
    }

    boolean usesFallbackBiomeLayer() {
        return !this.biomeSource.available();
    }

    /**
     * Handles one offset per call. The phase switches on the same call that consumes the last
     * offset, so the next call goes straight to the next phase.
     */
    private void processNextBiomePoint() {
        int total = biomeTotal();
        if (this.biomeIndex >= total) {
            this.phase = Phase.KNOWN_CHUNKS;
            return;
        }

        ChunkOffset offset = BIOME_OFFSETS.get(this.biomeIndex);
        int chunkX = this.centerChunkX + offset.dx();
        int chunkZ = this.centerChunkZ + offset.dz();
        // Chunks with recorded data get their own points later, so no biome guess is needed there.
        if (this.knownPointChunkKeys.contains(chunkKey(chunkX, chunkZ))) {
            // Skipped offsets still advance the index, so they count as done in progress().
            this.biomeIndex++;
            if (this.biomeIndex >= total) {
                this.phase = Phase.KNOWN_CHUNKS;
            }
            return;
        }

        // Samples the middle of the chunk. For example, chunk 3 gives block 56, and the point sits
        // at 56.5. Biome points have no height of their own, so they use the player's Y.
        int blockX = (chunkX << 4) + 8;
        int blockZ = (chunkZ << 4) + 8;
        int color = withAlpha(this.biomeSource.color(blockX, blockZ), BIOME_POINT_ALPHA);
        addPoint(new Point(blockX + 0.5F, blockZ + 0.5F, this.centerY, color, BIOME_POINT_RADIUS, false));

        this.biomeIndex++;
        if (this.biomeIndex >= total) {
            this.phase = Phase.KNOWN_CHUNKS;
        }
    }

    /**
     * Each known chunk always yields one summary point. A chunk with a block profile may also add
     * its per-sample detail points when the remaining budget allows.
     */
    private void processNextKnownChunk() {
        if (this.knownIndex >= this.knownChunks.size()) {
            this.phase = Phase.MEMORY_CHUNKS;
            return;
        }

        // Post-increment, so a chunk counts as done before its points are added.
        VisitedChunk chunk = this.knownChunks.get(this.knownIndex++);
        if (!chunk.hasBlockProfile()) {
            addSummaryPoint(chunk, MEMORY_POINT_COLOR);
        } else {
            addSummaryPoint(chunk, averageColor(chunk, MEMORY_POINT_COLOR));
            if (shouldUseDetailedChunk(chunk)) {
                addDetailedChunk(chunk);
            }
        }

        if (this.knownIndex >= this.knownChunks.size()) {
            this.phase = Phase.MEMORY_CHUNKS;
        }
    }

    private void processNextMemoryChunk() {
        if (this.memoryIndex >= this.memoryChunks.size()) {
            this.phase = Phase.PREPARE;
            return;
        }

        VisitedChunk chunk = this.memoryChunks.get(this.memoryIndex++);
        // Chunks without a block profile fall back to the flat memory colour.
        int color = chunk.hasBlockProfile() ? averageColor(chunk, MEMORY_POINT_COLOR) : MEMORY_POINT_COLOR;
        float worldX = (chunk.chunkX() << 4) + 8.0F;
        float worldZ = (chunk.chunkZ() << 4) + 8.0F;
        addPoint(new Point(worldX, worldZ, chunk.surfaceY(), withAlpha(color, MEMORY_POINT_ALPHA), MEMORY_POINT_RADIUS, false));

        if (this.memoryIndex >= this.memoryChunks.size()) {
            this.phase = Phase.PREPARE;
        }
    }

    /**
     * All-or-nothing test against the full grid size. A 16-wide profile needs 256 points free even
     * if some samples later turn out transparent, so the real usage can be less than the amount
     * checked.
     */
    private boolean shouldUseDetailedChunk(VisitedChunk chunk) {
        int pointCount = chunk.profileSize() * chunk.profileSize();
        return pointCount <= this.detailPointsRemaining;
    }

    /**
     * Samples are read row-major with X as the outer index. With grid 4, each cell is 4 blocks,
     * and index 6 gives sampleX 1 and sampleZ 2, so offsets of 6 and 10 blocks from the chunk
     * corner. Only the shorter of the two arrays is walked.
     */
    private void addDetailedChunk(VisitedChunk chunk) {
        int grid = chunk.profileSize();
        int[] heights = chunk.heightSamples();
        int[] colors = chunk.colorSamples();
        int count = Math.min(heights.length, colors.length);
        for (int index = 0; index < count; index++) {
            int color = colors[index];
            if (isTransparentSample(heights[index], color)) {
                continue;
            }

            // The budget can run out partway through a chunk, leaving that chunk only partly
            // detailed.
            if (this.detailPointsRemaining <= 0) {
                return;
            }

            int sampleX = index / grid;
            int sampleZ = index % grid;
            float cell = 16.0F / grid;
            float worldX = (chunk.chunkX() << 4) + (sampleX + 0.5F) * cell;
            float worldZ = (chunk.chunkZ() << 4) + (sampleZ + 0.5F) * cell;
            addPoint(new Point(worldX, worldZ, heights[index], withAlpha(color, DETAIL_POINT_ALPHA), DETAIL_POINT_RADIUS, true));
            this.detailPointsRemaining--;
        }
    }

    private void addSummaryPoint(VisitedChunk chunk, int color) {
        float worldX = (chunk.chunkX() << 4) + 8.0F;
        float worldZ = (chunk.chunkZ() << 4) + 8.0F;
        addPoint(new Point(worldX, worldZ, chunk.surfaceY(), withAlpha(color, SUMMARY_POINT_ALPHA), SUMMARY_POINT_RADIUS, false));
    }

    /**
     * Points for which Point.visible() is false are dropped before they can affect the height
     * range or the map extent.
     */
    private void addPoint(Point point) {
        if (!point.visible()) {
            return;
        }
        this.points.add(point);
        this.minY = Math.min(this.minY, point.y());
        this.maxY = Math.max(this.maxY, point.y());
        float dx = point.worldX() - this.centerX;
        float dz = point.worldZ() - this.centerZ;
        // Extent uses Chebyshev distance, the larger of |dx| and |dz|, from the player's exact
        // position. A point 300 blocks east and 1,700 blocks north raises it to 1,700.
        this.maxPointEdgeDistance = Math.max(this.maxPointEdgeDistance, Math.max(Math.abs(dx), Math.abs(dz)));
    }

    /**
     * Runs until every raw point has been read, then builds the snapshot in the same call. With no
     * points it finishes on its first call.
     */
    private void processPrepareSlice(long deadline) {
        if (this.preparedPoints == null) {
            this.preparedPoints = new ArrayList<>();
            this.prepareIndex = 0;
        }

        for (int processed = 0; this.prepareIndex < this.points.size() && processed < PREPARE_POINTS_PER_TICK && System.nanoTime() < deadline; processed++) {
            processNextPreparedPoint();
        }

        if (this.prepareIndex >= this.points.size()) {
            finishSnapshot();
        }
    }

    private void processNextPreparedPoint() {
        // Points fade out linearly towards the farthest edge of the map.
        float fadeRadius = Math.max(1.0F, this.maxPointEdgeDistance);
        Point point = this.points.get(this.prepareIndex++);
        float dx = point.worldX() - this.centerX;
        float dz = point.worldZ() - this.centerZ;
        float distance = Math.max(Math.abs(dx), Math.abs(dz));
        // Linear fade by Chebyshev distance. With a fade radius of 1,600, a point 400 blocks out
        // gets fade 0.75, so alpha 255 becomes 191. A point at or beyond the radius gets 0.
        float fade = Math.max(0.0F, Math.min(1.0F, 1.0F - distance / fadeRadius));
        int color = multiplyAlpha(point.color(), fade);
        // Points whose alpha rounds to zero are left out of the prepared list entirely.
        if ((color >>> 24) == 0) {
            return;
        }
        this.preparedPoints.add(new Point(point.worldX(), point.worldZ(), point.y(), color, point.radius(), point.priority()));
    }

    private void finishSnapshot() {
        List<Point> snapshotPoints = this.preparedPoints == null ? List.of() : this.preparedPoints;
        // Covers the farthest point on both sides plus a 32-block margin. The default extent of
        // 1,600 gives a span of 3,232.
        float span = Math.max(32.0F, this.maxPointEdgeDistance * 2.0F + 32.0F);
        this.snapshot = new AtlasMapSnapshot(
                this.worldKey,
                this.dimension,
                this.centerChunkX,
                this.centerChunkZ,
                this.centerX,
                this.centerZ,
                DETAIL_RADIUS_CHUNKS,
                this.minY,
                this.maxY,
                span,
                this.biomeSource.seedBacked(),
                !this.biomeSource.available(),
                this.knownChunkCount,
                snapshotPoints
        );
        this.phase = Phase.DONE;
    }

    /**
     * A sample is skipped when it has no colour or when its height is at or below the world floor.
     */
    private boolean isTransparentSample(int height, int color) {
        return color == 0 || height <= this.worldMinY;
    }

    /**
     * Averages only samples whose alpha is non-zero. It uses long sums and truncating division, so
     * two samples with red 10 and 11 average to 10. It returns the fallback colour when there are
     * no samples or all of them are transparent.
     */
    private static int averageColor(VisitedChunk chunk, int fallback) {
        int[] colors = chunk.colorSamples();
        if (colors.length == 0) {
            return fallback;
        }

        long red = 0L;
        long green = 0L;
        long blue = 0L;
        int count = 0;
        for (int color : colors) {
            if ((color >>> 24) == 0) {
                continue;
            }
            red += (color >> 16) & 0xFF;
            green += (color >> 8) & 0xFF;
            blue += color & 0xFF;
            count++;
        }

        if (count == 0) {
            return fallback;
        }

        // The average is always fully opaque, whatever the alpha of the samples.
        return 0xFF000000
                | ((int) (red / count) << 16)
                | ((int) (green / count) << 8)
                | (int) (blue / count);
    }

    /**
     * These are square tests, not circles, matching the square offset grid.
     */
    private static boolean withinRadius(VisitedChunk chunk, int centerChunkX, int centerChunkZ) {
        return Math.abs(chunk.chunkX() - centerChunkX) <= DETAIL_RADIUS_CHUNKS
                && Math.abs(chunk.chunkZ() - centerChunkZ) <= DETAIL_RADIUS_CHUNKS;
    }

    private static boolean withinMemoryRadius(VisitedChunk chunk, int centerChunkX, int centerChunkZ) {
        return Math.abs(chunk.chunkX() - centerChunkX) <= MEMORY_RADIUS_CHUNKS
                && Math.abs(chunk.chunkZ() - centerChunkZ) <= MEMORY_RADIUS_CHUNKS;
    }

    private static Set<Long> knownChunkKeys(List<VisitedChunk> knownChunks, List<VisitedChunk> memoryChunks) {
        // Capacity is sized from both lists so filling the set does not force a resize.
        Set<Long> keys = new HashSet<>((knownChunks.size() + memoryChunks.size()) * 2);
        for (VisitedChunk chunk : knownChunks) {
            keys.add(chunkKey(chunk.chunkX(), chunk.chunkZ()));
        }
        for (VisitedChunk chunk : memoryChunks) {
            keys.add(chunkKey(chunk.chunkX(), chunk.chunkZ()));
        }
        return keys;
    }

    // Packs X into the high 32 bits and Z into the low 32 bits.
    private static long chunkKey(int chunkX, int chunkZ) {
        // Masking Z to its unsigned 32 bits stops a negative Z from sign-extending over the X
        // half. Chunk (0, -1) gives 0x00000000FFFFFFFF, not -1.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    private static long distanceSquared(VisitedChunk chunk, int centerChunkX, int centerChunkZ) {
        // Widening to long keeps the squares from overflowing int for far-off chunks.
        long dx = (long) chunk.chunkX() - centerChunkX;
        long dz = (long) chunk.chunkZ() - centerChunkZ;
        return dx * dx + dz * dz;
    }

    /**
     * Produces every offset in the square, ordered by squared distance, then by ring (larger of
     * |dx|, |dz|), then by dx and dz so ties have a fixed order. List.copyOf makes the shared
     * result immutable.
     */
    private static List<ChunkOffset> sortedOffsets(int radius) {
        List<ChunkOffset> offsets = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                offsets.add(new ChunkOffset(dx, dz));
            }
        }
        offsets.sort(Comparator.comparingLong((ChunkOffset offset) -> (long) offset.dx() * offset.dx() + (long) offset.dz() * offset.dz())
                .thenComparingInt(offset -> Math.max(Math.abs(offset.dx()), Math.abs(offset.dz())))
                .thenComparingInt(ChunkOffset::dx)
                .thenComparingInt(ChunkOffset::dz));
        return List.copyOf(offsets);
    }

    /**
     * Source priority is a live integrated-server level first, then a manually supplied seed, and
     * otherwise a source that reports unavailable.
     */
    private static BiomeColorSource createBiomeSource(Minecraft client, Long manualSeed, int centerY) {
        ServerLevel level = integratedServerLevel(client);
        if (level != null) {
            return new ServerBiomeColorSource(level, centerY);
        }
        if (manualSeed != null) {
            return new SeedPaletteBiomeColorSource(manualSeed);
        }
        return BiomeColorSource.none();
    }

    /**
     * Returns null when there is no client level, no singleplayer server, or when the server
     * lookup throws.
     */
    private static ServerLevel integratedServerLevel(Minecraft client) {
        if (client.level == null) {
            return null;
        }
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            return null;
        }
        try {
            return server.getLevel(client.level.dimension());
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Replaces any existing alpha. An alpha of 1.0 becomes 255, and values outside 0 to 1 are
     * clamped.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Scales the colour's own alpha rather than replacing it, so an alpha of 128 with multiplier
     * 0.5 becomes 64.
     */
    private static int multiplyAlpha(int color, float multiplier) {
        int alpha = Math.max(0, Math.min(255, Math.round(((color >>> 24) & 0xFF) * multiplier)));
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Scales each RGB channel, clamps it to 255 and forces full opacity. Factors above 1 brighten
     * the colour.
     */
    private static int soften(int color, float factor) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        red = Math.min(255, Math.round(red * factor));
        green = Math.min(255, Math.round(green * factor));
        blue = Math.min(255, Math.round(blue * factor));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Phases run in declaration order from BIOMES to DONE.
     */
    private enum Phase {
        BIOMES,
        KNOWN_CHUNKS,
        MEMORY_CHUNKS,
        PREPARE,
        DONE,
        FAILED
    }

    private record ChunkOffset(int dx, int dz) {
    }

    /**
     * available() decides whether the biome phase runs at all, and seedBacked() is passed to the
     * snapshot.
     */
    private abstract static class BiomeColorSource {
        static BiomeColorSource none() {
            return new BiomeColorSource() {
                @Override
                boolean available() {
                    return false;
                }

                @Override
                boolean seedBacked() {
                    return false;
                }

                @Override
                int color(int blockX, int blockZ) {
                    return FALLBACK_BIOME_COLOR;
                }
            };
        }

        abstract boolean available();

        abstract boolean seedBacked();

        abstract int color(int blockX, int blockZ);
    }

    /**
     * Uses the integrated server's biome noise at the player's Y level, so it does not depend on
     * which chunks are loaded.
     */
    private static final class ServerBiomeColorSource extends BiomeColorSource {
        private final ServerLevel level;
        private final int sampleY;

        private ServerBiomeColorSource(ServerLevel level, int sampleY) {
            this.level = level;
            this.sampleY = sampleY;
        }

        @Override
        boolean available() {
            return true;
        }

        @Override
        boolean seedBacked() {
            return true;
        }

        @Override
        int color(int blockX, int blockZ) {
            try {
                // Biome lookup works in quarter-block (4-block) cells, so block coordinates are
                // converted first.
                Biome biome = this.level.getUncachedNoiseBiome(
                        QuartPos.fromBlock(blockX),
                        QuartPos.fromBlock(this.sampleY),
                        QuartPos.fromBlock(blockZ)
                ).value();
                // The alpha byte from the grass colour is discarded and replaced with full
                // opacity, then the colour is darkened to 92 %.
                return soften(0xFF000000 | (biome.getGrassColor(blockX, blockZ) & 0x00FFFFFF), 0.92F);
            } catch (RuntimeException exception) {
                return FALLBACK_BIOME_COLOR;
            }
        }
    }

    /**
     * Colours depend only on the seed and block position, so the same seed always draws the same
     * pattern. They do not come from real biome data.
     */
    private static final class SeedPaletteBiomeColorSource extends BiomeColorSource {
        private final long seed;

        private SeedPaletteBiomeColorSource(long seed) {
            this.seed = seed;
        }

        @Override
        boolean available() {
            return true;
        }

        @Override
        boolean seedBacked() {
            return true;
        }

        @Override
        int color(int blockX, int blockZ) {
            // Hashes the seed with both coordinates, so neighbouring chunks land on unrelated
            // palette entries.
            long mixed = mix64(this.seed ^ blockX * 341_873_128_712L ^ blockZ * 132_897_987_541L);
            int color = SEED_PALETTE[Math.floorMod(mixed, SEED_PALETTE.length)];
            // Four bits of the hash give a shade from 0.84 up to 0.84 + 15/80 ≈ 1.03, so some
            // tiles are slightly brightened, with soften clamping each channel at 255.
            float shade = 0.84F + ((mixed >>> 12) & 0xF) / 80.0F;
            return soften(color, shade);
        }

        /**
         * Alternating xor-shifts and multiplications spread every input bit across the whole
         * output.
         */
        private static long mix64(long value) {
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            value *= 0xc4ceb9fe1a85ec53L;
            value ^= value >>> 33;
            return value;
        }
    }
}
