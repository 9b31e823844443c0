/*
 * Tests how AIDungeon works with PlaceholderAPI, BlueMap and the mob plug-ins, both when they are
 * registered before the plug-in loads and when they are absent. Each test starts a TestServer
 * under the temporary root, and the optional Runnable registers the other plug-ins before
 * AIDungeon enables. The placeholder and marker tests read values back from the database and the
 * marker set. The mob test runs two servers, in the "with" and "without" subfolders, against one
 * local HTTP server that records each request body and answers 500.
 */
package com.dortarel.aidungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortarel.aidungeon.integrations.placeholderapi.PlaceholderAPIIntegration;

import host.MobPlugins;
import io.lumine.mythic.bukkit.MythicBukkit;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.sun.net.httpserver.HttpServer;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PlaceholderAPI, BlueMap and the mob plug-ins, each present as a stand-in plug-in at enable, and absent.
 */
class IntegrationsTest {
    /**
     * A fresh folder for each test; TestServer puts plugins/AIDungeon inside it.
     */
    @TempDir
    File root;

    @Test
    void placeholdersAnswerFromTheDatabase() throws Exception {
        // The Runnable runs after the server starts and before the plug-in loads, so
        // PlaceholderAPI is already present when the integrations are checked at enable.
        try (TestServer test = TestServer.start(root, Map.of(),
                () -> Bukkit.getPluginManager().addStandInPlugin("PlaceholderAPI"))) {
            assertTrue(test.plugin.getIntegrationManager().isIntegrationEnabled("PlaceholderAPI"));
            int id = test.generateDungeon(100, 100);
            Player player = test.server.addPlayer("Alex", new Location(Bukkit.getWorld("world"), 100, 65, 120));
            // Writes a completed progress row directly, so the completed-dungeons count becomes 1
            // without going through play.
            test.update("INSERT INTO player_progress (player_uuid, dungeon_id, last_visit, is_completed) VALUES ('"
                    + player.getUniqueId() + "', " + id + ", 0, 1)");
            // The generator chooses the y centre, so the test reads it back rather than fixing it.
            String y = test.query("SELECT y_center FROM dungeons").get(0);
            String theme = test.plugin.getDungeonGenerator().getDungeonById(id).getFormattedTheme();

            // One dungeon in total, one completed through the inserted row, and no active or
            // completed quests.
            assertEquals("1 1 0 0", PlaceholderAPI.setPlaceholders(player, "%aidungeon_total_dungeons% "
                    + "%aidungeon_player_completed_dungeons% %aidungeon_player_active_quests% %aidungeon_player_completed_quests%"));
            // The player stands at (100, 65, 120) and the dungeon centre is (100, y, 100), so dz
            // is 20 and contributes 400. For y = 45 the result is sqrt(400 + 400) ≈ 28.28, which
            // rounds to 28.
            long distance = Math.round(Math.sqrt(Math.pow(65 - Integer.parseInt(y), 2) + 400));
            assertEquals(distance + " 100," + y + ",100 world PLAINS " + theme, PlaceholderAPI.setPlaceholders(player,
                    "%aidungeon_nearest_dungeon_distance% %aidungeon_nearest_dungeon_coords% %aidungeon_nearest_dungeon_world% "
                    + "%aidungeon_nearest_dungeon_biome% %aidungeon_nearest_dungeon_theme%"));
            // dungeon_1 names the only dungeon here; a new dungeon is expected to show age 0 and
            // the discoverer Unknown.
            assertEquals("world PLAINS 100," + y + ",100 " + theme + " 0 Unknown", PlaceholderAPI.setPlaceholders(player,
                    "%aidungeon_dungeon_1_world% %aidungeon_dungeon_1_biome% %aidungeon_dungeon_1_coords% "
                    + "%aidungeon_dungeon_1_theme% %aidungeon_dungeon_1_age% %aidungeon_dungeon_1_discoverer%"));
            // An unknown placeholder is left as it is; a dungeon index past the end is empty
            assertEquals("%aidungeon_nonsense% []", PlaceholderAPI.setPlaceholders(player,
                    "%aidungeon_nonsense% [%aidungeon_dungeon_9_world%]"));
        }
    }

    @Test
    void blueMapMarkersFollowTheDungeons() throws Exception {
        // The BlueMap plug-in is registered and its API enabled before load, so the marker set
        // exists right after the enable.
        try (TestServer test = TestServer.start(root, Map.of(), () -> {
            Bukkit.getPluginManager().addStandInPlugin("BlueMap");
            BlueMapAPI.standInEnable();
        })) {
            assertTrue(test.plugin.getIntegrationManager().isIntegrationEnabled("BlueMap"));
            MarkerSet markers = BlueMapAPI.getInstance().get().getMaps().iterator().next().getMarkerSets().get("aidungeon.dungeons");
            assertEquals("AI Dungeons", markers.getLabel());

            int id = test.generateDungeon(100, 100);
            // Markers are keyed "dungeon_" plus the dungeon id.
            POIMarker marker = (POIMarker) markers.getMarkers().get("dungeon_" + id);
            assertTrue(marker.getDetail().contains("Status:</strong> Active"), marker.getDetail());

            // The "confirm" argument makes the console collapse go through, and its marker is
            // expected to go with it.
            test.server.dispatchCommand(test.server.getConsoleSender(), "aidungeon collapse " + id + " confirm");
            assertNull(markers.getMarkers().get("dungeon_" + id));

            // A second dungeon adds a marker; closing the server is expected to clear every
            // marker, this one included.
            test.generateDungeon(100, 100);
            test.close();
            assertTrue(markers.getMarkers().isEmpty());
        }
    }

