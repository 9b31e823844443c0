/*
 * Starts the plug-in through TestServer on a JUnit temporary folder and checks by SQL what its
 * enable leaves behind: the config and database files, the thirteen tables and the latest
 * db_version row. The SQLite tests first start and stop once to get a full database, change it
 * over a raw JDBC connection while no server holds it, then start again to see the upgrade restore
 * what was removed. The MySQL test needs a MariaDB on port 3307 and is skipped when none answers.
 */
package com.dortarel.aidungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in enables and disables through the stand-in server, on SQLite (fresh, restarted, older schema) and MySQL.
 */
class EnableTest {
    /**
     * Kept in alphabetical order: the SQLite test compares it with names read ORDER BY name and
     * the MySQL test with sorted names, so a new table must go in its sorted place.
     */
    private static final List<String> TABLES = List.of("db_version", "dungeon_portals", "dungeon_ratings", "dungeons",
            "entity_reports", "pending_locations", "player_progress", "player_statistics", "portal_usage",
            "processed_chunks", "quest_tasks", "quests", "rooms");
    /**
     * Columns of dungeons that the upgrade tests drop; indexes 1 to 4 (is_purged through
     * cleanup_attempt_time) are the ones the 1.1.0 test removes.
     */
    private static final List<String> CLEANUP_COLUMNS = List.of("is_collapsing", "is_purged", "purge_time",
            "cleanup_failed", "cleanup_attempt_time", "generation_parameters", "average_rating");

    /**
     * A new empty folder for each test, used as the server's root; the plug-in's files land under
     * plugins/AIDungeon in it.
     */
    @TempDir
    File root;

    @Test
    void enablesOnFreshFolderAndAgainOnTheSameOne() throws Exception {
        try (TestServer test = TestServer.start(root, Map.of())) {
            assertTrue(test.plugin.isEnabled());
            assertTrue(new File(test.dataFolder, "config.yml").isFile());
            assertTrue(new File(test.dataFolder, "database.db").isFile());
            assertEquals(TABLES, test.query("SELECT name FROM sqlite_master WHERE type = 'table' "
                    + "AND name NOT LIKE 'sqlite%' ORDER BY name"));
            assertEquals(List.of("1.2.0"), test.query("SELECT version FROM db_version ORDER BY id DESC LIMIT 1"));
            // Closing here lets the disable be checked; the try-with-resources closes the same
            // server again, so a second close must not throw.
            test.close();
            assertFalse(test.plugin.isEnabled());
        }
        // Same root: the existing database is reopened, and the version must stay 1.2.0 rather
        // than be reset or fail.
        try (TestServer again = TestServer.start(root, Map.of())) {
            assertTrue(again.plugin.isEnabled());
            assertEquals(List.of("1.2.0"), again.query("SELECT version FROM db_version ORDER BY id DESC LIMIT 1"));
        }
    }

