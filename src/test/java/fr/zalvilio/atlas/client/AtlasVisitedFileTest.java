/*
 * Reads a visited-chunks file that holds old-format, current-format and broken lines, then checks
 * how AtlasVisitedChunks rescans, rewrites and saves it. The tests run in a set order against the
 * one file written in @BeforeAll. Test 1's join causes the file to be read, test 2 sees the
 * rescans done on that tick, and test 3 counts ticks onward from it.
 */
package fr.zalvilio.atlas.client;

import static fr.zalvilio.atlas.client.TestGame.CLIENT;
import static fr.zalvilio.atlas.client.TestGame.line;
import static fr.zalvilio.atlas.client.TestGame.run;
import static fr.zalvilio.atlas.client.TestGame.visitedFileLines;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvilio.atlas.client.AtlasVisitedChunks.VisitedChunk;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The file is read once, on first use: every test here runs on the one file written before. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AtlasVisitedFileTest {
    private static final String WORLD = "singleplayer:Archive:seed:5";
    private static final long NOW = System.currentTimeMillis();
    /**
     * Sixteen heights from 60 to 75, enough for a 4 by 4 grid.
     */
    private static final String HEIGHTS = IntStream.rangeClosed(60, 75).mapToObj(String::valueOf).collect(Collectors.joining(","));
    /**
     * 256 ones, so a chunk that has not been rescanned can be told from one that has.
     */
    private static final String FAKE_PROFILE = String.join(",", Collections.nCopies(256, "1"));
    /**
     * Twelve fields with 16 colours and profile size 4; saving must keep this line word for word.
     */
    private static final String V3_LINE = line(WORLD, 100, 100, 67, 60, 75, HEIGHTS, String.join(",", Collections.nCopies(16, "-8355712")), 4, true, NOW - 1000);
    private static List<String> written;

    @BeforeAll
    static void writeOldFile() {
        // The lines for 104, 105 and 106 are malformed (a word where a number goes, or a 13th
        // field), so only chunks 100 to 103 are expected to survive.
        written = List.of(
                "# Atlas visited chunks v2",
                "",
                V3_LINE,
                line(WORLD, 101, 100, 67, 60, 75, HEIGHTS, true, NOW - 1000),
                line(WORLD, 102, 100, 70, NOW - 1000),
                line(WORLD, 103, 100, 67, 60, 75, "60,61,62", false, NOW - 1000),
                "garbage",
                line(WORLD, 104, 100, "high", NOW - 1000),
                line(WORLD, 105, 100, 67, 60, "high", HEIGHTS, true, NOW - 1000),
                line(WORLD, 106, 100, 67, 60, 75, HEIGHTS, "", 4, true, NOW - 1000, "extra"),
                // The player's chunk, sampled 5 s ago, and its neighbour, sampled 2 min ago.
                line(WORLD, 0, 0, 1, 1, 1, FAKE_PROFILE, FAKE_PROFILE, 16, false, NOW - 5_000),
                line(WORLD, -1, 0, 1, 1, 1, FAKE_PROFILE, FAKE_PROFILE, 16, false, NOW - 120_000));
        TestGame.writeVisitedFile(written);
    }

    private static VisitedChunk chunk(int chunkX, int chunkZ) {
        return AtlasVisitedChunks.currentDimensionChunks(CLIENT).stream()
                .filter(chunk -> chunk.chunkX() == chunkX && chunk.chunkZ() == chunkZ)
                .findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void readsTwelveTenAndSixFieldLinesAndSkipsTheRest() {
        // The first join and tick read the file.
        run("join world Archive 5", "tick 1");
        Set<Integer> read = AtlasVisitedChunks.currentDimensionChunks(CLIENT).stream()
                .filter(chunk -> chunk.chunkZ() == 100).map(VisitedChunk::chunkX).collect(Collectors.toSet());
        assertEquals(Set.of(100, 101, 102, 103), read);
        assertTrue(chunk(100, 100).hasDetailedScan());

        // A 10-field line has heights only: its colours are greys rising from minY to maxY.
        int[] colors = chunk(101, 100).colorSamples();
        assertEquals(16, colors.length);
        assertEquals(0xFF404040, colors[0]);
        assertEquals(0xFF757575, colors[5]);
        assertEquals(0xFFE0E0E0, colors[15]);
        assertTrue(chunk(101, 100).hasDetailedScan());
        // Too few heights for a 4x4 grid: remembered, but with no profile.
        assertFalse(chunk(103, 100).hasBlockProfile());

        VisitedChunk old = chunk(102, 100);
        assertEquals(70, old.surfaceY());
        assertFalse(old.hasBlockProfile());
    }

    @Test
    @Order(2)
    void aSampledChunkIsRescannedOnlyAfterSixtySeconds() {
        // The chunk sampled 5 s ago keeps its ones; the one from 2 minutes ago gets real heights
        // and a fresh visit time.
        assertArrayEquals(Collections.nCopies(256, 1).stream().mapToInt(Integer::intValue).toArray(), chunk(0, 0).heightSamples());
        assertTrue(chunk(-1, 0).heightSamples()[0] > 1);
        assertTrue(chunk(-1, 0).lastVisited() >= NOW);
    }

    @Test
    @Order(3)
    void writesTheFile600TicksAfterAChangeThenOnDisconnect() {
        // The first tick changed chunks: the file is written on the 600th tick.
        run("tick 598");
        assertEquals(written, visitedFileLines());
        run("tick 1");
        List<String> saved = visitedFileLines();
        assertEquals("# Atlas visited chunks v3", saved.get(0));
        assertTrue(saved.contains(V3_LINE));
        String legacy = saved.stream().filter(line -> line.contains("\t101\t100\t")).findFirst().orElseThrow();
        // A limit of -1 keeps trailing empty fields in the count.
        String[] fields = legacy.split("\t", -1);
        // The 10-field line is saved back with 12 fields.
        assertEquals(12, fields.length);
        // -12566464 is 0xFF404040 as a signed int: the grey derived for minY.
        assertEquals("-12566464", fields[8].split(",")[0]);
        // The header plus one line for each remembered chunk, so the dropped lines are gone.
        assertEquals(1 + AtlasVisitedChunks.currentDimensionChunks(CLIENT).size(), saved.size());

        run("move 200 ~ 200", "tick 1");
        // Changes made after a save are not written at once.
        assertEquals(saved, visitedFileLines());
        run("disconnect");
        // Disconnecting writes the file straight away, including the chunks around the new
        // position.
        assertTrue(visitedFileLines().size() > saved.size());
    }
}
