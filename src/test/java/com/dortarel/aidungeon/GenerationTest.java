/*
 * Runs the plug-in on TestServer ticks and checks each generation job by its effect on the
 * database, the worlds, the blocks and the plug-in's YAML files. Most tests insert a pending place
 * by SQL, wait with awaitDungeon for the processor to build it, then inspect the dungeon world,
 * its entities and the entry and return portals, or walk a player through them. The scan tests
 * count processed_chunks and pending_locations after set numbers of ticks, and the cleanup test
 * prepares dungeon rows, a world folder and portal data before starting again with a short cleanup
 * period. The static helpers are shared with GenerationRulesTest.
 */
package com.dortarel.aidungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortarel.aidungeon.generation.EmptyChunkGenerator;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import host.GeminiStandIn;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generation jobs as the enabled plug-in runs them on ticks: periodic and daily scans, the pending processor
 * (with the Gemini stand-in, and without a key), the portals, and the collapse and purge of explored dungeons.
 */
class GenerationTest {
    /** A loopback port nothing listens on: the no-key runs stay on this machine. */
    static final String NO_GEMINI = "http://127.0.0.1:9/v1beta/models/";

    /**
     * A new folder per test as the server root; the cleanup test reuses it across its starts.
     */
    @TempDir
    File root;

