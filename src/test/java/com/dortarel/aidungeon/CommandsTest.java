/*
 * Runs each /aidungeon sub-command through the server's own command dispatch, from the console or
 * from an added player, and checks the text the sender gets back together with the database rows,
 * worlds, items and files the command changes. Each test first calls start to boot a TestServer
 * over a fresh temporary folder with its own configuration overrides, and stop closes it
 * afterwards. The helpers as, console and awaitAnswer clear earlier output before dispatching, so
 * an assertion sees only the answer to that one line. The generate helper adds a dungeon through
 * the plug-in's generator for tests that need one.
 */
package com.dortarel.aidungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import com.dortarel.aidungeon.models.Dungeon;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every /aidungeon sub-command, typed as a command line into the stand-in server so that CommandManager,
 * as the plug-in registers it, runs it. The configuration GUI is in ConfigGuiTest.
 */
class CommandsTest {
    /**
     * JUnit makes a new folder for each test, so every server starts with an empty data folder and
     * database.
     */
    @TempDir
    File root;
    /**
     * Null until start runs; stop checks for this so that a test whose start threw does not fail a
     * second time on close.
     */
    private TestServer test;

    @AfterEach
    void stop() {
        if (test != null) {
            test.close();
        }
    }

    /**
     * Keys of the map override the plug-in's configuration for this one server, such as
     * generation.dungeonSpawnChance set to 1.0 in the scan test.
     */
    private void start(Map<String, Object> config) throws Exception {
        test = TestServer.start(root, config);
    }

    /** A player at the default world's spawn, an operator or not. */
    private Player join(String name, boolean op) {
        // Every joined player lands at 0, 65, 0 of the world named world, which the teleport test
        // compares against to show that a refused teleport left the player in place.
        Player player = test.server.addPlayer(name, new Location(test.server.getWorld("world"), 0, 65, 0));
        player.setOp(op);
        return player;
    }

    /** What the player is told in answer to the command line, colour codes removed. */
    private String as(Player player, String line) {
        // Without clearing, messages from an earlier command or event would be joined in and could
        // make a contains check pass by accident.
        player.clearMessages();
        test.server.dispatchCommand(player, line);
        // The lines are joined with newlines first and then stripped of colour codes in one call.
        return ChatColor.stripColor(String.join("\n", player.getMessages()));
    }

    /** What the console is told in answer to the command line, colour codes removed. */
    private String console(String line) {
        // The first call's result is dropped so that the second call returns only what this
        // command printed, given that each call takes the output gathered since the previous one.
        test.console();
        test.server.dispatchCommand(test.server.getConsoleSender(), line);
        return ChatColor.stripColor(test.console());
    }

    /** A dungeon made by the plug-in's generator (built-in design, no Gemini key) at (200, 200) of the default world. */
    private Dungeon generate() throws Exception {
        // test.generateDungeon returns the new dungeon's id, which is looked up so tests can
        // compare against its name, theme, coordinates and room count.
        return test.plugin.getDungeonGenerator().getDungeonById(test.generateDungeon(200, 200));
    }

