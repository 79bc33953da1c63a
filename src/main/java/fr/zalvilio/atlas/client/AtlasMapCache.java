/*
 * Keeps one map snapshot and one in-progress build session in static fields for the current world
 * and dimension, and decides when a new lazy build starts. Every entry point first calls
 * syncContext, which wipes that state when the world or dimension changes and reports false when
 * there is no level or player. tick advances the active session and promotes its result to the
 * snapshot. With no session, it checks every 100 ticks whether new chunks or player movement call
 * for a rebuild.
 */
package fr.zalvilio.atlas.client;

import net.minecraft.client.Minecraft;

final class AtlasMapCache {
    private static final int REBUILD_CHECK_TICKS = 100;
    private static final int MIN_REBUILD_INTERVAL_TICKS = 600;
    private static final int NEW_CHUNK_REBUILD_THRESHOLD = 48;
    private static final int CENTER_SHIFT_REBUILD_CHUNKS = 32;
    private static final int ACTIVE_SESSION_SHIFT_REBUILD_CHUNKS = 64;

    private static String contextKey;
    private static AtlasMapSnapshot snapshot;
    private static AtlasMapSession session;
    private static int rebuildCheckTicks;
    private static int rebuildCooldownTicks;

    private AtlasMapCache() {
    }

    static AtlasMapSnapshot snapshot(Minecraft client) {
        if (!syncContext(client)) {
            return null;
        }
        return snapshot;
    }

    static AtlasMapSession session(Minecraft client) {
        if (!syncContext(client)) {
            return null;
        }
        return session;
    }

    static void ensureAutoBuild(Minecraft client) {
        if (!syncContext(client)) {
            return;
        }
        if (snapshot == null && session == null) {
            startLazyBuild(client);
        }
    }

    static void clear() {
        // Clearing the key as well means the next syncContext treats any world as new.
        contextKey = null;
        snapshot = null;
        session = null;
        rebuildCheckTicks = 0;
        rebuildCooldownTicks = 0;
    }

    static void tick(Minecraft client) {
        if (!syncContext(client)) {
            return;
        }

        // The cooldown keeps counting down while a session is running.
        if (rebuildCooldownTicks > 0) {
            rebuildCooldownTicks--;
        }

        if (session != null) {
            // A player 64 or more chunks from the session centre on either axis replaces the
            // running session with a fresh one.
            if (playerMovedFarFromSession(client)) {
                startLazyBuild(client);
                return;
            }

            session.tick();
            if (session.done()) {
                // Promoting the result resets both counters, so no check runs for 100 ticks and no
                // rebuild starts for 600.
                snapshot = session.snapshot();
                session = null;
                rebuildCheckTicks = REBUILD_CHECK_TICKS;
                rebuildCooldownTicks = MIN_REBUILD_INTERVAL_TICKS;
            }
            return;
        }

        if (snapshot == null) {
            return;
        }

        if (rebuildCheckTicks > 0) {
            rebuildCheckTicks--;
            return;
        }
        // Checks run only once every 100 ticks, and the 600-tick cooldown set when a build starts
        // or finishes can still block them.
        rebuildCheckTicks = REBUILD_CHECK_TICKS;

        if (rebuildCooldownTicks > 0) {
            return;
        }

        int knownChunks = AtlasVisitedChunks.currentDimensionChunkCount(client);
        // A snapshot built from 200 known chunks is rebuilt once 248 are known, or once the player
        // is 32 chunks away on either axis.
        if (knownChunks >= snapshot.knownChunkCount() + NEW_CHUNK_REBUILD_THRESHOLD || playerMovedFarFromSnapshot(client)) {
            startLazyBuild(client);
        }
    }

    private static void startLazyBuild(Minecraft client) {
        try {
            // If create throws IllegalStateException, no session is kept; with no snapshot, the
            // next ensureAutoBuild tries again.
            session = AtlasMapSession.create(client, AtlasMapLoadMode.LAZY, null);
            rebuildCooldownTicks = MIN_REBUILD_INTERVAL_TICKS;
        } catch (IllegalStateException exception) {
            session = null;
        }
    }

    private static boolean playerMovedFarFromSnapshot(Minecraft client) {
        if (client.player == null || snapshot == null) {
            return false;
        }

        return playerMovedFarFromCenter(client, snapshot.centerChunkX(), snapshot.centerChunkZ(), CENTER_SHIFT_REBUILD_CHUNKS);
    }

    private static boolean playerMovedFarFromSession(Minecraft client) {
        if (client.player == null || session == null) {
            return false;
        }

        return playerMovedFarFromCenter(client, session.centerChunkX(), session.centerChunkZ(), ACTIVE_SESSION_SHIFT_REBUILD_CHUNKS);
    }

    private static boolean playerMovedFarFromCenter(Minecraft client, int centerChunkX, int centerChunkZ, int thresholdChunks) {
        // The shift by 4 floors block coordinates to chunk coordinates, negatives included: block
        // -1 falls in chunk -1.
        int playerChunkX = client.player.getBlockX() >> 4;
        int playerChunkZ = client.player.getBlockZ() >> 4;
        return Math.abs(playerChunkX - centerChunkX) >= thresholdChunks
                || Math.abs(playerChunkZ - centerChunkZ) >= thresholdChunks;
    }

    // Resets cached state whenever the world or dimension changes.
    private static boolean syncContext(Minecraft client) {
        if (client.level == null || client.player == null) {
            return false;
        }

        String nextKey = AtlasVisitedChunks.currentWorldKey(client) + "|" + AtlasVisitedChunks.currentDimensionKey(client);
        if (!nextKey.equals(contextKey)) {
            contextKey = nextKey;
            snapshot = null;
            session = null;
            rebuildCheckTicks = REBUILD_CHECK_TICKS;
            // A new context may rebuild at once with no cooldown, but the periodic check first
            // waits 100 ticks.
            rebuildCooldownTicks = 0;
        }
        return true;
    }
}
