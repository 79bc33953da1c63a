/*
 * Keeps a client-side record of terrain near the player, one entry per world, dimension and chunk,
 * plus a short trail of player positions, for a map view to draw. tick drives it: it loads the
 * tab-separated store once, samples the player's own chunk, walks a slice of the surrounding
 * loaded chunks every sixth call under a small scan budget, appends trail points, and writes the
 * store once a change has waited out a cooldown. Map queries merge fresh in-memory samples with
 * stored chunks and scan a few more nearby chunks on each call. Every path shares the static maps,
 * cursors and flags below.
 */
package fr.zalvilio.atlas.client;

import fr.zalvilio.atlas.AtlasMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

public final class AtlasVisitedChunks {
    private static final String FILE_NAME = "visited_chunks.tsv";
    /**
     * Counted in tick calls: the first change after a save starts a 600-call countdown, and the
     * store is written when it reaches zero.
     */
    private static final int SAVE_COOLDOWN_TICKS = 600;
    private static final int LOD_GRID_SIZE = 0;
    /**
     * With 16 samples per side, sampleBlockProfile reads one column per block: (sampleX * 16 + 8)
     * / 16 gives 0 for sample 0 and 15 for sample 15.
     */
    private static final int LIVE_GRID_SIZE = 16;
    private static final int WATCHER_GRID_SIZE = 16;
    /**
     * Upper clamp on the scan radius; at 65 the offset list holds 131 * 131 = 17161 entries.
     */
    private static final int MAX_LIVE_CHUNK_RADIUS = 65;
    /**
     * Map queries take at most 2 fresh terrain samples and look at no more than 64 coordinates per
     * call, so drawing the map never samples a whole view at once.
     */
    private static final int MAX_LIVE_PROFILE_SCANS_PER_CALL = 2;
    private static final int MAX_LIVE_COORDINATE_CHECKS_PER_CALL = 64;
    /**
     * The background walk in tick samples at most one chunk and looks at 24 coordinates per pass,
     * and runs one pass every sixth tick.
     */
    private static final int MAX_BACKGROUND_PROFILE_SCANS_PER_TICK = 1;
    private static final int MAX_BACKGROUND_COORDINATE_CHECKS_PER_TICK = 24;
    private static final int BACKGROUND_SCAN_INTERVAL_TICKS = 5;
    /**
     * Cap for the decoded-profile cache; once the map holds more entries, the least recently read
     * one is dropped.
     */
    private static final int MAX_DECODED_PROFILE_CACHE_ENTRIES = 8192;
    /**
     * A trail point is dropped once the player has gained more than this much experience since it
     * was laid down.
     */
    static final int PLAYER_TRAIL_FADE_XP = 64;
    private static final int MAX_PLAYER_TRAIL_POINTS = 768;
    /**
     * Squared horizontal distance, so a new trail point needs 2 blocks of horizontal movement or 1
     * block of vertical change.
     */
    private static final float PLAYER_TRAIL_MIN_DISTANCE_SQUARED = 4.0F;
    /**
     * A chunk that already has a block profile is not sampled again until this long after its last
     * recorded visit.
     */
    private static final long SAME_CHUNK_REFRESH_INTERVAL_MS = 60_000L;
    /**
     * In-memory samples younger than this are reused instead of reading the chunk again.
     */
    private static final long LIVE_PROFILE_TTL_MS = 15_000L;
    private static final long MAP_LIVE_SCAN_INTERVAL_MS = 75L;
    /**
     * Shared empty result for every blank, mismatched or unparsable profile, so callers can test
     * length instead of null.
     */
    private static final int[] EMPTY_PROFILE = new int[0];
    /**
     * Persistent store: every entry here is written to disk by save, keyed by world, dimension and
     * chunk coordinates.
     */
    private static final Map<ChunkKey, VisitedChunk> CHUNKS = new HashMap<>();
    /**
     * In-memory samples of loaded chunks with their sample time; never written to disk.
     */
    private static final Map<ChunkKey, CachedProfile> LIVE_PROFILES = new HashMap<>();
    /**
     * Offset lists are sorted once per radius and reused, since render distance rarely changes.
     */
    private static final Map<Integer, List<ChunkOffset>> SCAN_OFFSET_CACHE = new HashMap<>();
    /**
     * Access order (the true argument) makes get move an entry to the end, so removeEldestEntry
     * evicts the least recently used profile.
     */
    private static final Map<ProfileCacheKey, int[]> DECODED_PROFILE_CACHE = new LinkedHashMap<>(512, 0.75F, true) {
        protected boolean removeEldestEntry(Map.Entry<ProfileCacheKey, int[]> eldest) {
            return this.size() > MAX_DECODED_PROFILE_CACHE_ENTRIES;
        }
    };
    /**
     * Oldest point first; the end of the list is the latest position.
     */
    private static final List<PlayerTrailPoint> PLAYER_TRAIL = new ArrayList<>();
    /**
     * Set before the file is read, so a missing or unreadable store is not retried on later calls.
     */
    private static boolean loaded;
    private static boolean dirty;
    private static int saveCooldownTicks;
    private static int backgroundScanCooldownTicks;
    /**
     * Each cursor indexes the offset list of its own scan and is reset when the player enters
     * another chunk, so each pass restarts at the centre.
     */
    private static int neighborhoodScanCursor;
    private static int mapScanCursor;
    /**
     * Integer.MIN_VALUE cannot equal a real chunk coordinate, so the first scan always resets its
     * cursor.
     */
    private static int lastNeighborhoodCenterChunkX = Integer.MIN_VALUE;
    private static int lastNeighborhoodCenterChunkZ = Integer.MIN_VALUE;
    private static int lastMapScanCenterChunkX = Integer.MIN_VALUE;
    private static int lastMapScanCenterChunkZ = Integer.MIN_VALUE;
    /**
     * Wall-clock time of the last map scan slice, used to throttle scans to one per 75 ms.
     */
    private static long lastMapScanAt;

    private AtlasVisitedChunks() {
    }

