/*
 * Creates and upgrades the plugin's relational schema over connections from the DatabaseManager,
 * writing SQLite or non-SQLite autoincrement syntax into each table definition.
 * initializeOrUpgradeSchema opens one connection and branches on whether db_version exists. A
 * fresh database gets all thirteen tables and a 1.0.0 version row in one transaction. An existing
 * one reads its newest version row and then stops, runs the 0.1.0 and 0.2.0 upgrade steps in
 * order, or falls back to analyzeAndFixSchema. validateSchema runs the same analysis and reports
 * what it added by diffing table and column listings, and every DDL statement passes through
 * executeStatement.
 */
package com.dortarel.aidungeon.database;

import com.dortarel.aidungeon.AIDungeon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Database Schema Manager for AIDungeon Plugin
 * Handles database structure creation and upgrades
 */
public class DatabaseSchemaManager {
    /**
     * Used for all logging here, including the debug channel in executeStatement.
     */
    private final AIDungeon plugin;
    /**
     * Source of every connection used here; its isSQLite result also picks the autoincrement
     * keyword written into each CREATE TABLE.
     */
    private final DatabaseManager dbManager;

    /**
     * Constructor
     *
     * @param plugin The main plugin class
     * @param dbManager Database manager
     */
    public DatabaseSchemaManager(AIDungeon plugin, DatabaseManager dbManager) {
        this.plugin = plugin;
        this.dbManager = dbManager;
    }

    /**
     * Initializes or updates the database schema
     *
     * @return true if initialization/update was successful, false otherwise
     */
    public boolean initializeOrUpgradeSchema() {
        // The connection lives only for this call and is closed when the try block ends, after the
        // nested method has committed or rolled back and restored autocommit.
        try (Connection conn = dbManager.getConnection()) {
            // Check if version table exists
            boolean hasVersionTable = tableExists(conn, "db_version");

            // The presence of db_version alone separates a fresh database from an existing one. A
            // database holding other plugin tables but no db_version takes the fresh path, where
            // CREATE TABLE IF NOT EXISTS leaves those tables as they are.
            if (!hasVersionTable) {
                // Fresh installation - create all tables
                return createInitialSchema(conn);
            } else {
                // Existing installation - check for upgrades
                return upgradeExistingSchema(conn);
            }
        } catch (SQLException e) {
            // SQLExceptions that createInitialSchema or upgradeExistingSchema rethrow after their
            // rollback end here, so callers get false rather than an exception.
            plugin.getLogger().log(Level.SEVERE, "Database schema initialization failed", e);
            return false;
        }
    }

    /**
     * Creates the initial database schema
     *
     * @param conn Database connection
     * @return true if successful, false otherwise
     */
    private boolean createInitialSchema(Connection conn) throws SQLException {
        plugin.getLogger().info("Creating initial database schema...");

        // All table creates and the version row share one transaction, so a failure part way is
        // rolled back and rethrown. The order matters for the foreign keys: dungeons comes before
        // rooms, player_progress, quests, dungeon_portals and dungeon_ratings, which reference it;
        // quests comes before quest_tasks; and dungeon_portals comes before portal_usage.
        try {
            // Start transaction
            conn.setAutoCommit(false);

            // Create version table
            createVersionTable(conn);

            // Create core tables
            createDungeonsTable(conn);
            createRoomsTable(conn);
            createPlayerProgressTable(conn);
            createPendingLocationsTable(conn);
            createProcessedChunksTable(conn);
            createQuestsTable(conn);
            createQuestTasksTable(conn);
            createEntityReportsTable(conn);
            createPlayerStatisticsTable(conn);
            createDungeonPortalsTable(conn);
            createPortalUsageTable(conn);
            createDungeonRatingsTable(conn);

            // Set initial version
            insertSchemaVersion(conn, "1.0.0", "Initial schema creation");

            // Commit transaction
            conn.commit();
            plugin.getLogger().info("Initial database schema created successfully");
            return true;

        } catch (SQLException e) {
            // Rollback on error
            conn.rollback();
            plugin.getLogger().log(Level.SEVERE, "Failed to create initial schema", e);
            // Rethrown after logging, so initializeOrUpgradeSchema logs it again and returns
            // false; the finally block restores autocommit before the exception leaves this
            // method.
            throw e;
        } finally {
            // Restore autocommit
            conn.setAutoCommit(true);
        }
    }