    @Test
    void absentPluginsAreNotIntegrated() throws Exception {
        // With no Runnable, neither PlaceholderAPI nor BlueMap is present.
        try (TestServer test = TestServer.start(root, Map.of())) {
            assertNull(test.plugin.getIntegrationManager().getIntegration("PlaceholderAPI"));
            assertNull(test.plugin.getIntegrationManager().getIntegration("BlueMap"));
            // Calling initialize directly with PlaceholderAPI absent must fail and register no
            // "aidungeon" expansion.
            assertTrue(!new PlaceholderAPIIntegration(test.plugin).initialize() && !PlaceholderAPI.isRegistered("aidungeon"));
        }
    }

    @Test
    void mobPluginsFeedCustomMobsAndTheDungeonPrompt() throws Exception {
        // HTTP handler threads add to this list while the test thread reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port; the real port is read back into the config below.
        HttpServer gemini = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gemini.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 500 with no body means no answer is used, but the prompt has already been
            // recorded.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        gemini.start();
        // This baseUrl overrides the unreachable default that TestServer writes. The list order
        // sets the mob plug-in priority.
        Map<String, Object> config = Map.of("gemini.apiKey", "key",
                "gemini.baseUrl", "http://127.0.0.1:" + gemini.getAddress().getPort() + "/v1beta/models/",
                "custom_mobs.plugin_priority", List.of("EliteMobs", "MythicMobs", "Citizens", "ItemsAdder", "EcoPets", "InfernalMobs"));
        // MobPlugins.install registers the mob plug-ins before load, which leads to customMobs.yml
        // being written at enable.
        try (TestServer test = TestServer.start(new File(root, "with"), config, () -> MobPlugins.install(Bukkit.getServer()))) {
            File file = new File(test.dataFolder, "customMobs.yml");
            assertTrue(YamlConfiguration.loadConfiguration(file).getBoolean("MythicMobs.SkeletalKnight.Enabled"));
            test.generateDungeon(100, 100);
            assertTrue(requests.get(0).contains("SkeletalKnight"), requests.get(0));
            assertTrue(requests.get(0).indexOf("EliteMobs:") < requests.get(0).indexOf("MythicMobs:"), requests.get(0)); // the priority
            Entity knight = test.plugin.getMobIntegrationManager().spawnCustomMob(new Location(Bukkit.getWorld("world"), 5, 65, 5),
                    "SkeletalKnight", 3);
            // The level passed to spawnCustomMob reaches the MythicMobs mob.
            assertEquals(3.0, MythicBukkit.inst().getMobManager().getActiveMob(knight.getUniqueId()).get().getLevel());

            // The custom-mobs screen, from the config GUI's slot 9: toggle a mob, then type its biomes
            Player admin = test.server.addPlayer("Admin", null);
            admin.setOp(true);
            test.server.dispatchCommand(admin, "aidungeon config");
            // Slot 9 of the config GUI opens the custom-mobs screen.
            admin.clickSlot(9, false, false);
            List<String> failures = new CopyOnWriteArrayList<>();
            // Collects SEVERE log messages, so a click that fails inside a handler shows up in the
            // assertion below.
            test.plugin.getLogger().addHandler(new Handler() {
                @Override public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) failures.add(r.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            admin.getInventory().setItem(0, new ItemStack(Material.BREAD)); // a click on it, in their own inventory
            // Raw slot 81 is a click in the admin's own inventory, on the bread; it must not log a
            // SEVERE error.
            admin.clickSlot(81, false, false);
            assertEquals(List.of(), failures);
            int slot = 0;
            // Scans the top inventory, skipping empty slots, for the Skeletal item. The loop
            // increments once more after finding it, hence slot - 1 below.
            for (ItemStack item = null; item == null || !item.getItemMeta().getDisplayName().contains("Skeletal"); slot++) {
                item = admin.getOpenInventory().getTopInventory().getItem(slot);
            }
            // A plain click toggles the mob, turning Enabled off in the file.
            admin.clickSlot(slot - 1, false, false);
            assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("MythicMobs.SkeletalKnight.Enabled"));
            // This click asks for biomes, which the next chat line supplies; the names are
            // expected upper-cased, in the order typed.
            admin.clickSlot(slot - 1, true, false);
            admin.chat("desert, badlands");
            // The biome list is checked once the admin has an open inventory again, within five
            // ticks.
            test.tickUntil(() -> admin.getOpenInventory() != null, 5);
            assertEquals(List.of("DESERT", "BADLANDS"),
                    YamlConfiguration.loadConfiguration(file).getStringList("MythicMobs.SkeletalKnight.BiomeList"));
        }
        // Cleared so that the second server's first prompt is at index 0.
        requests.clear();
        // No mob plug-ins are installed here, so the prompt must not mention custom mobs.
        try (TestServer test = TestServer.start(new File(root, "without"), config)) {
            test.generateDungeon(100, 100);
            assertFalse(requests.get(0).contains("custom mobs"), requests.get(0));
        } finally {
            gemini.stop(0);
        }
    }
}