    /**
     * Runs each client tick. The background walk runs on one call in six: the cooldown is reset to
     * 5, counted down over five calls, and the call that finds it at 0 scans again.
     */
    public static void tick(Minecraft client) {
        // Outside a world, pending changes are written straight away instead of waiting out the
        // cooldown.
        if (client.level == null || client.player == null) {
            saveIfDirty(client);
            return;
        }

        ensureLoaded(client);
        recordCurrentChunk(client);
        if (backgroundScanCooldownTicks > 0) {
            backgroundScanCooldownTicks--;
        } else {
            backgroundScanCooldownTicks = BACKGROUND_SCAN_INTERVAL_TICKS;
            recordLoadedNeighborhood(client);
        }
        recordPlayerTrail(client);
        // The cooldown only counts down while there are unsaved changes; later changes do not
        // extend a countdown already running.
        if (dirty && saveCooldownTicks > 0) {
            saveCooldownTicks--;
        }
        if (dirty && saveCooldownTicks <= 0) {
            save(client);
        }
    }

    /**
     * Returns stored chunks of the current world and dimension, sorted by X then Z, as an
     * unmodifiable list.
     */
    public static List<VisitedChunk> currentDimensionChunks(Minecraft client) {
        if (client.level == null) {
            return List.of();
        }

        ensureLoaded(client);
        String world = worldKey(client);
        String dimension = dimensionKey(client);
        return CHUNKS.values().stream()
            .filter(chunk -> chunk.worldKey().equals(world) && chunk.dimension().equals(dimension))
            .sorted(Comparator.comparingInt(VisitedChunk::chunkX).thenComparingInt(VisitedChunk::chunkZ))
            .toList();
    }