    /**
     * Upgrades an existing schema to the latest version
     *
     * @param conn Database connection
     * @return true if successful, false otherwise
     */
    private boolean upgradeExistingSchema(Connection conn) throws SQLException {
        plugin.getLogger().info("Checking for database schema upgrades...");

        // Get current version
        String currentVersion = getCurrentSchemaVersion(conn);
        // The version is taken from the newest db_version row, or is 0.1.0 when that table has no
        // rows.
        plugin.getLogger().info("Current database schema version: " + currentVersion);

        // Determine if upgrade is needed
        if (currentVersion.compareTo("1.0.0") >= 0) { // later versions are DatabaseUpgradeManager's
            // Reached when the string comparison puts the version at or above 1.0.0. compareTo
            // goes character by character, so "0.2.0" sorts below "1.0.0" because '0' comes before
            // '1', while "1.2.0" sorts above it and is left as is.
            plugin.getLogger().info("Database schema is already at the latest version");
            return true;
        }

        // Apply upgrades sequentially based on current version
        try {
            // The upgrade steps share one transaction, so a failure in the second step is rolled
            // back together with the first step's changes and version row.
            conn.setAutoCommit(false);

            // Starting at 0.1.0 runs both steps in order and leaves two new version rows, 0.2.0
            // then 1.0.0, so the newest row reads 1.0.0 afterwards.
            if (currentVersion.equals("0.1.0")) {
                upgrade0_1_0to0_2_0(conn);
                upgrade0_2_0to1_0_0(conn);
            } else if (currentVersion.equals("0.2.0")) {
                upgrade0_2_0to1_0_0(conn);
            } else {
                // Unknown version - run schema analysis & repairs
                plugin.getLogger().warning("Unknown database version: " + currentVersion);

                // Analyze tables and columns, fix issues
                if (!analyzeAndFixSchema(conn)) {
                    plugin.getLogger().severe("Could not automatically fix database schema. Consider backup and reset.");
                    return false;
                }

                // Recorded as 1.0.0 so the comparison on the next start skips upgrades; this row
                // is inserted only after the analysis has created any missing tables and columns.
                insertSchemaVersion(conn, "1.0.0", "Schema fixed via analysis");
            }

            // Commits the ALTERs, CREATEs and version rows of whichever branch ran.
            conn.commit();
            plugin.getLogger().info("Database schema upgraded successfully to version 1.0.0");
            return true;

        } catch (SQLException e) {
            // Undoes everything since autocommit was turned off, then rethrows to
            // initializeOrUpgradeSchema, which logs the error and returns false.
            conn.rollback();
            plugin.getLogger().log(Level.SEVERE, "Failed to upgrade database schema", e);
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    /**
     * Checks the tables and columns and repairs what is missing, for /aidungeon database validate.
     *
     * @return The tables and columns that were added
     */
    public List<String> validateSchema() throws SQLException {
        // This method neither turns autocommit off nor commits, unlike the upgrade path. Both
        // listings hold table names and table.column entries taken from the same connection, one
        // before and one after the repairs.
        try (Connection conn = dbManager.getConnection()) {
            List<String> before = describeSchema(conn);
            analyzeAndFixSchema(conn);
            List<String> repairs = describeSchema(conn);
            // Removing the earlier listing from the later one leaves only additions. For example,
            // a dungeons table lacking average_rating yields ["dungeons.average_rating"], and a
            // missing quests table yields "quests" plus one "quests.<column>" entry for each of
            // its columns.
            repairs.removeAll(before);
            return repairs;
        }
    }

    /**
     * Lists each table followed by its columns as table.column, all lowercased by the helpers, so
     * two listings taken before and after repairs compare entry by entry.
     */
    private List<String> describeSchema(Connection conn) throws SQLException {
        List<String> schema = new ArrayList<>();
        for (String table : getExistingTables(conn)) {
            schema.add(table);
            for (String column : getTableColumns(conn, table).keySet()) {
                schema.add(table + "." + column);
            }
        }
        return schema;
    }

    /**
     * Analyzes the current database schema and fixes inconsistencies
     *
     * @param conn Database connection
     * @return true if schema was fixed successfully
     */
    private boolean analyzeAndFixSchema(Connection conn) throws SQLException {
        plugin.getLogger().info("Analyzing database schema for inconsistencies...");

        // Get list of all tables
        List<String> existingTables = getExistingTables(conn);
        plugin.getLogger().info("Found " + existingTables.size() + " tables in database");

        // Check for required tables and create missing ones
        String[] requiredTables = {
                "dungeons", "rooms", "player_progress", "pending_locations",
                "processed_chunks", "quests", "quest_tasks", "entity_reports"
        };

        // The eight original tables are either created in full or, when present, passed to
        // fixTableColumns. existingTables is a lowercase snapshot taken before any creation, so a
        // table created in this loop is not checked again here.
        for (String table : requiredTables) {
            if (!existingTables.contains(table)) {
                plugin.getLogger().info("Creating missing table: " + table);
                createTable(conn, table);
            } else {
                // Check table structure
                fixTableColumns(conn, table);
            }
        }

        // Create newer tables if they don't exist
        if (!existingTables.contains("player_statistics")) {
            // The four later tables are created directly instead of through createTable, whose
            // switch knows only the original eight. When they already exist, their columns are not
            // examined.
            createPlayerStatisticsTable(conn);
        }

        if (!existingTables.contains("dungeon_portals")) {
            createDungeonPortalsTable(conn);
        }

        if (!existingTables.contains("portal_usage")) {
            createPortalUsageTable(conn);
        }

        if (!existingTables.contains("dungeon_ratings")) {
            createDungeonRatingsTable(conn);
        }

        return true;
    }

    /**
     * Gets a list of all tables in the database
     *
     * @param conn Database connection
     * @return List of table names (lowercase)
     */
    private List<String> getExistingTables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData metaData = conn.getMetaData();

        // The "%" pattern and the null catalog and schema match every table the metadata exposes,
        // limited to type TABLE so views are left out. Names are lowercased so that contains
        // checks against lowercase literals match whatever case the database reports.
        try (ResultSet rs = metaData.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }

        return tables;
    }

    /**
     * Adds missing columns to a table
     *
     * @param conn Database connection
     * @param tableName Table to check
     */
    private void fixTableColumns(Connection conn, String tableName) throws SQLException {
        plugin.getLogger().info("Checking columns for table: " + tableName);

        // Keys are lowercase column names, which is why the containsKey checks below use lowercase
        // literals.
        Map<String, String> existingColumns = getTableColumns(conn, tableName);

        // Specific column checks based on table name
        switch (tableName) {
            // Only dungeons has column checks; player_progress and every other table name pass
            // through the switch with no change.
            case "dungeons":
                // Each ALTER runs only when its column is absent, so calling this on an up-to-date
                // dungeons table changes nothing.
                if (!existingColumns.containsKey("generation_parameters")) {
                    executeStatement(conn, "ALTER TABLE dungeons ADD COLUMN generation_parameters TEXT");
                }
                if (!existingColumns.containsKey("average_rating")) {
                    executeStatement(conn, "ALTER TABLE dungeons ADD COLUMN average_rating FLOAT DEFAULT 0");
                }
                break;

            case "player_progress":
                break;
        }
    }

    /**
     * Gets a map of columns in a table
     *
     * @param conn Database connection
     * @param tableName Table to check
     * @return Map of column names to column types
     */
    private Map<String, String> getTableColumns(Connection conn, String tableName) throws SQLException {
        Map<String, String> columns = new HashMap<>();
        DatabaseMetaData metaData = conn.getMetaData();

        // The table name is used as a metadata pattern rather than an exact match. Columns from
        // any catalog or schema returned for it land in one map, and a later duplicate name
        // replaces the earlier type.
        try (ResultSet rs = metaData.getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME").toLowerCase();
                String columnType = rs.getString("TYPE_NAME").toLowerCase();
                columns.put(columnName, columnType);
            }
        }

        return columns;
    }

