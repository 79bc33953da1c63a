/*
 * Checks what the mod start leaves behind: the entrypoints listed in TestGame.START, the load line
 * in the log, the key bindings, the HUD element's place between misc_overlays and chat, the event
 * handlers, and a lang file whose keys match exactly those the code uses.
 */
package fr.zalvilio.atlas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AtlasStartTest {
    @Test
    void modStartRunsBothEntrypointsAndLogsTheLoadLine() {
        // stderr is redirected to a buffer only while START is read, so the load line logged by
        // the mod start is captured there; finally restores stderr even if the assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            assertEquals("mod atlas: main [\"fr.zalvilio.atlas.AtlasMod\"], client [\"fr.zalvilio.atlas.client.AtlasClient\"]", TestGame.START.get(0));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("Atlas charge pour Minecraft 26.1.2."), log::toString);
    }

    @Test
    void clientStartRegistersKeysHandlersAndTheHudElementAfterMiscOverlays() {
        // Entries 1 to 4 of START: both keys, the HUD layer order and one handler for each event.
        assertEquals(List.of(
                "key Afficher la carte Atlas (maintenir) = N [Atlas]",
                "key Basculer les cartes de chaleur = COMMA [Atlas]",
                "hud [minecraft:misc_overlays, atlas:map_overlay, minecraft:chat]",
                "events: end tick 1, disconnect 1, hotbar scroll 1"), TestGame.START.subList(1, 5));
        // The lang file names exactly what the code names: both keys, their category, both screens.
        JsonObject lang = new Gson().fromJson(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("assets/atlas/lang/en_us.json"), StandardCharsets.UTF_8), JsonObject.class);
        // Exact set equality, so an extra or missing lang key fails.
        assertEquals(Set.of("key.atlas.open_map", "key.atlas.toggle_external_overlays", "key.category.atlas.atlas",
                "screen.atlas.loading", "screen.atlas.map"), lang.keySet());
    }
}