    @Test
    void periodicScanQueuesPlacesByChanceAndSkipsProcessedChunks() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of("generation.dungeonSpawnChance", 1.0,
                "generation.playerScanRadius", 1, "scheduler.periodicCheckMinutes", 1, "gemini.baseUrl", NO_GEMINI))) {
            // Radius 1 covers the 3 by 3 chunks around Steve's chunk (6, 6), hence 9 processed
            // chunks and, at chance 1.0, 9 plains places.
            Player steve = test.server.addPlayer("Steve", new Location(Bukkit.getWorld("world"), 100, 65, 100));
            test.server.tick(300);
            assertEquals(9, count(test, "SELECT COUNT(*) FROM processed_chunks"));
            assertEquals(9, count(test, "SELECT COUNT(*) FROM pending_locations WHERE biome = 'PLAINS'"));
            // At chance 0 new chunks are marked but nothing is queued; the chunks already processed are skipped
            test.plugin.getConfigManager().getConfig().set("generation.dungeonSpawnChance", 0.0);
            // Steve moves to new chunks around (62, 62), while Alex stands on the 9 already
            // processed.
            steve.teleport(new Location(Bukkit.getWorld("world"), 1000, 65, 1000));
            test.server.addPlayer("Alex", new Location(Bukkit.getWorld("world"), 100, 65, 100));
            // 1200 ticks is the one-minute period, one more scan: 9 new chunks marked, the old 9
            // skipped, no new place.
            test.server.tick(1200);
            assertEquals(18, count(test, "SELECT COUNT(*) FROM processed_chunks"));
            assertEquals(9, count(test, "SELECT COUNT(*) FROM pending_locations"));
        }
    }

    @Test
    void dailyScanQueuesPlacesAtTheConfiguredTime() throws Exception {
        // The daily time is the wall-clock minute two ahead, as HH:mm.
        String time = LocalTime.now().plusMinutes(2).format(DateTimeFormatter.ofPattern("HH:mm"));
        try (TestServer test = TestServer.start(root, Map.of("generation.dungeonSpawnChance", 1.0,
                "scheduler.dailyScanTime", time, "gemini.baseUrl", NO_GEMINI))) {
            // The full scan covers 21x21 chunks around each player: all but the last it visits are processed already
            String uid = Bukkit.getWorld("world").getUID().toString();
            // Row i from 0 to 439 becomes chunk x = i / 21 - 4, z = i % 21 - 4, so both run over
            // -4 to 16, Steve's chunk (6, 6) plus 10 each way; i = 440, chunk (16, 16), is the one
            // left out.
            test.update("INSERT INTO processed_chunks (world, world_uuid, chunk_x, chunk_z, process_time) VALUES "
                    + IntStream.range(0, 440).mapToObj(i -> "('world', '" + uid + "', "
                    + (i / 21 - 4) + ", " + (i % 21 - 4) + ", 0)").collect(Collectors.joining(", ")));
            test.server.tick(301); // after the periodic scan's first run
            test.server.addPlayer("Steve", new Location(Bukkit.getWorld("world"), 100, 65, 100));
            test.server.tick(800);
            assertEquals(440, count(test, "SELECT COUNT(*) FROM processed_chunks"));
            // The scan runs at the time given (60 to 120 s after the enable) and then, async, queues the place
            tickFastUntil(test, () -> count(test, "SELECT COUNT(*) FROM pending_locations WHERE x = 264 AND z = 264")
                    + count(test, "SELECT COUNT(*) FROM dungeons WHERE x_center = 264 AND z_center = 264") == 1, 2600);
            // Chunk (16, 16) spans blocks 256 to 271, so its place sits at 264; the place is
            // counted whether still pending or already built into a dungeon.
            assertEquals(441, count(test, "SELECT COUNT(*) FROM processed_chunks"));
            assertEquals(1, count(test, "SELECT COUNT(*) FROM pending_locations") + count(test, "SELECT COUNT(*) FROM dungeons"));
        }
    }

    @Test
    void pendingPlaceBecomesDungeonThemedByGeminiStandIn() throws Exception {
        // Port 0 gives a free port; the base URL the local Gemini server reports goes into the
        // config.
        GeminiStandIn gemini = GeminiStandIn.start(0);
        try (TestServer test = TestServer.start(root, Map.of("gemini.baseUrl", gemini.getBaseUrl(), "gemini.apiKey", "test-key"))) {
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES "
                    + "('world', 'w', 40, 40, 'SWAMP', 0)");
            // awaitDungeon returns the newest dungeon id, used below for rooms and the portal key.
            int id = awaitDungeon(test);
            assertEquals(0, count(test, "SELECT COUNT(*) FROM pending_locations"));
            assertTrue(text(test, "SELECT theme FROM dungeons").startsWith("sunken_swamp_"), text(test, "SELECT theme FROM dungeons"));
            // world_uuid holds the dungeon world's name, dungeon_ and eight hex digits, by which
            // the world is looked up.
            String worldName = text(test, "SELECT world_uuid FROM dungeons");
            assertTrue(worldName.matches("dungeon_[0-9a-f]{8}"), worldName);
            World world = Bukkit.getWorld(worldName);
            assertTrue(world.getGenerator() instanceof EmptyChunkGenerator);
            // Rooms saved, the world's spawn in the entrance room
            assertTrue(count(test, "SELECT COUNT(*) FROM rooms WHERE dungeon_id = " + id) >= 4);
            List<String> entrance = test.query("SELECT x_min || ' ' || y_min || ' ' || z_min || ' ' || x_max || ' ' || y_max || ' ' "
                    + "|| z_max FROM rooms WHERE room_type = 'entrance'");
            // The six coordinates come back as one space-joined string: box holds x_min, y_min,
            // z_min, x_max, y_max, z_max.
            int[] box = java.util.Arrays.stream(entrance.get(0).split(" ")).mapToInt(Integer::parseInt).toArray();
            Location spawn = world.getSpawnLocation();
            // x and z may reach max + 1, the far face of the last block, since block 8 spans 8 to
            // 9; y must stay within the room's bounds.
            assertTrue(spawn.getX() >= box[0] && spawn.getX() <= box[3] + 1 && spawn.getZ() >= box[2] && spawn.getZ() <= box[5] + 1
                    && spawn.getY() >= box[1] && spawn.getY() <= box[4], spawn + " in " + entrance);
            // The boss (named, stronger, with minions), chests with loot
            UUID boss = UUID.fromString(text(test, "SELECT boss_uuid FROM dungeons"));
            // The boss is found among the world's entities by the uuid stored in the dungeon row.
            LivingEntity bossEntity = (LivingEntity) world.getEntities().stream().filter(e -> e.getUniqueId().equals(boss)).findFirst().orElseThrow();
            assertNotNull(bossEntity.getCustomName());
            assertTrue(bossEntity.getMaxHealth() > 100, "boss health " + bossEntity.getMaxHealth());
            assertTrue(world.getEntities().stream().map(Entity::getCustomName).anyMatch(n -> n != null && n.contains("Minion of")));
            // dungeon.yml in the dungeon world's folder must list chests and rooms.
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(world.getWorldFolder(), "dungeon.yml"));
            assertFalse(yml.getConfigurationSection("chests").getKeys(false).isEmpty());
            assertFalse(yml.getConfigurationSection("rooms").getKeys(false).isEmpty());
            // The entry portal in the overworld, registered, and the return portal inside
            assertFalse(portalBlocks(Bukkit.getWorld("world"), "dungeon_portal").isEmpty());
            // The entry portal is registered in portal_data.yml under portals.portal_ and the
            // dungeon id.
            assertTrue(YamlConfiguration.loadConfiguration(new File(test.dataFolder, "portal_data.yml")).contains("portals.portal_" + id));
            assertFalse(portalBlocks(world, "return_portal").isEmpty());
        } finally {
            gemini.stop();
        }
    }

    @Test
    void portalsTakePlayerIntoFallbackDungeonWithoutKeyAndBackToTheSurface() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of("gemini.baseUrl", NO_GEMINI))) {
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES "
                    + "('world', 'w', 40, 40, 'PLAINS', 0)");
            int id = awaitDungeon(test);
            assertEquals("monster_den", text(test, "SELECT theme FROM dungeons"));
            World overworld = Bukkit.getWorld("world");
            World dungeonWorld = Bukkit.getWorld(text(test, "SELECT world_uuid FROM dungeons"));
            // Steve stands 5 blocks south of the place at (40, 40).
            Player steve = test.server.addPlayer("Steve", new Location(overworld, 40, 65, 45));

            // A right-click on the first entry portal block lands the player exactly on the
            // dungeon world's spawn.
            steve.rightClickBlock(portalBlocks(overworld, "dungeon_portal").get(0));
            assertEquals(dungeonWorld.getSpawnLocation(), steve.getLocation());
            assertTrue(steve.getMessages().get(steve.getMessages().size() - 1).contains("Teleporting to"));

            Block back = portalBlocks(dungeonWorld, "return_portal").get(0);
            // The return portal block carries the dungeon id as metadata.
            assertEquals(id, back.getMetadata("return_portal").get(0).asInt());
            steve.rightClickBlock(back);
            Location at = steve.getLocation();
            assertEquals(overworld, at.getWorld());
            // 40.5 is the centre of block column 40, the place's x and z.
            assertEquals(40.5, at.getX());
            assertEquals(40.5, at.getZ());
            // On the surface, not inside the ground at the dungeon's depth
            assertTrue(at.getBlock().getType().isAir() && !at.getBlock().getRelative(0, -1, 0).getType().isAir(), at.toString());
        }
    }

    @Test
    void portalForAPlaceOnATreeIsBuiltOnTheGroundNearby() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of("gemini.baseUrl", NO_GEMINI))) {
            // A small tree where the place is: a trunk under two layers of leaves
            World overworld = Bukkit.getWorld("world");
            // Logs at y 65 to 67 in the centre column only; leaves fill the 3 by 3 square at y 68
            // and 69.
            for (int y = 65; y <= 69; y++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (y >= 68 || dx == 0 && dz == 0) {
                            overworld.getBlockAt(40 + dx, y, 40 + dz).setType(y >= 68 ? Material.OAK_LEAVES : Material.OAK_LOG);
                        }
                    }
                }
            }
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES "
                    + "('world', 'w', 40, 40, 'PLAINS', 0)");
            awaitDungeon(test);
            List<Block> portal = portalBlocks(overworld, "dungeon_portal");
            assertFalse(portal.isEmpty());
            // The portal's lowest block sits one above the ground level, not on the leaves at 69.
            assertEquals(World.GROUND_Y + 1, portal.stream().mapToInt(Block::getY).min().getAsInt(), portal.toString());
        }
    }

    @Test
    void iglooPortalOfAFrozenDungeonHasItsTunnelOpenToTheOutside() throws Exception {
        GeminiStandIn gemini = GeminiStandIn.start(0);
        try (TestServer test = TestServer.start(root, Map.of("gemini.baseUrl", gemini.getBaseUrl(), "gemini.apiKey", "test-key"))) {
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES "
                    + "('world', 'w', 300, 100, 'SNOWY_PLAINS', 0)");
            awaitDungeon(test);
            assertTrue(text(test, "SELECT theme FROM dungeons").startsWith("frozen_"), text(test, "SELECT theme FROM dungeons"));
            // The lowest stained glass block is taken as the portal's base.
            Block portal = portalBlocks(Bukkit.getWorld("world"), "dungeon_portal").stream()
                    .min(java.util.Comparator.comparingInt(Block::getY)).orElseThrow();
            // The tunnel runs from the dome's wall, 4 blocks south of the portal, 3 blocks out: passable at the portal's height
            for (int dz = 4; dz <= 6; dz++) {
                // Two blocks high at dz 4, 5 and 6: six blocks that must all be non-solid.
                for (int dy = 0; dy <= 1; dy++) {
                    Block tunnel = portal.getRelative(0, dy, dz);
                    assertFalse(tunnel.getType().isSolid(), tunnel.getType() + " at " + tunnel.getX() + " " + tunnel.getY() + " " + tunnel.getZ());
                }
            }
        } finally {
            gemini.stop();
        }
    }

    @Test
    void cleanupCollapsesDungeonsExploredLongerThanTheDelayAndPurgesThem() throws Exception {
        // Milliseconds in an hour; last_accessed is compared in epoch milliseconds.
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        // The first start only creates the database; its rows get ids 1 to 3 in insert order,
        // which the rooms' dungeon_id values rely on.
        try (TestServer first = TestServer.start(root, Map.of())) {
            // Each row is id, fully explored, last access: dungeon 1 explored and idle 25 hours, 2
            // explored but used an hour ago, 3 unexplored and idle 48 hours; z_center is the id
            // times 100.
            for (String[] d : new String[][]{{"1", "1", String.valueOf(now - 25 * hour)}, {"2", "1", String.valueOf(now - hour)},
                    {"3", "0", String.valueOf(now - 48 * hour)}}) {
                first.update("INSERT INTO dungeons (uuid, world, world_uuid, name, theme, biome, x_center, y_center, z_center, "
                        + "creation_time, last_accessed, is_fully_explored) VALUES ('" + UUID.randomUUID() + "', 'world', 'dungeon_0000000"
                        + d[0] + "', 'D" + d[0] + "', 'monster_den', 'PLAINS', 100, 32, " + d[0] + "00, 0, " + d[2] + ", " + d[1] + ")");
                first.update("INSERT INTO rooms (dungeon_id, room_type, x_min, y_min, z_min, x_max, y_max, z_max, is_discovered) "
                        + "VALUES (" + d[0] + ", 'entrance', 0, 40, 0, 8, 46, 8, 1)");
            }
        }
        // A folder for dungeon 1's world with a region directory and its dungeon.yml, so the purge
        // has files to delete.
        File worldFolder = new File(root, "dungeon_00000001");
        new File(worldFolder, "region").mkdirs();
        Files.writeString(new File(worldFolder, "dungeon.yml").toPath(), "id: 1\n");
        // The portal data registers dungeon 1's entry portal at (100, 64, 100).
        Files.writeString(new File(root, "plugins/AIDungeon/portal_data.yml").toPath(),
                "portals:\n  portal_1:\n    world: world\n    x: 100\n    y: 64\n    z: 100\n    dungeon_id: 1\n");
        // Cleanup runs on the first tick and then every hour.
        Map<String, Object> config = Map.of("cleanup.initialDelayMinutes", 0, "cleanup.periodHours", 1);
        // The entry portal's glass is there as after a restart: the enable re-tags it
        try (TestServer test = TestServer.start(root, config,
                () -> Bukkit.getWorld("world").getBlockAt(100, 65, 100).setType(Material.PURPLE_STAINED_GLASS))) {
            // The enable has tagged the glass with dungeon 1's id.
            Block glass = Bukkit.getWorld("world").getBlockAt(100, 65, 100);
            assertEquals(1, glass.getMetadata("dungeon_portal").get(0).asInt());
            assertTrue(Bukkit.getWorld("dungeon_00000002") != null, "dungeon worlds are loaded again at enable");
            // One tick runs the first cleanup: only dungeon 1 is both explored and idle past the
            // delay, so only it collapses; dungeon 2 was used an hour ago and dungeon 3 is not
            // explored.
            test.server.tick();
            assertEquals(List.of("1"), test.query("SELECT id FROM dungeons WHERE is_collapsed = 1 AND is_purged = 0"));
            // Its world is removed; the next run (an hour on) purges what is left
            test.server.tick(72000);
            assertEquals(List.of("1"), test.query("SELECT id FROM dungeons WHERE is_collapsed = 1 AND is_purged = 1 AND purge_time > 0"));
            assertFalse(worldFolder.exists());
            assertFalse(YamlConfiguration.loadConfiguration(new File(test.dataFolder, "portal_data.yml")).contains("portals.portal_1"));
            Player steve = test.server.addPlayer("Steve", new Location(Bukkit.getWorld("world"), 100, 65, 102));
            // The glass block stays in the world; only its answer changes once the portal entry is
            // gone.
            steve.rightClickBlock(glass);
            assertTrue(steve.getMessages().get(0).contains("leads nowhere"), steve.getMessages().toString());
            // The database cleanup then removes the purged dungeon's rows
            test.server.dispatchCommand(test.server.getConsoleSender(), "aidungeon database cleanup");
            // Dungeon 1's row and its room are deleted; 2 and 3 are untouched.
            assertEquals(List.of("2", "3"), test.query("SELECT id FROM dungeons ORDER BY id"));
            assertEquals(List.of("2", "3"), test.query("SELECT dungeon_id FROM rooms ORDER BY dungeon_id"));
        }
        // Without collapseAfterExploration nothing collapses
        Map<String, Object> off = new HashMap<>(config);
        off.put("exploration.collapseAfterExploration", false);
        try (TestServer test = TestServer.start(root, off)) {
            // Every remaining dungeon becomes 48 hours idle, so explored dungeon 2 would qualify
            // if collapsing were on.
            test.update("UPDATE dungeons SET last_accessed = " + (now - 48 * hour));
            test.server.tick();
            assertEquals(0, count(test, "SELECT COUNT(*) FROM dungeons WHERE is_collapsed = 1"));
        }
    }

    // ---- helpers shared with GenerationRulesTest

    /** Ticks until the pending processor has built a dungeon and its return portal; returns the dungeon's id. */
    static int awaitDungeon(TestServer test) throws Exception {
        // Up to 3000 ticks for the first dungeon row to appear.
        test.tickUntil(() -> count(test, "SELECT COUNT(*) FROM dungeons") > 0, 3000);
        // MAX(id) picks the newest dungeon when several exist.
        int id = Integer.parseInt(text(test, "SELECT MAX(id) FROM dungeons"));
        test.server.tick(110); // the entry portal comes next tick, the return portal 100 ticks later
        return id;
    }

    /** As TestServer.tickUntil, 20 ticks at a time: for waits of whole scheduler periods. */
    static void tickFastUntil(TestServer test, BooleanSupplier condition, int maxTicks) throws InterruptedException {
        // The condition is checked before each batch, so a met condition costs no ticks; the loop
        // fails once the ticks spent reach maxTicks.
        for (int ticks = 0; !condition.getAsBoolean(); ticks += 20) {
            assertTrue(ticks < maxTicks, "Condition not met after " + maxTicks + " ticks");
            test.server.tick(20);
            // The short sleep gives asynchronous work time to finish between batches.
            Thread.sleep(3);
        }
    }

    /**
     * Keeps the blocks the world has touched that are a stained glass type and carry the given
     * metadata tag, in the touched list's order; tests take the first.
     */
    static List<Block> portalBlocks(World world, String tag) {
        return world.getTouchedBlocks().stream().filter(b -> b.getType().name().endsWith("STAINED_GLASS") && b.hasMetadata(tag))
                .collect(Collectors.toList());
    }

    static int count(TestServer test, String sql) {
        // Parses the first value query returns; also used for values such as processing_attempts,
        // not only counts.
        return Integer.parseInt(text(test, sql));
    }

    static String text(TestServer test, String sql) {
        // Any failure, including an empty result, is rethrown unchecked with the SQL as message,
        // so the helpers fit inside BooleanSupplier lambdas.
        try {
            return test.query(sql).get(0);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }
}