    private int count(String table) {
        try {
            // Used inside tickUntil conditions, where the checked exception of query cannot be
            // thrown, hence the wrap in an unchecked one.
            return Integer.parseInt(test.query("SELECT COUNT(*) FROM " + table).get(0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Messages the player got once the command's async part answered on the main thread. */
    private String awaitAnswer(Player player, String line) throws InterruptedException {
        player.clearMessages();
        test.server.dispatchCommand(player, line);
        // The command answers only once its asynchronous part has finished, so ticks run until the
        // first message appears, up to the limit of 2000.
        test.tickUntil(() -> !player.getMessages().isEmpty(), 2000);
        return ChatColor.stripColor(String.join("\n", player.getMessages()));
    }

    @Test
    void helpShowsAdminBlockOnlyToAdmins() throws Exception {
        start(Map.of());
        // The console's help includes the admin lines for config and database, while a player who
        // is not an operator, below, gets no Admin Commands heading.
        String help = console("aidungeon");
        assertTrue(help.contains("===== AIDungeon Commands ====="), help);
        assertTrue(help.contains("/aidungeon config - Open the configuration GUI"), help);
        assertTrue(help.contains("/aidungeon database - Manage the plugin database"), help);
        String playerHelp = as(join("Alex", false), "aidungeon help");
        assertTrue(playerHelp.contains("/aidungeon info <id>"), playerHelp);
        assertFalse(playerHelp.contains("Admin Commands"), playerHelp);
        // An unrecognised first argument is answered with a message rather than ignored.
        assertTrue(console("aidungeon nonsense").contains("Unknown subcommand"));
    }

    @Test
    void listShowsActiveDungeonsOrNone() throws Exception {
        start(Map.of());
        // Checked before any dungeon exists, so this is the answer for an empty list.
        assertTrue(console("aidungeon list").contains("There are no active dungeons"));
        Dungeon dungeon = generate();
        String list = console("aidungeon list");
        // Each entry reads "#id: name - theme" with underscores in the theme turned into spaces,
        // so a theme ancient_temple would show as ancient temple.
        assertTrue(list.contains("#" + dungeon.getId() + ": " + dungeon.getName() + " - "
                + dungeon.getTheme().replace("_", " ")), list);
    }

    @Test
    void infoShowsDungeonAndRefusesBadIds() throws Exception {
        start(Map.of());
        Dungeon dungeon = generate();
        String info = console("aidungeon info " + dungeon.getId());
        // Rooms shows 0 discovered out of the total because no one has walked in yet; Created and
        // Last Accessed are matched by label only, as their times vary.
        for (String line : List.of("Dungeon #" + dungeon.getId() + ": " + dungeon.getName(), "Theme: " + dungeon.getFormattedTheme(),
                "Biome: Plains", "Status: Active", "Rooms: 0/" + dungeon.getRoomCount(), "Boss: Alive", "Created: ", "Last Accessed: ")) {
            assertTrue(info.contains(line), line + " in " + info);
        }
        // Backs up the Rooms line above, which a dungeon without rooms would also pass as 0/0.
        assertTrue(dungeon.getRoomCount() > 0);
        // A missing id, a non-number and a missing argument each get their own message.
        assertTrue(console("aidungeon info 99").contains("Dungeon #99 was not found."));
        assertTrue(console("aidungeon info abc").contains("Invalid dungeon ID"));
        assertTrue(console("aidungeon info").contains("Usage: /aidungeon info <id>"));
    }

    @Test
    void teleportTakesPlayerToDungeonPortal() throws Exception {
        start(Map.of());
        Dungeon dungeon = generate();
        Player steve = join("Steve", true);
        // Steve is an operator, so he passes the permission check that refuses Alex further down.
        String said = as(steve, "aidungeon tp " + dungeon.getId());
        assertTrue(said.contains("You have been teleported to the portal for " + dungeon.getName()), said);
        assertEquals("world", steve.getWorld().getName());
        // Only the horizontal distance is checked here, within 5 blocks on x and on z; the height
        // is tested separately in the next test.
        assertTrue(Math.abs(steve.getLocation().getX() - dungeon.getX()) < 5 && Math.abs(steve.getLocation().getZ() - dungeon.getZ()) < 5,
                steve.getLocation().toString());

        assertTrue(console("aidungeon teleport " + dungeon.getId()).contains("can only be used by players"));
        Player alex = join("Alex", false);
        assertTrue(as(alex, "aidungeon teleport " + dungeon.getId()).contains("You don't have permission"));
        // With aidungeon.teleport alone Alex passes the permission check, so each following line
        // reaches the id parsing and lookup.
        alex.setPermission("aidungeon.teleport", true);
        assertTrue(as(alex, "aidungeon teleport 99").contains("Dungeon #99 was not found."));
        assertTrue(as(alex, "aidungeon teleport x").contains("Invalid dungeon ID"));
        assertTrue(as(alex, "aidungeon teleport").contains("Usage: /aidungeon teleport <id>"));
        // None of the refused or failed attempts moved Alex from where join placed him.
        assertEquals(new Location(test.server.getWorld("world"), 0, 65, 0), alex.getLocation());
    }

    @Test
    void teleportLandsOnTheGroundAtThePortalNotAtTheDungeonsDepth() throws Exception {
        start(Map.of());
        Dungeon dungeon = generate();
        // A cave at the dungeon's recorded depth, in front of its portal
        World world = test.server.getWorld("world");
        // Opening two air blocks at the dungeon's own height next to the portal makes a spot
        // underground where a player would fit; the assertion below shows the teleport does not
        // use it.
        world.getBlockAt(dungeon.getX(), dungeon.getY(), dungeon.getZ() + 2).setType(Material.AIR);
        world.getBlockAt(dungeon.getX(), dungeon.getY() + 1, dungeon.getZ() + 2).setType(Material.AIR);
        Player steve = join("Steve", true);
        as(steve, "aidungeon teleport " + dungeon.getId());
        Location at = steve.getLocation();
        // The player must stand above World.GROUND_Y in an air block with a non-air block beneath,
        // that is on the surface.
        assertTrue(at.getBlockY() > World.GROUND_Y && at.getBlock().getType().isAir()
                && !at.getBlock().getRelative(0, -1, 0).getType().isAir(), at.toString());
    }

    @Test
    void compassPointsAtDungeonAndRightClickPointsItAgain() throws Exception {
        start(Map.of());
        Dungeon dungeon = generate();
        Player steve = join("Steve", true);
        assertTrue(as(steve, "aidungeon compass " + dungeon.getId()).contains("You received a compass pointing to " + dungeon.getName()));
        ItemStack compass = steve.getInventory().getItemInMainHand();
        assertEquals(Material.COMPASS, compass.getType());
        CompassMeta meta = (CompassMeta) compass.getItemMeta();
        // Both the id stored under the plug-in's dungeon_id key and the lodestone must match; the
        // lodestone is then cleared to show that a right-click restores it.
        assertEquals(dungeon.getId(), meta.getPersistentDataContainer().get(new NamespacedKey(test.plugin, "dungeon_id"), PersistentDataType.INTEGER));
        assertEquals(dungeon.getLocation(), meta.getLodestone());

        // Right-clicking sets the target again
        meta.setLodestone(null);
        // A change to the meta object only reaches the item once it is written back with
        // setItemMeta.
        compass.setItemMeta(meta);
        steve.clearMessages();
        steve.rightClickAir();
        assertEquals(dungeon.getLocation(), ((CompassMeta) steve.getInventory().getItemInMainHand().getItemMeta()).getLodestone());
        assertTrue(steve.getMessages().toString().contains("Compass updated to point to " + dungeon.getName()));
        // Once the dungeon is gone it says so
        test.plugin.getDungeonGenerator().collapseDungeon(dungeon.getId());
        // After the collapse the compass's dungeon is gone, so the next right-click reports that
        // instead of pointing.
        steve.clearMessages();
        steve.rightClickAir();
        assertTrue(steve.getMessages().toString().contains("points to a dungeon that no longer exists"), steve.getMessages().toString());

        assertTrue(console("aidungeon compass 1").contains("can only be used by players"));
        assertTrue(as(join("Alex", false), "aidungeon compass 1").contains("You don't have permission"));
        // The collapsed dungeon's id is now answered as not found.
        assertTrue(as(steve, "aidungeon compass " + dungeon.getId()).contains("was not found"));
        assertTrue(as(steve, "aidungeon compass x").contains("Invalid dungeon ID"));
    }

    @Test
    void collapseAsksForConfirmationThenCollapses() throws Exception {
        start(Map.of());
        Dungeon dungeon = generate();
        int id = dungeon.getId();
        // The dungeon has its own world, found by its UUID; the folder is kept to check that it is
        // deleted after the collapse.
        World world = test.server.getWorld(dungeon.getWorldUuid());
        File worldFolder = world.getWorldFolder();
        Player inside = join("Steve", false);
        // Steve stands inside the dungeon world so the collapse can be seen to move him back to
        // the world named world.
        inside.teleport(new Location(world, 0, 65, 0));

        // Without confirm the command only asks, and the row stays uncollapsed, as the next line
        // checks.
        assertTrue(console("aidungeon collapse " + id).contains("Type /aidungeon collapse " + id + " confirm to proceed."));
        assertEquals(List.of("0"), test.query("SELECT is_collapsed FROM dungeons WHERE id = " + id));
        assertTrue(console("aidungeon collapse " + id + " confirm").contains("has been collapsed successfully"));
        assertEquals(List.of("1"), test.query("SELECT is_collapsed FROM dungeons WHERE id = " + id));
        assertEquals("world", inside.getWorld().getName());
        assertTrue(console("aidungeon list").contains("There are no active dungeons"));
        // The dungeon world's unloading and the deletion of its folder are checked only after 101
        // ticks have run.
        test.server.tick(101);
        assertNull(test.server.getWorld(world.getName()));
        assertFalse(worldFolder.exists());

        // Steve is not an operator and is refused collapse, unlike info and status.
        assertTrue(as(inside, "aidungeon collapse " + id).contains("You don't have permission"));
        assertTrue(console("aidungeon collapse " + id).contains("was not found"));
        assertTrue(console("aidungeon collapse x").contains("Invalid dungeon ID"));
        assertTrue(console("aidungeon collapse").contains("Usage: /aidungeon collapse <id>"));
    }

    @Test
    void scanQueuesPlacesIntoPendingLocations() throws Exception {
        start(Map.of("generation.dungeonSpawnChance", 1.0));
        Player steve = join("Steve", true);
        // The area around the player was scanned before but for its last chunk (10, 10)
        test.update("WITH RECURSIVE n(v) AS (SELECT -10 UNION ALL SELECT v + 1 FROM n WHERE v < 10) "
                + "INSERT INTO processed_chunks (world, world_uuid, chunk_x, chunk_z, process_time) SELECT 'world', '"
                + steve.getWorld().getUID() + "', a.v, b.v, 0 FROM n a, n b WHERE a.v < 10 OR b.v < 10");
        // The rows inserted above come from v running from -10 to 10, 21 values, so the cross join
        // covers 21 × 21 = 441 chunks; the WHERE drops only the pair (10, 10), leaving 440 rows,
        // and the scan then starts asynchronously.
        assertTrue(as(steve, "aidungeon scan").contains("Starting a scan of your current world"));
        test.tickUntil(() -> count("pending_locations") > 0, 5000);
        // Block 168 on both axes lies in chunk 10, which spans blocks 160 to 175, so the one
        // queued place comes from the only chunk not yet processed.
        assertEquals(List.of("world 168 168"), test.query("SELECT world || ' ' || x || ' ' || z FROM pending_locations"));
        // The scan recorded the missing chunk, bringing 440 rows to 441, and did not record any
        // processed chunk a second time.
        assertEquals(List.of("441"), test.query("SELECT COUNT(*) FROM processed_chunks"));

        // From the console a world name has to be given, and an unknown one is named in the
        // answer.
        assertTrue(console("aidungeon scan nowhere").contains("The world 'nowhere' was not found."));
        assertTrue(console("aidungeon scan").contains("Please specify a world name"));
        assertTrue(as(join("Alex", false), "aidungeon scan world").contains("You don't have permission"));
    }

    @Test
    void pendingListsPlacesByPage() throws Exception {
        start(Map.of());
        Player steve = join("Steve", true);
        // The pending command answers asynchronously, hence awaitAnswer rather than as.
        assertTrue(awaitAnswer(steve, "aidungeon pending").contains("There are no pending dungeon generation locations."));
        for (int i = 1; i <= 7; i++) {
            // Seven rows at x 100 to 700 with scan_time 1 to 7; the world_uuid value u matches no
            // world, and the listing still shows them.
            test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES ('world', 'u', "
                    + i * 100 + ", 0, 'PLAINS', " + i + ")");
        }
        String first = awaitAnswer(steve, "aidungeon pending");
        // Seven rows at five per page make two pages; page 1 starts with #7, the row at x 700 with
        // the highest scan_time, so the latest scans come first.
        assertTrue(first.contains("(Page 1/2)") && first.contains("#7: world at (700, 0) - Plains"), first);
        // Splitting on "Attempts: " gives one more piece than there are occurrences, so
        // subtracting one counts the entries shown: 5 here and 2 on page 2.
        assertEquals(5, first.split("Attempts: ").length - 1, first);
        String second = awaitAnswer(steve, "aidungeon pending 2");
        assertTrue(second.contains("(Page 2/2)") && second.contains("#1: world at (100, 0)"), second);
        assertEquals(2, second.split("Attempts: ").length - 1, second);
        // A page past the last is refused with the page count, and a non-numeric page falls back
        // to page 1.
        assertTrue(awaitAnswer(steve, "aidungeon pending 3").contains("There are only 2 pages of results."));
        assertTrue(awaitAnswer(steve, "aidungeon pending x").contains("Invalid page number. Using page 1."));
        assertTrue(as(join("Alex", false), "aidungeon pending").contains("You don't have permission"));
    }

    @Test
    void statusShowsSchedulerCountsAndDebugEnabled() throws Exception {
        // Debug on and a 5-minute period fix the status lines checked below.
        start(Map.of("debug.enabled", true, "scheduler.periodicCheckMinutes", 5));
        test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) VALUES ('world', 'u', 0, 0, 'PLAINS', 0)");
        String status = as(join("Alex", false), "aidungeon status");
        for (String line : List.of("Automatic player scan: Every 5 minutes", "Daily world scan: At 03:00",
                "Pending dungeon locations: 1", "Active dungeons: 0", "Debug mode: Enabled")) {
            assertTrue(status.contains(line), line + " in " + status);
        }
        // The next scan time is only checked for its two-digit, colon-separated form since its
        // value depends on when the server started; (?s) lets .* run across the newlines.
        assertTrue(status.matches("(?s).*Next automatic scan: \\d\\d:\\d\\d:\\d\\d.*"), status);
    }

    @Test
    void tabCompletesSubCommandsAndTheirArguments() throws Exception {
        start(Map.of());
        Dungeon dungeon = generate();
        String id = String.valueOf(dungeon.getId());
        var console = test.server.getConsoleSender();
        // The console is offered all twelve sub-commands in this order with the tp alias last,
        // while Alex, not an operator, is offered four and nothing for collapse's argument.
        assertEquals(List.of("help", "list", "info", "teleport", "compass", "collapse", "scan", "pending", "status", "config",
                "database", "tp"), test.server.tabComplete(console, "aidungeon "));
        Player alex = join("Alex", false);
        assertEquals(List.of("help", "list", "info", "status"), test.server.tabComplete(alex, "aidungeon "));
        assertEquals(List.of(), test.server.tabComplete(alex, "aidungeon collapse "));
        // Completion keeps only the sub-commands that start with what was typed: t matches
        // teleport and tp.
        assertEquals(List.of("teleport", "tp"), test.server.tabComplete(console, "aidungeon t"));
        for (String line : List.of("aidungeon info ", "aidungeon tp ", "aidungeon compass ", "aidungeon collapse ")) {
            // Each sub-command taking an id offers the ids of active dungeons, here the one
            // generated.
            assertEquals(List.of(id), test.server.tabComplete(console, line), line);
        }
        // After an id, collapse offers only confirm as its next argument.
        assertEquals(List.of("confirm"), test.server.tabComplete(console, "aidungeon collapse " + id + " "));
        // Only world is offered to scan, although the generated dungeon has a world of its own.
        assertEquals(List.of("world"), test.server.tabComplete(console, "aidungeon scan "));
        assertEquals(List.of("reload"), test.server.tabComplete(console, "aidungeon config "));
        assertEquals(List.of("stats"), test.server.tabComplete(console, "aidungeon database s"));
    }

    @Test
    void configOpensGuiForPlayersAndReloadsFromDisk() throws Exception {
        start(Map.of());
        Player steve = join("Steve", true);
        as(steve, "aidungeon config");
        // Titles are compared with their colour code §8 kept, since nothing strips them.
        assertEquals("§8AIDungeon Configuration", steve.getOpenInventory().getTitle());

        // The YAML file is changed on disk behind the plug-in's back, so the reload has to read
        // the file to pick up 7.
        File file = new File(test.dataFolder, "config.yml");
        var yaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        yaml.set("scheduler.periodicCheckMinutes", 7);
        yaml.save(file);
        assertTrue(console("aidungeon config reload").contains("Configuration reloaded from disk."));
        assertEquals(7, test.plugin.getConfigManager().getConfig().getInt("scheduler.periodicCheckMinutes"));

        // The console is refused the GUI, and Alex, without permission, gets no inventory opened.
        assertTrue(console("aidungeon config").contains("Only players can open the configuration GUI"));
        Player alex = join("Alex", false);
        assertTrue(as(alex, "aidungeon config").contains("You don't have permission"));
        assertNull(alex.getOpenInventory());
    }

    @Test
    void databaseInfoStatsCleanupBackupValidate() throws Exception {
        start(Map.of());
        String info = console("aidungeon database info");
        assertTrue(info.contains("Database type: SQLite"), info);
        // The database is database.db in the plug-in's data folder, shown by absolute path.
        assertTrue(info.contains("Location: " + new File(test.dataFolder, "database.db").getAbsolutePath()), info);
        assertTrue(info.contains("Schema version: 1.2.0"), info);

        // One pending row has processing_attempts 5 and the other 1; the cleanup below removes the
        // first and keeps the second.
        test.update("INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time, processing_attempts) "
                + "VALUES ('world', 'u', 0, 0, 'PLAINS', 0, 5), ('world', 'u', 500, 0, 'PLAINS', 0, 1)");
        String stats = console("aidungeon database stats");
        // Every table is listed with its row count, empty ones at 0 included.
        assertTrue(stats.contains("pending_locations: 2") && stats.contains("dungeons: 0") && stats.contains("dungeon_ratings: 0"), stats);
        assertTrue(console("aidungeon database cleanup").contains("Database cleanup complete."));
        assertEquals(List.of("1"), test.query("SELECT processing_attempts FROM pending_locations"));

        String backup = console("aidungeon database backup");
        // Backups are named database-backup- followed by 8 digits, a dash, 6 digits and .db;
        // exactly one such file must exist.
        File[] copies = test.dataFolder.listFiles((dir, name) -> name.matches("database-backup-\\d{8}-\\d{6}\\.db"));
        assertEquals(1, copies.length, backup);
        assertTrue(backup.contains("Database backed up to " + copies[0].getName()), backup);
        // A length equal to the live file's shows that a whole copy was written.
        assertEquals(new File(test.dataFolder, "database.db").length(), copies[0].length());

        assertTrue(console("aidungeon database validate").contains("Database schema is valid."));
        // Dropping a table makes validate find it missing and recreate it empty.
        test.update("DROP TABLE entity_reports");
        String repaired = console("aidungeon database validate");
        assertTrue(repaired.contains("Schema repaired: entity_reports"), repaired);
        assertEquals(List.of("0"), test.query("SELECT COUNT(*) FROM entity_reports"));

        assertTrue(console("aidungeon database").contains("Usage: /aidungeon database <info|stats|cleanup|backup|validate>"));
        // An unknown database action gets the same usage line as no action at all.
        assertTrue(console("aidungeon database drop").contains("Usage: "));
        assertTrue(as(join("Alex", false), "aidungeon database info").contains("You don't have permission"));
    }
}