    /**
     * Creates a specific table by name
     *
     * @param conn Database connection
     * @param tableName Table to create
     */
    private void createTable(Connection conn, String tableName) throws SQLException {
        // Maps only the eight tables required by analyzeAndFixSchema to their creators; any other
        // name is logged as a warning and nothing is created.
        switch (tableName) {
            case "dungeons":
                createDungeonsTable(conn);
                break;
            case "rooms":
                createRoomsTable(conn);
                break;
            case "player_progress":
                createPlayerProgressTable(conn);
                break;
            case "pending_locations":
                createPendingLocationsTable(conn);
                break;
            case "processed_chunks":
                createProcessedChunksTable(conn);
                break;
            case "quests":
                createQuestsTable(conn);
                break;
            case "quest_tasks":
                createQuestTasksTable(conn);
                break;
            case "entity_reports":
                createEntityReportsTable(conn);
                break;
            default:
                plugin.getLogger().warning("Unknown table: " + tableName);
        }
    }

    /**
     * Upgrades database schema from version 0.1.0 to 0.2.0
     *
     * @param conn Database connection
     */
    private void upgrade0_1_0to0_2_0(Connection conn) throws SQLException {
        // Runs inside the caller's transaction. Its 0.2.0 row is written before
        // upgrade0_2_0to1_0_0 adds the 1.0.0 row, so the row ids keep the versions in order.
        plugin.getLogger().info("Upgrading database from version 0.1.0 to 0.2.0...");

        // Add new columns to dungeons table
        executeStatement(conn, "ALTER TABLE dungeons ADD COLUMN generation_parameters TEXT");

        // Create new tables
        createDungeonPortalsTable(conn);

        // Update version
        insertSchemaVersion(conn, "0.2.0", "Added generation parameters and portal tracking");
    }