    /**
     * Same filter as currentDimensionChunks, without sorting or building a list.
     */
    static int currentDimensionChunkCount(Minecraft client) {
        if (client.level == null) {
            return 0;
        }

        ensureLoaded(client);
        String world = worldKey(client);
        String dimension = dimensionKey(client);
        int count = 0;
        for (VisitedChunk chunk : CHUNKS.values()) {
            if (chunk.worldKey().equals(world) && chunk.dimension().equals(dimension)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Samples the player's chunk at once instead of waiting for tick; the 60 s refresh rule in
     * recordChunk still applies.
     */
    static void recordCurrentChunkNow(Minecraft client) {
        if (client.level == null || client.player == null) {
            return;
        }

        ensureLoaded(client);
        recordCurrentChunk(client);
    }

    static String currentWorldKey(Minecraft client) {
        return worldKey(client);
    }

    static String currentDimensionKey(Minecraft client) {
        return dimensionKey(client);
    }

    /**
     * Builds the list a map draws: recent live samples, a fresh scan slice, then stored chunks not
     * already covered. Loaded entries sort first, then by squared chunk distance from the player,
     * then by X and Z.
     */
    public static List<MapChunk> currentDimensionMapChunks(Minecraft client) {
        if (client.level == null) {
            return List.of();
        }

        ensureLoaded(client);
        String world = worldKey(client);
        String dimension = dimensionKey(client);
        Map<ChunkKey, MapChunk> chunks = new HashMap<>();
        // Loaded chunks go in first, so the loop below keeps their fresh profiles.
        addCachedLiveChunks(chunks, world, dimension);
        // May replace cached entries with samples taken just now, and at most once every 75 ms.
        scanMapLiveChunkSlice(client, chunks, world, dimension);

        for (VisitedChunk chunk : CHUNKS.values()) {
            if (!chunk.worldKey().equals(world) || !chunk.dimension().equals(dimension)) {
                continue;
            }

            ChunkKey key = new ChunkKey(chunk.worldKey(), chunk.dimension(), chunk.chunkX(), chunk.chunkZ());
            if (chunks.containsKey(key)) {
                continue;
            }

            // Stored-only entries are marked not loaded, and culled when they did not come from a
            // watcher scan.
            chunks.put(key, new MapChunk(chunk, false, !chunk.watcherScanned()));
        }

        // Without a player, distances in the sort are measured from chunk 0, 0.
        int playerChunkX = client.player == null ? 0 : client.player.getBlockX() >> 4;
        int playerChunkZ = client.player == null ? 0 : client.player.getBlockZ() >> 4;
        // Comparing on !loaded puts loaded chunks first, because false sorts before true.
        return chunks.values().stream()
            .sorted(Comparator
                .comparing((MapChunk chunk) -> !chunk.loaded())
                .thenComparingLong(chunk -> chunkDistanceSquared(chunk, playerChunkX, playerChunkZ))
                .thenComparingInt(chunk -> chunk.chunk().chunkX())
                .thenComparingInt(chunk -> chunk.chunk().chunkZ()))
            .toList();
    }

    /**
     * Copies live samples for this world and dimension that are under 15 s old and carry a
     * complete profile; they are flagged loaded from that sample alone, without asking the chunk
     * source again.
     */
    private static void addCachedLiveChunks(Map<ChunkKey, MapChunk> chunks, String world, String dimension) {
        long now = System.currentTimeMillis();
        for (Map.Entry<ChunkKey, CachedProfile> entry : LIVE_PROFILES.entrySet()) {
            ChunkKey key = entry.getKey();
            if (!key.worldKey().equals(world) || !key.dimension().equals(dimension)) {
                continue;
            }

            CachedProfile cached = entry.getValue();
            if (now - cached.sampledAt() >= LIVE_PROFILE_TTL_MS || !cached.chunk().hasBlockProfile()) {
                continue;
            }

            chunks.put(key, new MapChunk(cached.chunk(), true, false));
        }
    }

    /**
     * Takes one throttled slice of the ring scan around the player for the map. The loop ends
     * after 64 coordinates or as soon as two fresh samples have been spent; cache hits cost no
     * budget, so a mostly cached area is covered further per call.
     */
    private static void scanMapLiveChunkSlice(Minecraft client, Map<ChunkKey, MapChunk> chunks, String world, String dimension) {
        if (client.player == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastMapScanAt < MAP_LIVE_SCAN_INTERVAL_MS) {
            return;
        }

        lastMapScanAt = now;
        int playerChunkX = client.player.getBlockX() >> 4;
        int playerChunkZ = client.player.getBlockZ() >> 4;
        int radius = playerViewChunkRadius(client);
        if (playerChunkX != lastMapScanCenterChunkX || playerChunkZ != lastMapScanCenterChunkZ) {
            lastMapScanCenterChunkX = playerChunkX;
            lastMapScanCenterChunkZ = playerChunkZ;
            mapScanCursor = 0;
        }

        List<ChunkOffset> offsets = scanOffsets(radius);
        int total = offsets.size();
        ScanBudget scanBudget = new ScanBudget(MAX_LIVE_PROFILE_SCANS_PER_CALL);
        for (int checked = 0; checked < MAX_LIVE_COORDINATE_CHECKS_PER_CALL && scanBudget.hasRemaining(); checked++) {
            // floorMod wraps the ever-growing cursor onto the list and keeps it non-negative after
            // int overflow; at radius 8 there are 289 offsets, so cursor 289 reads offset 0 again.
            ChunkOffset offset = offsets.get(Math.floorMod(mapScanCursor++, total));
            putLiveChunk(client, chunks, world, dimension, playerChunkX + offset.dx(), playerChunkZ + offset.dz(), scanBudget);
        }
    }

    /**
     * Widening to long keeps the squared distance from overflowing for far-apart chunk
     * coordinates.
     */
    private static long chunkDistanceSquared(MapChunk chunk, int centerChunkX, int centerChunkZ) {
        long dx = (long) chunk.chunk().chunkX() - centerChunkX;
        long dz = (long) chunk.chunk().chunkZ() - centerChunkZ;
        return dx * dx + dz * dz;
    }

    private static List<ChunkOffset> scanOffsets(int radius) {
        return SCAN_OFFSET_CACHE.computeIfAbsent(radius, AtlasVisitedChunks::createScanOffsets);
    }

    /**
     * Builds every offset of the (2r+1)-square and orders it centre outwards by squared distance,
     * then by the larger of |dx| and |dz|, then dx, then dz. For radius 1 the order is (0,0),
     * (-1,0), (0,-1), (0,1), (1,0), then the four corners. The second key matters at equal
     * distance: (3,4) comes before (5,0), both at 25.
     */
    private static List<ChunkOffset> createScanOffsets(int radius) {
        List<ChunkOffset> offsets = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                offsets.add(new ChunkOffset(dx, dz));
            }
        }

        offsets.sort(Comparator
            .comparingLong((ChunkOffset offset) -> (long) offset.dx() * offset.dx() + (long) offset.dz() * offset.dz())
            .thenComparingInt(offset -> Math.max(Math.abs(offset.dx()), Math.abs(offset.dz())))
            .thenComparingInt(ChunkOffset::dx)
            .thenComparingInt(ChunkOffset::dz));
        // The cached list is immutable, so both scan loops can share it.
        return List.copyOf(offsets);
    }

    /**
     * Trims the shared trail first, which also drops points from other worlds, then returns the
     * points of the current world and dimension.
     */
    public static List<PlayerTrailPoint> currentPlayerTrail(Minecraft client) {
        if (client.level == null || client.player == null) {
            return List.of();
        }

        String world = worldKey(client);
        String dimension = dimensionKey(client);
        trimPlayerTrail(world, dimension, playerExperience(client));
        return PLAYER_TRAIL.stream()
            .filter(point -> sameTrailWorld(point, world, dimension))
            .toList();
    }

    /**
     * Negative experience counts as 0 so fade arithmetic never starts below zero.
     */
    static int playerExperience(Minecraft client) {
        return client.player == null ? 0 : Math.max(0, client.player.totalExperience);
    }

    /**
     * Samples one loaded chunk for the map and puts it in the result; a sample that differs enough
     * from the store also replaces the stored entry.
     */
    private static void putLiveChunk(Minecraft client, Map<ChunkKey, MapChunk> chunks, String world, String dimension, int chunkX, int chunkZ,
        ScanBudget scanBudget) {
        LevelChunk loadedChunk = loadedChunk(client.level, chunkX, chunkZ);
        // Unloaded, placeholder and empty chunks are skipped without spending budget.
        if (loadedChunk == null || loadedChunk instanceof EmptyLevelChunk || loadedChunk.isEmpty()) {
            return;
        }

        ChunkKey key = new ChunkKey(world, dimension, chunkX, chunkZ);
        VisitedChunk stored = CHUNKS.get(key);
        // Both grid constants are 16, so the choice yields the same size either way; it decides
        // which cached sample matches.
        int gridSize = stored != null && stored.hasDetailedScan() ? WATCHER_GRID_SIZE : LIVE_GRID_SIZE;
        VisitedChunk live = liveProfile(client, key, gridSize, scanBudget);
        if (live == null || !live.hasBlockProfile()) {
            return;
        }

        storeLiveProfile(key, stored, live, System.currentTimeMillis());
        chunks.put(key, new MapChunk(live, true, false));
    }

    /**
     * Stores the live sample with lastVisited stamped to visitedAt, and marks the store dirty,
     * when shouldStoreLiveProfile allows.
     */
    private static void storeLiveProfile(ChunkKey key, VisitedChunk stored, VisitedChunk live, long visitedAt) {
        if (!live.hasBlockProfile()) {
            return;
        }

        if (shouldStoreLiveProfile(stored, live, visitedAt)) {
            CHUNKS.put(key, live.withLastVisited(visitedAt));
            markDirty();
        }
    }

    /**
     * Replaces the stored entry when there is none, it lacks a profile, the live grid is finer,
     * the watcher flag differs, or the scan differs and 60 s have passed. Example: stored surface
     * 64, live 66 breaks the one-block tolerance of sameScanAs; a stored visit 70 s old is
     * replaced, a 30 s old one is kept.
     */
    private static boolean shouldStoreLiveProfile(VisitedChunk stored, VisitedChunk live, long visitedAt) {
        return stored == null
            || !stored.hasBlockProfile()
            || stored.profileSize() < live.profileSize()
            || stored.watcherScanned() != live.watcherScanned()
            || (!stored.sameScanAs(live) && visitedAt - stored.lastVisited() >= SAME_CHUNK_REFRESH_INTERVAL_MS);
    }

    /**
     * Returns a sample of the chunk, reusing the cached one when it has the same grid and is under
     * 15 s old. Otherwise one budget unit is spent on a new sample; when the budget is spent or
     * sampling fails, a stale cached sample of the same grid is returned if any, else null.
     */
    private static VisitedChunk liveProfile(Minecraft client, ChunkKey key, int gridSize, ScanBudget scanBudget) {
        long now = System.currentTimeMillis();
        CachedProfile cached = LIVE_PROFILES.get(key);
        if (cached != null && cached.gridSize() == gridSize && now - cached.sampledAt() < LIVE_PROFILE_TTL_MS) {
            return cached.chunk();
        }

        if (!scanBudget.tryUse()) {
            return cached == null || cached.gridSize() != gridSize ? null : cached.chunk();
        }

        TerrainSample terrain = sampleTerrain(client, key.chunkX(), key.chunkZ(), gridSize);
        if (!terrain.hasProfile()) {
            return cached == null || cached.gridSize() != gridSize ? null : cached.chunk();
        }

        VisitedChunk live = new VisitedChunk(
            key.worldKey(),
            key.dimension(),
            key.chunkX(),
            key.chunkZ(),
            terrain.surfaceY(),
            terrain.minY(),
            terrain.maxY(),
            encodeIntProfile(terrain.heights()),
            encodeIntProfile(terrain.colors()),
            gridSize,
            CHUNKS.get(key) != null && CHUNKS.get(key).watcherScanned(),
            now
        );
        // Caching happens only after a successful sample, so failures leave the previous entry in
        // place.
        LIVE_PROFILES.put(key, new CachedProfile(live, gridSize, now));
        return live;
    }

    public static void saveIfDirty(Minecraft client) {
        if (dirty) {
            save(client);
        }
    }

    /**
     * Shifting by 4 floors block coordinates to chunks, negatives included: block -1 is in chunk
     * -1.
     */
    private static void recordCurrentChunk(Minecraft client) {
        recordChunk(client, client.player.getBlockX() >> 4, client.player.getBlockZ() >> 4, LIVE_GRID_SIZE, false, false);
    }

    /**
     * Background counterpart of scanMapLiveChunkSlice with its own cursor and a budget of one
     * sample per pass, writing only into the persistent store.
     */
    private static void recordLoadedNeighborhood(Minecraft client) {
        String world = worldKey(client);
        String dimension = dimensionKey(client);
        int playerChunkX = client.player.getBlockX() >> 4;
        int playerChunkZ = client.player.getBlockZ() >> 4;
        int radius = playerViewChunkRadius(client);
        if (playerChunkX != lastNeighborhoodCenterChunkX || playerChunkZ != lastNeighborhoodCenterChunkZ) {
            lastNeighborhoodCenterChunkX = playerChunkX;
            lastNeighborhoodCenterChunkZ = playerChunkZ;
            neighborhoodScanCursor = 0;
        }

        List<ChunkOffset> offsets = scanOffsets(radius);
        int total = offsets.size();
        ScanBudget scanBudget = new ScanBudget(MAX_BACKGROUND_PROFILE_SCANS_PER_TICK);
        for (int checked = 0; checked < MAX_BACKGROUND_COORDINATE_CHECKS_PER_TICK && scanBudget.hasRemaining(); checked++) {
            ChunkOffset offset = offsets.get(Math.floorMod(neighborhoodScanCursor++, total));
            recordLoadedNeighborChunk(client, world, dimension, playerChunkX + offset.dx(), playerChunkZ + offset.dz(), scanBudget);
        }
    }

    private static void recordLoadedNeighborChunk(Minecraft client, String world, String dimension, int chunkX, int chunkZ, ScanBudget scanBudget) {
        LevelChunk loadedChunk = loadedChunk(client.level, chunkX, chunkZ);
        if (loadedChunk == null || loadedChunk instanceof EmptyLevelChunk || loadedChunk.isEmpty()) {
            return;
        }

        long visitedAt = System.currentTimeMillis();
        ChunkKey key = new ChunkKey(world, dimension, chunkX, chunkZ);
        VisitedChunk stored = CHUNKS.get(key);
        // Chunks with a profile recorded under 60 s ago are skipped before liveProfile, so they
        // spend no budget.
        if (stored != null && stored.hasBlockProfile() && visitedAt - stored.lastVisited() < SAME_CHUNK_REFRESH_INTERVAL_MS) {
            return;
        }

        int gridSize = stored != null && stored.hasDetailedScan() ? WATCHER_GRID_SIZE : LIVE_GRID_SIZE;
        VisitedChunk live = liveProfile(client, key, gridSize, scanBudget);
        if (live != null) {
            storeLiveProfile(key, stored, live, visitedAt);
        }
    }

    /**
     * Appends the player's position unless it lies within 2 blocks horizontally and under 1 block
     * vertically of the last point in the same world. Example: last point (0, 64, 0), now (1.5,
     * 64, 1) gives 2.25 + 1 = 3.25 < 4, so nothing is added.
     */
    private static void recordPlayerTrail(Minecraft client) {
        String world = worldKey(client);
        String dimension = dimensionKey(client);
        int xp = playerExperience(client);
        trimPlayerTrail(world, dimension, xp);
        float x = (float) client.player.getX();
        float y = (float) client.player.getY();
        float z = (float) client.player.getZ();
        if (!PLAYER_TRAIL.isEmpty()) {
            PlayerTrailPoint previous = PLAYER_TRAIL.get(PLAYER_TRAIL.size() - 1);
            if (sameTrailWorld(previous, world, dimension)) {
                float dx = x - previous.x();
                float dy = y - previous.y();
                float dz = z - previous.z();
                if (dx * dx + dz * dz < PLAYER_TRAIL_MIN_DISTANCE_SQUARED && Math.abs(dy) < 1.0F) {
                    return;
                }
            }
        }

        PLAYER_TRAIL.add(new PlayerTrailPoint(world, dimension, x, y, z, xp));
        // At the 768-point cap the oldest points are removed from the front.
        while (PLAYER_TRAIL.size() > MAX_PLAYER_TRAIL_POINTS) {
            PLAYER_TRAIL.remove(0);
        }
    }

    /**
     * Drops every point from another world or dimension, so changing dimension clears the trail,
     * and points laid down more than 64 experience ago. Example: a point at 100 goes at 165 (65 >
     * 64) and stays at 164; losing experience makes the difference negative, so points are kept.
     */
    private static void trimPlayerTrail(String world, String dimension, int xp) {
        PLAYER_TRAIL.removeIf(point -> !sameTrailWorld(point, world, dimension) || xp - point.xpAt() > PLAYER_TRAIL_FADE_XP);
        while (PLAYER_TRAIL.size() > MAX_PLAYER_TRAIL_POINTS) {
            PLAYER_TRAIL.remove(0);
        }
    }

    private static boolean sameTrailWorld(PlayerTrailPoint point, String world, String dimension) {
        return point.worldKey().equals(world) && point.dimension().equals(dimension);
    }

    /**
     * In this class it is only called from recordCurrentChunk with watcherScanned and force both
     * false. Each step avoids a write: a fresh profile returns early, and a detailed scan is never
     * overwritten by a plain sample, only given a new timestamp once 60 s have passed.
     */
    private static void recordChunk(Minecraft client, int chunkX, int chunkZ, int gridSize, boolean watcherScanned, boolean force) {
        String world = worldKey(client);
        String dimension = dimensionKey(client);
        long visitedAt = System.currentTimeMillis();
        ChunkKey key = new ChunkKey(world, dimension, chunkX, chunkZ);
        VisitedChunk previous = CHUNKS.get(key);
        if (!force && !watcherScanned && previous != null && previous.hasBlockProfile() && visitedAt - previous.lastVisited() < SAME_CHUNK_REFRESH_INTERVAL_MS) {
            return;
        }

        TerrainSample terrain = sampleTerrain(client, chunkX, chunkZ, gridSize);
        // A watcher scan that could not sample keeps the earlier detailed entry and only updates
        // its visit time.
        if (watcherScanned && !terrain.hasProfile() && previous != null && previous.hasDetailedScan()) {
            CHUNKS.put(key, previous.withLastVisited(visitedAt));
            markDirty();
            return;
        }

        if (!watcherScanned && previous != null && previous.hasDetailedScan()) {
            if (visitedAt - previous.lastVisited() < SAME_CHUNK_REFRESH_INTERVAL_MS) {
                return;
            }

            CHUNKS.put(key, previous.withLastVisited(visitedAt));
            markDirty();
            return;
        }

        // Without a profile, the entry keeps just the estimated surface, used as minimum and
        // maximum, with empty profiles and size 0, so hasBlockProfile is false.
        VisitedChunk next = terrain.hasProfile()
            ? new VisitedChunk(
                world,
                dimension,
                chunkX,
                chunkZ,
                terrain.surfaceY(),
                terrain.minY(),
                terrain.maxY(),
                encodeIntProfile(terrain.heights()),
                encodeIntProfile(terrain.colors()),
                terrain.gridSize(),
                watcherScanned,
                visitedAt
            )
            : new VisitedChunk(world, dimension, chunkX, chunkZ, terrain.surfaceY(), terrain.surfaceY(), terrain.surfaceY(), "", "", 0, false, visitedAt);
        // An unchanged scan within 60 s of the last visit is not written, so the store is not
        // marked dirty by idle standing.
        if (!force && previous != null && previous.sameScanAs(next) && visitedAt - previous.lastVisited() < SAME_CHUNK_REFRESH_INTERVAL_MS) {
            return;
        }

        CHUNKS.put(key, next);
        markDirty();
    }

    /**
     * Only starts the countdown when none is running, so the first change after a save sets when
     * the next save happens.
     */
    private static void markDirty() {
        dirty = true;
        if (saveCooldownTicks <= 0) {
            saveCooldownTicks = SAVE_COOLDOWN_TICKS;
        }
    }

    /**
     * The surface estimate is always computed first so callers get a height even when no block
     * profile can be taken.
     */
    private static TerrainSample sampleTerrain(Minecraft client, int chunkX, int chunkZ, int gridSize) {
        int surfaceY = estimateSurfaceY(client, chunkX, chunkZ);
        if (gridSize <= 0) {
            return new TerrainSample(surfaceY, surfaceY, surfaceY, new int[0], new int[0], 0);
        }

        TerrainSample sample = sampleBlockProfile(client, chunkX, chunkZ, gridSize);
        if (!sample.hasProfile()) {
            return new TerrainSample(surfaceY, surfaceY, surfaceY, new int[0], new int[0], 0);
        }

        return sample;
    }

    /**
     * surfaceY is the rounded mean of the samples. Example: 64, 65, 66, 67 sum to 262, 262 / 4 =
     * 65.5, which rounds to 66. Callers pass at least one sample, so the division is never by
     * zero.
     */
    private static TerrainSample createProfileSample(int[] heights, int[] colors, int gridSize) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int sum = 0;
        for (int height : heights) {
            minY = Math.min(minY, height);
            maxY = Math.max(maxY, height);
            sum += height;
        }

        return new TerrainSample(Math.round((float) sum / heights.length), minY, maxY, heights, colors, gridSize);
    }