    @Test
    void upgradesDatabaseOfAnOlderVersion() throws Exception {
        // A start and stop on the empty root creates a full 1.2.0 database to take apart.
        TestServer.start(root, Map.of()).close();
        // Take the database back to version 0.1.0: without the later tables and columns
        File db = new File(root, "plugins/AIDungeon/database.db");
        // The server is closed, so this connection is the only one on the file while it is
        // altered.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db); Statement stmt = conn.createStatement()) {
            for (String table : List.of("dungeon_portals", "player_statistics", "portal_usage", "dungeon_ratings")) {
                stmt.execute("DROP TABLE " + table);
            }
            for (String column : CLEANUP_COLUMNS) {
                stmt.execute("ALTER TABLE dungeons DROP COLUMN " + column);
            }
            // Only the 0.1.0 row remains, so the latest-row query reads it as the current version.
            stmt.execute("DELETE FROM db_version");
            stmt.execute("INSERT INTO db_version (version, upgrade_time) VALUES ('0.1.0', 0)");
        }
        try (TestServer test = TestServer.start(root, Map.of())) {
            assertTrue(test.plugin.isEnabled());
            assertEquals(List.of("1.2.0"), test.query("SELECT version FROM db_version ORDER BY id DESC LIMIT 1"));
            List<String> columns = test.query("SELECT name FROM pragma_table_info('dungeons')");
            assertTrue(columns.containsAll(CLEANUP_COLUMNS), columns.toString());
            // The cleanup task's and the generator's queries run on the upgraded table
            test.update("INSERT INTO dungeons (uuid, world, world_uuid, name, theme, biome, x_center, y_center, z_center, "
                    + "creation_time, last_accessed) VALUES ('u', 'world', 'dungeon_x', 'n', 't', 'PLAINS', 0, 64, 0, 0, 0)");
            // The inserted row sets none of the cleanup columns, so they take whatever defaults
            // the upgrade gave them; none of them is 1, so the count is 0.
            assertEquals(List.of("0"), test.query("SELECT COUNT(*) FROM dungeons WHERE is_purged = 1 OR cleanup_failed = 1"));
        }
    }

    @Test
    void upgradesOnALaterStartWhenTheVersionCantBeReadForALock() throws Exception {
        TestServer.start(root, Map.of()).close();
        // Take the database back to version 1.1.0: without the purge columns
        File db = new File(root, "plugins/AIDungeon/database.db");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db); Statement stmt = conn.createStatement()) {
            for (String column : CLEANUP_COLUMNS.subList(1, 5)) {
                stmt.execute("ALTER TABLE dungeons DROP COLUMN " + column);
            }
            // Removing the 1.2.0 row makes an older row the latest one.
            stmt.execute("DELETE FROM db_version WHERE version = '1.2.0'");
        }
        // Another program locks the file from after the schema check until the version read has failed
        PrintStream out = System.out;
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // Each value printed through println(Object) still reaches the console, and two log
            // lines drive the other connection: the schema-check message takes an exclusive lock
            // on the file and the version-read failure releases it, so the version read is what
            // meets the lock.
            System.setOut(new PrintStream(out, true) {
                @Override
                public void println(Object line) {
                    super.println(line);
                    try {
                        if (String.valueOf(line).contains("Database schema is already at the latest version")) {
                            other.createStatement().execute("BEGIN EXCLUSIVE");
                        } else if (String.valueOf(line).contains("Failed to get database version")) {
                            other.createStatement().execute("ROLLBACK");
                        }
                    } catch (SQLException e) {
                        // println cannot throw SQLException, so a failure to lock or roll back is
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            });
            // This start runs with the lock in its path and is closed at once; only the next
            // start's result is checked.
            TestServer.start(root, Map.of()).close();
        } finally {
            // System.out is shared by the whole JVM, so it is restored even when the start throws.
            System.setOut(out);
        }
        // With no lock the upgrade must now run, bringing back the four columns and recording
        // 1.2.0.
        try (TestServer test = TestServer.start(root, Map.of())) {
            assertTrue(test.plugin.isEnabled());
            assertEquals(List.of("1.2.0"), test.query("SELECT version FROM db_version ORDER BY id DESC LIMIT 1"));
            List<String> columns = test.query("SELECT name FROM pragma_table_info('dungeons')");
            assertTrue(columns.containsAll(CLEANUP_COLUMNS), columns.toString());
        }
    }

    @Test
    void enablesOnMySql() throws Exception {
        String url = "jdbc:mariadb://127.0.0.1:3307/aidungeon";
        try (Connection conn = DriverManager.getConnection(url, "aidungeon", "aidungeon"); Statement stmt = conn.createStatement()) {
            // With foreign key checks off the tables can be dropped in any order.
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : TABLES) {
                stmt.execute("DROP TABLE IF EXISTS " + table);
            }
        } catch (Exception e) {
            // Any failure to connect or drop aborts the test, which JUnit reports as skipped, not
            // failed.
            Assumptions.abort("No MariaDB on 127.0.0.1:3307 (bash .ci/mariadb.sh starts one): " + e.getMessage());
        }
        // Another database the same user sees holds the tables; the empty configured one still gets its own, twice
        List<String> names = List.of("aidungeon_other", "aidungeon", "aidungeon");
        // Run 0 fills aidungeon_other; run 1 must create tables in the empty aidungeon although
        // the same user already sees those table names elsewhere; run 2 reopens aidungeon with its
        // tables present.
        for (int start = 0; start < names.size(); start++) {
            Map<String, Object> mysql = Map.of("database.type", "mysql", "database.mysql.host", "127.0.0.1", "database.mysql.port", 3307,
                    "database.mysql.name", names.get(start), "database.mysql.user", "aidungeon", "database.mysql.password", "aidungeon");
            // A separate folder per run gives each start a fresh config.yml with these settings,
            // while the MariaDB databases carry over between runs.
            try (TestServer test = TestServer.start(new File(root, "run" + start), mysql)) {
                assertTrue(test.plugin.isEnabled());
                // DATABASE() is the schema the plug-in's connection is on, so only the configured
                // database's tables count; the names are sorted because information_schema gives
                // no order.
                assertEquals(TABLES, test.query("SELECT table_name FROM information_schema.tables "
                        + "WHERE table_schema = DATABASE()").stream().sorted().toList());
                assertEquals(List.of("1.2.0"), test.query("SELECT version FROM db_version ORDER BY id DESC LIMIT 1"));
            }
        }
    }
}