    /**
     * Upgrades database schema from version 0.2.0 to 1.0.0
     *
     * @param conn Database connection
     */
    private void upgrade0_2_0to1_0_0(Connection conn) throws SQLException {
        // Adds the three tables and the average_rating column that make up 1.0.0. portal_usage
        // references dungeon_portals, which the 0.1.0 to 0.2.0 step creates when the upgrade
        // starts from 0.1.0.
        plugin.getLogger().info("Upgrading database from version 0.2.0 to 1.0.0...");

        // Add new tables
        createPlayerStatisticsTable(conn);
        createPortalUsageTable(conn);
        createDungeonRatingsTable(conn);

        // Add new columns
        executeStatement(conn, "ALTER TABLE dungeons ADD COLUMN average_rating FLOAT DEFAULT 0");

        // Update version
        insertSchemaVersion(conn, "1.0.0", "Added player stats, portal usage tracking, and rating system");
    }

    /**
     * Gets the current database schema version
     *
     * @param conn Database connection
     * @return Version string
     */
    private String getCurrentSchemaVersion(Connection conn) throws SQLException {
        // The highest id is the last row inserted by insertSchemaVersion, so this returns the
        // newest version even when version strings would not sort by value.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT version FROM db_version ORDER BY id DESC LIMIT 1");
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                return rs.getString("version");
            }
        }
        // An existing but empty db_version is treated as the oldest known version, which sends
        // upgradeExistingSchema through both upgrade steps.
        return "0.1.0"; // Default if no version found
    }

    /**
     * Inserts a new schema version record
     *
     * @param conn Database connection
     * @param version Version string
     * @param notes Update notes
     */
    private void insertSchemaVersion(Connection conn, String version, String notes) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO db_version (version, upgrade_time, notes) VALUES (?, ?, ?)")) {
            stmt.setString(1, version);
            // upgrade_time is stored as epoch milliseconds in the BIGINT column; version and notes
            // are bound as parameters.
            stmt.setLong(2, System.currentTimeMillis());
            stmt.setString(3, notes);
            stmt.executeUpdate();
        }
    }

    /**
     * Executes a SQL statement
     *
     * @param conn Database connection
     * @param sql SQL statement to execute
     */
    private void executeStatement(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Logged before running, so the statement appears in the debug log even when execute
            // throws.
            plugin.debug("Database", "Executing SQL: " + sql);
            stmt.execute(sql);
        }
    }

    /**
     * Checks if a table exists
     *
     * @param conn Database connection
     * @param tableName Table name to check
     * @return true if table exists, false otherwise
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        // The name is a metadata pattern in which '_' matches any single character. The null types
        // argument also counts views and other table types, not only plain tables.
        try (ResultSet rs = metaData.getTables(null, null, tableName, null)) {
            return rs.next();
        }
    }

    /**
     * Gets the correct AUTO_INCREMENT syntax for the current database type
     *
     * @return AUTO_INCREMENT syntax string
     */
    private String getAutoIncrementSyntax() {
        // SQLite receives INTEGER PRIMARY KEY AUTOINCREMENT; every other database receives
        // AUTO_INCREMENT after the primary key.
        return dbManager.isSQLite() ? "AUTOINCREMENT" : "AUTO_INCREMENT";
    }

    // Table creation methods

    private void createVersionTable(Connection conn) throws SQLException {
        // Created first by createInitialSchema. Its presence is what later starts take as an
        // existing install, and its id order identifies the newest version.
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS db_version (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "version VARCHAR(20) NOT NULL, " +
                "upgrade_time BIGINT NOT NULL, " +
                "notes TEXT" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * Holds the full current column set, including generation_parameters and average_rating, which
     * the upgrade steps and fixTableColumns add to older tables. uuid is unique, booleans default
     * to 0, and the optional times and boss_uuid default to NULL.
     */
    private void createDungeonsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS dungeons (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "uuid VARCHAR(36) NOT NULL UNIQUE, " +
                "world VARCHAR(64) NOT NULL, " +
                "world_uuid VARCHAR(36) NOT NULL, " +
                "name VARCHAR(64) NOT NULL, " +
                "theme VARCHAR(32) NOT NULL, " +
                "biome VARCHAR(32) NOT NULL, " +
                "x_center INT NOT NULL, " +
                "y_center INT NOT NULL, " +
                "z_center INT NOT NULL, " +
                "creation_time BIGINT NOT NULL, " +
                "last_accessed BIGINT NOT NULL, " +
                "is_fully_explored BOOLEAN DEFAULT 0, " +
                "is_collapsed BOOLEAN DEFAULT 0, " +
                "is_collapsing BOOLEAN DEFAULT 0, " +
                "collapse_time BIGINT DEFAULT NULL, " +
                "boss_uuid VARCHAR(36) DEFAULT NULL, " +
                "generation_parameters TEXT, " +
                "average_rating FLOAT DEFAULT 0, " +
                "is_purged BOOLEAN DEFAULT 0, " + // Indicates if the dungeon has been purged
                "purge_time BIGINT DEFAULT NULL, " + // Time when purged
                "cleanup_failed BOOLEAN DEFAULT 0, " + // Indicates if cleanup failed
                "cleanup_attempt_time BIGINT DEFAULT NULL" + // Time of the last cleanup attempt
                ")";
        executeStatement(conn, sql);
    }

    /**
     * Each room stores its bounding box as min and max corners on each axis and belongs to one
     * dungeon; where foreign keys are enforced, deleting the dungeon deletes its rooms.
     */
    private void createRoomsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS rooms (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "dungeon_id INTEGER NOT NULL, " +
                "room_type VARCHAR(32) NOT NULL, " +
                "x_min INT NOT NULL, " +
                "y_min INT NOT NULL, " +
                "z_min INT NOT NULL, " +
                "x_max INT NOT NULL, " +
                "y_max INT NOT NULL, " +
                "z_max INT NOT NULL, " +
                "is_discovered BOOLEAN DEFAULT 0, " +
                "contains_boss BOOLEAN DEFAULT 0, " +
                "contains_loot BOOLEAN DEFAULT 0, " +
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * The unique pair allows one progress row per player per dungeon, so a second insert for the
     * same pair fails instead of adding a duplicate.
     */
    private void createPlayerProgressTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS player_progress (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "dungeon_id INTEGER NOT NULL, " +
                "discovered_rooms INTEGER DEFAULT 0, " +
                "last_visit BIGINT NOT NULL, " +
                "boss_damage INTEGER DEFAULT 0, " +
                "is_completed BOOLEAN DEFAULT 0, " +
                "completion_time BIGINT DEFAULT NULL, " +
                "UNIQUE(player_uuid, dungeon_id), " +
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * Unlike processed_chunks, this table has no unique key, so each row is identified only by id;
     * processing_attempts starts at 0 when not given.
     */
    private void createPendingLocationsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS pending_locations (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "world VARCHAR(64) NOT NULL, " +
                "world_uuid VARCHAR(36) NOT NULL, " +
                "x INT NOT NULL, " +
                "z INT NOT NULL, " +
                "biome VARCHAR(32) NOT NULL, " +
                "scan_time BIGINT NOT NULL, " +
                "processing_attempts INTEGER DEFAULT 0" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * The unique triple lets each chunk of a world appear at most once, with the world identified
     * by world_uuid rather than by its name.
     */
    private void createProcessedChunksTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS processed_chunks (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "world VARCHAR(64) NOT NULL, " +
                "world_uuid VARCHAR(36) NOT NULL, " +
                "chunk_x INT NOT NULL, " +
                "chunk_z INT NOT NULL, " +
                "process_time BIGINT NOT NULL, " +
                "UNIQUE(world_uuid, chunk_x, chunk_z)" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * villager_uuid is the only text column here that may be NULL; completion_time stays NULL
     * until it is set.
     */
    private void createQuestsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS quests (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "dungeon_id INTEGER NOT NULL, " +
                "villager_uuid VARCHAR(36), " +
                "title VARCHAR(64) NOT NULL, " +
                "description TEXT NOT NULL, " +
                "quest_type VARCHAR(32) NOT NULL, " +
                "is_completed BOOLEAN DEFAULT 0, " +
                "creation_time BIGINT NOT NULL, " +
                "completion_time BIGINT DEFAULT NULL, " +
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * amount defaults to 1 when not given. Tasks hang off quests, so where foreign keys are
     * enforced, deleting a dungeon cascades through its quests to their tasks.
     */
    private void createQuestTasksTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS quest_tasks (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "quest_id INTEGER NOT NULL, " +
                "description TEXT NOT NULL, " +
                "task_type VARCHAR(32) NOT NULL, " +
                "target VARCHAR(64), " +
                "amount INTEGER DEFAULT 1, " +
                "is_completed BOOLEAN DEFAULT 0, " +
                "FOREIGN KEY (quest_id) REFERENCES quests(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * The four-column unique key keeps one row per combination of name, type, biome and theme;
     * report_time stays NULL until a value is stored.
     */
    private void createEntityReportsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS entity_reports (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "entity_name VARCHAR(64) NOT NULL, " +
                "entity_type VARCHAR(32) NOT NULL, " +
                "biome VARCHAR(32) NOT NULL, " +
                "theme VARCHAR(32) NOT NULL, " +
                "suggested_plugin VARCHAR(32), " +
                "is_reported BOOLEAN DEFAULT 0, " +
                "report_time BIGINT DEFAULT NULL, " +
                "creation_time BIGINT NOT NULL, " +
                "UNIQUE(entity_name, entity_type, biome, theme)" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * player_uuid is unique, giving one row per player; every counter starts at 0, and player_name
     * allows up to 16 characters.
     */
    private void createPlayerStatisticsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS player_statistics (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "player_uuid VARCHAR(36) NOT NULL UNIQUE, " +
                "player_name VARCHAR(16) NOT NULL, " +
                "dungeons_completed INTEGER DEFAULT 0, " +
                "bosses_defeated INTEGER DEFAULT 0, " +
                "rooms_discovered INTEGER DEFAULT 0, " +
                "chests_opened INTEGER DEFAULT 0, " +
                "quests_completed INTEGER DEFAULT 0, " +
                "last_updated BIGINT NOT NULL" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * Also created by the 0.1.0 to 0.2.0 step for older databases, and it must exist before
     * portal_usage, which references its id.
     */
    private void createDungeonPortalsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS dungeon_portals (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "dungeon_id INTEGER NOT NULL, " +
                "world VARCHAR(64) NOT NULL, " +
                "world_uuid VARCHAR(36) NOT NULL, " +
                "x INT NOT NULL, " +
                "y INT NOT NULL, " +
                "z INT NOT NULL, " +
                "creation_time BIGINT NOT NULL, " +
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * Each row is one use of a portal by a player at use_time; where foreign keys are enforced,
     * these rows are deleted along with their portal.
     */
    private void createPortalUsageTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS portal_usage (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "portal_id INTEGER NOT NULL, " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "use_time BIGINT NOT NULL, " +
                "FOREIGN KEY (portal_id) REFERENCES dungeon_portals(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

    /**
     * The unique pair limits each player to one rating per dungeon; rating is a required integer
     * and feedback is optional text.
     */
    private void createDungeonRatingsTable(Connection conn) throws SQLException {
        String autoIncrement = getAutoIncrementSyntax();
        String sql = "CREATE TABLE IF NOT EXISTS dungeon_ratings (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "dungeon_id INTEGER NOT NULL, " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "rating INTEGER NOT NULL, " +
                "feedback TEXT, " +
                "rating_time BIGINT NOT NULL, " +
                "UNIQUE(dungeon_id, player_uuid), " +
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE" +
                ")";
        executeStatement(conn, sql);
    }

}