    /**
     * Reads the WORLD_SURFACE heightmap at the chunk centre, block (chunkX << 4) + 8, so chunk -2
     * gives block -24. It falls back to the player's Y when the chunk is absent or the column is
     * empty down to the level's minimum Y.
     */
    private static int estimateSurfaceY(Minecraft client, int chunkX, int chunkZ) {
        int fallbackY = client.player.getBlockY();
        if (client.level == null || !client.level.hasChunk(chunkX, chunkZ)) {
            return fallbackY;
        }

        int blockX = (chunkX << 4) + 8;
        int blockZ = (chunkZ << 4) + 8;
        int surfaceY = client.level.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
        return surfaceY <= client.level.getMinY() ? fallbackY : surfaceY;
    }

    /**
     * Samples a gridSize-square of columns into heights and colours, filled X-major so index =
     * sampleX * gridSize + sampleZ. Columns sit at cell centres: a grid of 4 reads local 2, 6, 10
     * and 14.
     */
    private static TerrainSample sampleBlockProfile(Minecraft client, int chunkX, int chunkZ, int gridSize) {
        if (client.level == null) {
            return TerrainSample.empty();
        }

        LevelChunk chunk = loadedChunk(client.level, chunkX, chunkZ);
        if (chunk == null || chunk instanceof EmptyLevelChunk || chunk.isEmpty()) {
            return TerrainSample.empty();
        }

        int sampleCount = gridSize * gridSize;
        int[] heights = new int[sampleCount];
        int[] colors = new int[sampleCount];
        ChunkPos chunkPos = chunk.getPos();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int index = 0;
        for (int sampleX = 0; sampleX < gridSize; sampleX++) {
            for (int sampleZ = 0; sampleZ < gridSize; sampleZ++) {
                int localX = Math.min(15, (sampleX * 16 + 8) / gridSize);
                int localZ = Math.min(15, (sampleZ * 16 + 8) / gridSize);
                int height = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                // Columns with no blocks store the level's minimum Y and colour 0, whose zero
                // alpha makes averageColor skip them.
                if (height <= client.level.getMinY()) {
                    heights[index] = client.level.getMinY();
                    colors[index] = 0;
                    index++;
                    continue;
                }

                heights[index] = height;
                // The heightmap gives the first free Y above the column, so height - 1 is the top
                // block.
                colors[index] = sampleColumnColor(client.level, chunk, pos, chunkPos.getBlockX(localX), chunkPos.getBlockZ(localZ), height - 1, height);
                index++;
            }
        }

        return createProfileSample(heights, colors, gridSize);
    }

