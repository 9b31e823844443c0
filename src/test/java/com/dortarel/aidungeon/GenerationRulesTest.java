/*
 * Drives three rules of the generation jobs through TestServer and the database: which scanned
 * chunks become pending places, how often a failing place is retried before the cleanup command
 * drops it, and how the Gemini client turns a reply into a theme. The last test serves its own
 * Gemini-shaped HTTP replies from a loopback server and changes them between calls, comparing
 * parsed themes with the fallback.
 */
package com.dortarel.aidungeon;

import static com.dortarel.aidungeon.GenerationTest.NO_GEMINI;
import static com.dortarel.aidungeon.GenerationTest.awaitDungeon;
import static com.dortarel.aidungeon.GenerationTest.count;
import static com.dortarel.aidungeon.GenerationTest.text;
import static com.dortarel.aidungeon.GenerationTest.tickFastUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the generation jobs rest on: where the scan may queue a place, the processor's 5 attempts,
 * and how Gemini's answers are read (fenced or wrapped JSON repaired, the rest falling back).
 */
class GenerationRulesTest {
    /**
     * A complete dungeon answer; %s takes the theme so each case shows which reply was parsed.
     */
    private static final String DUNGEON_JSON = "{\"theme\": \"%s\", \"structure\": \"crypt\", \"orientation\": \"underground\", "
            + "\"description\": \"d\", \"boss\": {\"name\": \"Mire King\", \"type\": \"ZOMBIE\", \"abilities\": [\"Ground Slam\"]}, "
            + "\"rooms\": [\"entrance\", \"treasure room\", \"boss chamber\"]}";

    @TempDir
    File root;

    @Test
    void scanSkipsBiomesWeightedZeroAndPlacesTooCloseToADungeon() throws Exception {
        // Biomes come by 256-block region: (0,0) plains, (1,0) snowy plains, (0,-2) swamp
        try (TestServer test = TestServer.start(root, Map.of("generation.dungeonSpawnChance", 1.0, "generation.playerScanRadius", 0,
                "generation.minDungeonRadius", 10, "generation.biomeWeights.SNOWY", 0.0, "gemini.baseUrl", NO_GEMINI))) {
            // An existing dungeon centred at (100, 100); the player at (100, 200) stands 100
            // blocks from it.
            test.update("INSERT INTO dungeons (uuid, world, world_uuid, name, theme, biome, x_center, y_center, z_center, creation_time, "
                    + "last_accessed) VALUES ('u', 'world', 'dungeon_00000001', 'D', 'monster_den', 'PLAINS', 100, 32, 100, 0, 0)");
            // Scan radius 0 gives each player only the chunk it stands in: plains beside the
            // dungeon, snowy plains weighted 0, and swamp, the only one that passes both rules.
            for (int[] at : new int[][]{{100, 200}, {400, 100}, {100, -400}}) {
                test.server.addPlayer("P" + at[0] + at[1], new Location(Bukkit.getWorld("world"), at[0], 65, at[1]));
            }
            // 300 ticks reach the periodic scan's first run.
            test.server.tick(300);
            // All three chunks are marked processed, whether or not they got a place.
            assertEquals(3, count(test, "SELECT COUNT(*) FROM processed_chunks"));
            assertEquals(List.of("SWAMP"), test.query("SELECT biome FROM pending_locations"));
        }
    }

    @Test
    void processorGivesUpAPlaceAfterFiveFailedAttempts() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of("gemini.baseUrl", NO_GEMINI))) {
            // The trigger makes every dungeon insert fail, so each processing attempt on a place
            // fails.
            test.update("CREATE TRIGGER full_disk BEFORE INSERT ON dungeons BEGIN SELECT RAISE(ABORT, 'disk full'); END");
            // The place at x 8 starts at the limit of 5 attempts; the one at x 40 starts at 0.
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time, processing_attempts) VALUES "
                    + "('world', 'w', 8, 8, 'PLAINS', 0, 5), ('world', 'w', 40, 40, 'PLAINS', 1, 0)");
            // Waits for the attempts at x 40 to rise one at a time, each step within 1300 ticks;
            // count reads the first value returned, here the attempt number itself.
            for (int attempts = 1; attempts <= 5; attempts++) {
                int expected = attempts;
                tickFastUntil(test, () -> count(test, "SELECT processing_attempts FROM pending_locations WHERE x = 40") == expected, 1300);
            }
            // One more wait of the same length: neither place is tried a sixth time, so both stay
            // at 5.
            test.server.tick(1300);
            assertEquals(List.of("5", "5"), test.query("SELECT processing_attempts FROM pending_locations ORDER BY x"));
            test.server.dispatchCommand(test.server.getConsoleSender(), "aidungeon database cleanup");
            // The cleanup command removes places that used up their attempts, here both rows.
            assertEquals(0, count(test, "SELECT COUNT(*) FROM pending_locations"));
        }
    }

    @Test
    void geminiAnswersFencedOrWrappedAreRepairedAndOthersFallBack() throws Exception {
        // Status and reply text sit in an array so the handler reads whatever the test set last;
        // the first reply wraps the JSON in a json code fence.
        String[] answer = {"200", "```json\n" + DUNGEON_JSON.formatted("fenced_mire_crypt") + "\n```"};
        // Port 0 lets the system choose a free port, read back below for the URL.
        HttpServer gemini = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Wraps the text in the candidates, content, parts shape of a Gemini reply.
        gemini.createContext("/", exchange -> {
            JsonObject part = new JsonObject();
            part.addProperty("text", answer[1]);
            JsonArray parts = new JsonArray();
            parts.add(part);
            JsonObject content = new JsonObject();
            content.add("parts", parts);
            JsonObject candidate = new JsonObject();
            candidate.add("content", content);
            JsonArray candidates = new JsonArray();
            candidates.add(candidate);
            JsonObject body = new JsonObject();
            body.add("candidates", candidates);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is given up front, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        gemini.start();
        String url = "http://127.0.0.1:" + gemini.getAddress().getPort() + "/v1beta/models/";
        try (TestServer test = TestServer.start(root, Map.of("gemini.baseUrl", url, "gemini.apiKey", "test-key"))) {
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES ('world', 'w', 40, 40, 'PLAINS', 0)");
            // The pending place goes through the processor, so the fenced reply is parsed on the
            // full generation path.
            awaitDungeon(test);
            assertEquals("fenced_mire_crypt", text(test, "SELECT theme FROM dungeons"));

            // From here the client is called directly; the prose around the JSON is cut away.
            answer[1] = "Here is the dungeon you asked for:\n" + DUNGEON_JSON.formatted("wrapped_mire_crypt") + "\nHave fun!";
            assertEquals("wrapped_mire_crypt", theme(test));
            // A reply with no JSON, JSON missing the other fields, and an HTTP 500 even with a
            // valid body all give the fallback theme for PLAINS.
            answer[1] = "I can't design that dungeon.";
            assertEquals("monster_den", theme(test));
            answer[1] = "{\"structure\": \"crypt\"}";
            assertEquals("monster_den", theme(test));
            answer[0] = "500";
            answer[1] = DUNGEON_JSON.formatted("server_error_crypt");
            assertEquals("monster_den", theme(test));
        } finally {
            gemini.stop(0);
        }
    }

    /**
     * Waits at most 10 seconds on the future; a slower answer fails the test with a
     * TimeoutException.
     */
    private static String theme(TestServer test) throws Exception {
        return test.plugin.getGeminiClient().generateDungeonTheme("PLAINS").get(10, TimeUnit.SECONDS).getTheme();
    }
}