    /**
     * Walks down from topY over at most 25 blocks, stopping at the chunk's minimum Y. Air without
     * fluid is passed over, and the first block whose map colour is not NONE gives its ARGB colour
     * at normal brightness; 0 if none is found.
     */
    private static int sampleColumnColor(ClientLevel level, LevelChunk chunk, BlockPos.MutableBlockPos pos, int blockX, int blockZ, int topY, int fallbackY) {
        int minY = chunk.getMinY();
        int bottomY = Math.max(minY, topY - 24);
        for (int y = topY; y >= bottomY; y--) {
            pos.set(blockX, y, blockZ);
            BlockState state = chunk.getBlockState(pos);
            if (state.isAir() && state.getFluidState().isEmpty()) {
                continue;
            }

            var mapColor = state.getMapColor(level, pos);
            if (mapColor != MapColor.NONE) {
                return mapColor.calculateARGBColor(MapColor.Brightness.NORMAL);
            }
        }

        return 0;
    }

    /**
     * Passing false asks only for a chunk already held at FULL status, so nothing is loaded or
     * generated; runtime errors are treated as not loaded.
     */
    private static LevelChunk loadedChunk(ClientLevel level, int chunkX, int chunkZ) {
        try {
            return level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Prefers the render distance option and uses the loaded-chunk estimate only when reading it
     * throws. The result is clamped to 2..65: a setting of 96 scans 65 rings, a setting of 1 scans
     * 2.
     */
    private static int playerViewChunkRadius(Minecraft client) {
        int configuredRadius = estimatedLoadedChunkRadius(client.level);
        try {
            configuredRadius = client.options.renderDistance().get();
        } catch (RuntimeException ignored) {
        }
        return Math.max(2, Math.min(MAX_LIVE_CHUNK_RADIUS, configuredRadius));
    }

    /**
     * Treats the loaded chunks as a square: 400 chunks gives side 20, radius 20 / 2 + 2 = 12; with
     * none loaded, max(1, ...) gives radius 2.
     */
    private static int estimatedLoadedChunkRadius(ClientLevel level) {
        int loadedChunks = Math.max(1, level.getChunkSource().getLoadedChunksCount());
        int estimatedSide = (int) Math.ceil(Math.sqrt(loadedChunks));
        return estimatedSide / 2 + 2;
    }

    /**
     * Reads the shared store for all worlds once. Lines that are blank, start with # or fail to
     * parse are skipped, and a later line with the same key replaces an earlier one.
     */
    private static void ensureLoaded(Minecraft client) {
        if (loaded) {
            return;
        }

        loaded = true;
        Path file = storageFile(client);
        if (!Files.isRegularFile(file)) {
            return;
        }

        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }

                VisitedChunk.fromLine(line)
                    .ifPresent(chunk -> CHUNKS.put(new ChunkKey(chunk.worldKey(), chunk.dimension(), chunk.chunkX(), chunk.chunkZ()), chunk));
            }
        } catch (IOException exception) {
            AtlasMod.LOGGER.warn("Impossible de lire les chunks visites d'Atlas.", exception);
        }
    }

    /**
     * Rewrites the whole store, sorted by world, dimension, X and Z, headed by a comment line that
     * ensureLoaded skips. On success the flag and cooldown clear; on failure dirty stays set and
     * the full cooldown restarts, so tick retries 600 calls later.
     */
    private static void save(Minecraft client) {
        ensureLoaded(client);
        Path file = storageFile(client);

        try {
            Files.createDirectories(file.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Atlas visited chunks v3");
            CHUNKS.values().stream()
                .sorted(Comparator.comparing(VisitedChunk::worldKey)
                    .thenComparing(VisitedChunk::dimension)
                    .thenComparingInt(VisitedChunk::chunkX)
                    .thenComparingInt(VisitedChunk::chunkZ))
                .map(VisitedChunk::toLine)
                .forEach(lines::add);
            Files.write(file, lines, StandardCharsets.UTF_8);
            dirty = false;
            saveCooldownTicks = 0;
        } catch (IOException exception) {
            AtlasMod.LOGGER.warn("Impossible d'enregistrer les chunks visites d'Atlas.", exception);
            saveCooldownTicks = SAVE_COOLDOWN_TICKS;
        }
    }

    /**
     * One file under the game directory holds chunks of every world, told apart by worldKey.
     */
    private static Path storageFile(Minecraft client) {
        return client.gameDirectory.toPath().resolve("atlas").resolve(FILE_NAME);
    }

    /**
     * Multiplayer keys combine the server address with its list name, so the same address under
     * two names gives two keys. Singleplayer keys combine the level name with the seed; anything
     * else is "local".
     */
    private static String worldKey(Minecraft client) {
        ServerData serverData = client.getCurrentServer();
        if (serverData != null && serverData.ip != null && !serverData.ip.isBlank()) {
            String serverName = serverData.name == null || serverData.name.isBlank() ? "unnamed" : serverData.name;
            return "server:" + serverData.ip + ":name:" + serverName;
        }

        IntegratedServer server = client.getSingleplayerServer();
        if (server != null && server.getWorldData() != null) {
            return "singleplayer:" + server.getWorldData().getLevelName() + ":seed:" + singleplayerSeed(client, server);
        }

        return "local";
    }

    /**
     * Seed of the server level matching the client's dimension; 0 when there is no level or the
     * lookup throws.
     */
    private static long singleplayerSeed(Minecraft client, IntegratedServer server) {
        if (client.level == null) {
            return 0L;
        }

        try {
            ServerLevel level = server.getLevel(client.level.dimension());
            return level == null ? 0L : level.getSeed();
        } catch (RuntimeException exception) {
            return 0L;
        }
    }

    private static String dimensionKey(Minecraft client) {
        return client.level.dimension().identifier().toString();
    }

    /**
     * URL-safe Base64 without padding contains no tab or newline, so world and dimension names
     * cannot split a TSV field or line.
     */
    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bad Base64 throws IllegalArgumentException, which fromLine catches along with number format
     * errors.
     */
    private static String decode(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Comma-joined decimal values; an empty array gives "", which decodeIntProfile reads back as
     * empty.
     */
    private static String encodeIntProfile(int[] values) {
        if (values.length == 0) {
            return "";
        }

        StringBuilder profile = new StringBuilder(values.length * 6);
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                profile.append(',');
            }
            profile.append(values[index]);
        }
        return profile.toString();
    }

    /**
     * Parses a comma list that must hold expectedSize squared values, 16 for size 4, else returns
     * EMPTY_PROFILE. Valid results are cached by string and size, and the same array is handed to
     * every caller, so callers must not change it. Rejected strings are not cached and are parsed
     * again on each call.
     */
    private static int[] decodeIntProfile(String profile, int expectedSize) {
        if (profile == null || profile.isBlank() || expectedSize <= 0) {
            return EMPTY_PROFILE;
        }

        ProfileCacheKey cacheKey = new ProfileCacheKey(profile, expectedSize);
        int[] cached = DECODED_PROFILE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        String[] parts = profile.split(",");
        if (parts.length != expectedSize * expectedSize) {
            return EMPTY_PROFILE;
        }

        int[] values = new int[parts.length];
        try {
            for (int index = 0; index < parts.length; index++) {
                values[index] = Integer.parseInt(parts[index]);
            }
        } catch (NumberFormatException exception) {
            return EMPTY_PROFILE;
        }

        DECODED_PROFILE_CACHE.put(cacheKey, values);
        return values;
    }

    /**
     * Builds a colour profile from heights for lines that carry only heights, or "" when the
     * heights do not decode to a full grid.
     */
    private static String legacyColorProfile(String heightProfile, int profileSize, int minY, int maxY) {
        int[] heights = decodeIntProfile(heightProfile, profileSize);
        if (heights.length != profileSize * profileSize) {
            return "";
        }

        // Older lines kept no colours, so each sample gets an opaque grey that rises with its
        // height: 0xFF404040 at minY, 0xFFE0E0E0 at maxY.
        int[] colors = new int[heights.length];
        for (int index = 0; index < heights.length; index++) {
            // Example: minY 60, maxY 80, height 70 gives t = 0.5 and grey 64 + 0.5 * 160 = 144,
            // colour 0xFF909090. max(1, ...) keeps a flat chunk from dividing by zero.
            float t = Math.max(0.0F, Math.min(1.0F, (heights[index] - minY) / (float) Math.max(1, maxY - minY)));
            int grey = Math.round(0x40 + t * (0xE0 - 0x40));
            colors[index] = 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        return encodeIntProfile(colors);
    }

    /**
     * Record equality makes this a value key, so a new instance finds entries stored under an
     * equal one.
     */
    private record ChunkKey(String worldKey, String dimension, int chunkX, int chunkZ) {
    }

    /**
     * Keying on size as well keeps one string from matching two grid sizes.
     */
    private record ProfileCacheKey(String profile, int expectedSize) {
    }

    /**
     * gridSize is kept beside the sample so liveProfile only reuses a sample taken at the
     * requested resolution.
     */
    private record CachedProfile(VisitedChunk chunk, int gridSize, long sampledAt) {
    }

    private record ChunkOffset(int dx, int dz) {
    }

    /**
     * Shared by all lookups of one scan pass; only new terrain samples consume it, so cache hits
     * keep the pass going.
     */
    private static final class ScanBudget {
        private int remaining;

        private ScanBudget(int remaining) {
            this.remaining = remaining;
        }

        private boolean tryUse() {
            if (remaining <= 0) {
                return false;
            }

            remaining--;
            return true;
        }

        private boolean hasRemaining() {
            return remaining > 0;
        }
    }

    /**
     * Result of one sampling attempt; a zero grid or arrays of the wrong length mean no profile.
     */
    private record TerrainSample(int surfaceY, int minY, int maxY, int[] heights, int[] colors, int gridSize) {
        private static TerrainSample empty() {
            return new TerrainSample(0, 0, 0, new int[0], new int[0], 0);
        }

        private boolean hasProfile() {
            return gridSize > 0 && heights.length == gridSize * gridSize && colors.length == gridSize * gridSize;
        }
    }

    public record PlayerTrailPoint(String worldKey, String dimension, float x, float y, float z, int xpAt) {
    }

    /**
     * Map entry: loaded marks a live sample, culled a stored entry not from a watcher scan, and
     * memoryOnly a culled entry with no block profile.
     */
    public record MapChunk(VisitedChunk chunk, boolean loaded, boolean culled) {
        public boolean hasBlockProfile() {
            return chunk.hasBlockProfile();
        }

        public boolean memoryOnly() {
            return culled && !hasBlockProfile();
        }

        public boolean watcherDetailed() {
            return chunk.hasDetailedScan();
        }

        /**
         * Averages the red, green and blue channels of the colour samples, skipping zero-alpha
         * samples, and returns fallback when none remain. Example: 0xFF102030 and 0xFF305070
         * average to 0xFF203850.
         */
        public int averageColor(int fallback) {
            int[] colors = chunk.colorSamples();
            if (colors.length == 0) {
                return fallback;
            }

            long red = 0;
            long green = 0;
            long blue = 0;
            int count = 0;
            for (int color : colors) {
                // The unsigned shift reads alpha as 0..255 even when the sign bit is set.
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

            return 0xFF000000
                | ((int) (red / count) << 16)
                | ((int) (green / count) << 8)
                | (int) (blue / count);
        }
    }

    /**
     * One stored chunk. The profile fields hold comma lists of profileSize squared values;
     * profileSize 0 means only the surface heights are known.
     */
    public record VisitedChunk(
        String worldKey,
        String dimension,
        int chunkX,
        int chunkZ,
        int surfaceY,
        int minSurfaceY,
        int maxSurfaceY,
        String heightProfile,
        String colorProfile,
        int profileSize,
        boolean watcherScanned,
        long lastVisited
    ) {
        /**
         * Accepts three layouts: 6 fields carry one surface height; 10 fields carry a 4x4 height
         * profile, with colours made from the heights; 12 fields match toLine. The -1 limit keeps
         * trailing empty fields, so empty profiles still count. Any watcher value other than
         * "true" parses as false.
         */
        private static Optional<VisitedChunk> fromLine(String line) {
            String[] parts = line.split("\\t", -1);
            if (parts.length == 6) {
                try {
                    int surfaceY = Integer.parseInt(parts[4]);
                    return Optional.of(new VisitedChunk(
                        decode(parts[0]),
                        decode(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]),
                        surfaceY,
                        surfaceY,
                        surfaceY,
                        "",
                        "",
                        0,
                        false,
                        Long.parseLong(parts[5])
                    ));
                } catch (IllegalArgumentException exception) {
                    return Optional.empty();
                }
            }

            if (parts.length == 10) {
                try {
                    int minY = Integer.parseInt(parts[5]);
                    int maxY = Integer.parseInt(parts[6]);
                    return Optional.of(new VisitedChunk(
                        decode(parts[0]),
                        decode(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]),
                        Integer.parseInt(parts[4]),
                        minY,
                        maxY,
                        parts[7],
                        legacyColorProfile(parts[7], 4, minY, maxY),
                        4,
                        Boolean.parseBoolean(parts[8]),
                        Long.parseLong(parts[9])
                    ));
                } catch (IllegalArgumentException exception) {
                    return Optional.empty();
                }
            }

            if (parts.length != 12) {
                return Optional.empty();
            }

            try {
                return Optional.of(new VisitedChunk(
                    decode(parts[0]),
                    decode(parts[1]),
                    Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]),
                    Integer.parseInt(parts[5]),
                    Integer.parseInt(parts[6]),
                    parts[7],
                    parts[8],
                    Integer.parseInt(parts[9]),
                    Boolean.parseBoolean(parts[10]),
                    Long.parseLong(parts[11])
                ));
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }
        }

        /**
         * Writes the 12-field layout that fromLine reads back; empty profiles become empty fields
         * between tabs.
         */
        private String toLine() {
            return encode(worldKey)
                + "\t"
                + encode(dimension)
                + "\t"
                + chunkX
                + "\t"
                + chunkZ
                + "\t"
                + surfaceY
                + "\t"
                + minSurfaceY
                + "\t"
                + maxSurfaceY
                + "\t"
                + heightProfile
                + "\t"
                + colorProfile
                + "\t"
                + profileSize
                + "\t"
                + watcherScanned
                + "\t"
                + lastVisited;
        }

        /**
         * Same chunk with only the visit time replaced.
         */
        private VisitedChunk withLastVisited(long visitedAt) {
            return new VisitedChunk(worldKey, dimension, chunkX, chunkZ, surfaceY, minSurfaceY, maxSurfaceY, heightProfile, colorProfile, profileSize, watcherScanned, visitedAt);
        }

        public boolean hasDetailedScan() {
            return watcherScanned && hasBlockProfile();
        }

        /**
         * Decodes both profiles on each call; the decoded-profile cache keeps repeated checks
         * cheap.
         */
        public boolean hasBlockProfile() {
            return profileSize > 0 && decodeIntProfile(heightProfile, profileSize).length == profileSize * profileSize && decodeIntProfile(colorProfile, profileSize).length == profileSize * profileSize;
        }

        /**
         * Without a profile, minSurfaceY and maxSurfaceY are not used, so the single surface
         * estimate stands in for both bounds.
         */
        public int lowSurfaceY() {
            return hasBlockProfile() ? minSurfaceY : surfaceY;
        }

        public int highSurfaceY() {
            return hasBlockProfile() ? maxSurfaceY : surfaceY;
        }

        /**
         * Returns the shared cached array, or EMPTY_PROFILE when the profile is invalid.
         */
        public int[] heightSamples() {
            return decodeIntProfile(heightProfile, profileSize);
        }

        public int[] colorSamples() {
            return decodeIntProfile(colorProfile, profileSize);
        }

        /**
         * Allows heights to drift by one block but requires identical profiles, grid size and
         * watcher flag.
         */
        private boolean sameScanAs(VisitedChunk other) {
            return Math.abs(surfaceY - other.surfaceY) <= 1
                && Math.abs(minSurfaceY - other.minSurfaceY) <= 1
                && Math.abs(maxSurfaceY - other.maxSurfaceY) <= 1
                && heightProfile.equals(other.heightProfile)
                && colorProfile.equals(other.colorProfile)
                && profileSize == other.profileSize
                && watcherScanned == other.watcherScanned;
        }
    }
}
