package com.dortarel.aidungeon.database;

import com.dortarel.aidungeon.AIDungeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Manages database schema upgrades and versioning
 */
public class DatabaseUpgradeManager {
    
    private final AIDungeon plugin;
    private final DatabaseManager databaseManager;
    /**
     * Must equal the toVersion of the last step in getUpgradePath, or a fully upgraded database
     * will never match it.
     */
    private static final String CURRENT_DB_VERSION = "1.2.0";
    
    /**
     * Constructor for the upgrade manager
     * 
     * @param plugin The plugin instance
     * @param databaseManager The database manager
     */
    public DatabaseUpgradeManager(AIDungeon plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }
    
    /**
     * Check if database needs upgrading and perform upgrade if necessary
     * 
     * @return True if upgraded successfully or no upgrade needed
     */
    public boolean upgradeIfNeeded() {
        String currentVersion;
        try {
            currentVersion = getDatabaseVersion();
        } catch (SQLException e) {
            return false; // not a first run: upgrade on a later start
        }
        
        // A null version covers both a missing db_version table and an empty one. Either way,
        // CURRENT_DB_VERSION is recorded directly and no upgrade steps are run.
        if (currentVersion == null) {
            // First run - initialize version table
            return initializeVersionTracking();
        }
        
        if (currentVersion.equals(CURRENT_DB_VERSION)) {
            plugin.getLogger().info("Database schema is up to date (version " + CURRENT_DB_VERSION + ")");
            return true;
        }
        
        // Needs upgrade
        plugin.getLogger().info("Database schema needs upgrading from " + currentVersion + " to " + CURRENT_DB_VERSION);
        return performUpgrade(currentVersion);
    }
    
    /**
     * Get the current database version from the version table
     * 
     * @return The current version string or null if no version table exists
     */
    private String getDatabaseVersion() throws SQLException {
        try (Connection conn = databaseManager.getConnection()) {
            // Check if version table exists
            boolean versionTableExists = tableExists(conn, "db_version");
            if (!versionTableExists) {
                return null;
            }
            
            // Get the current version
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT version FROM db_version ORDER BY id DESC LIMIT 1")) {
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("version");
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to get database version", e);
            throw e;
        }
        
        // Reached only when the table exists but has no rows. upgradeIfNeeded then treats this
        // like a first run.
        return null;
    }
    
    /**
     * Initialize version tracking for a new database
     * 
     * @return True if initialized successfully
     */
    private boolean initializeVersionTracking() {
        try (Connection conn = databaseManager.getConnection()) {
            // The table creation and the first version row are committed together.
            conn.setAutoCommit(false);
            
            try {
                // Create version table
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("CREATE TABLE IF NOT EXISTS db_version (" +
                            "id INTEGER PRIMARY KEY " + getAutoIncrementSyntax() + ", " +
                            "version VARCHAR(20) NOT NULL, " +
                            "upgrade_time BIGINT NOT NULL, " +
                            "notes TEXT)");
                }
                
                // Insert initial version
                try (PreparedStatement stmt = conn.prepareStatement(
                        "INSERT INTO db_version (version, upgrade_time, notes) VALUES (?, ?, ?)")) {
                    stmt.setString(1, CURRENT_DB_VERSION);
                    // Upgrade time is stored as epoch milliseconds in a BIGINT column.
                    stmt.setLong(2, System.currentTimeMillis());
                    stmt.setString(3, "Initial database setup");
                    stmt.executeUpdate();
                }
                
                conn.commit();
                plugin.getLogger().info("Database version tracking initialized at version " + CURRENT_DB_VERSION);
                return true;
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                // Runs after both commit and rollback, so autocommit is on again before the
                // connection closes.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize database version tracking", e);
            return false;
        }
    }
    
    /**
     * Perform database schema upgrades from the current version to the latest
     * 
     * @param fromVersion The current database version
     * @return True if upgraded successfully
     */
    private boolean performUpgrade(String fromVersion) {
        // Collect the upgrade steps from the current version to the latest
        List<DatabaseUpgrade> upgrades = getUpgradePath(fromVersion);
        
        // An empty path comes from the default case, which includes any version newer than
        // CURRENT_DB_VERSION. Nothing is written to the database in that case.
        if (upgrades.isEmpty()) {
            plugin.getLogger().warning("No upgrade path found from " + fromVersion + " to " + CURRENT_DB_VERSION);
            return false;
        }
        
        try (Connection conn = databaseManager.getConnection()) {
            // All steps and their version rows share one transaction. On rollback, db_version
            // still holds the starting version, so the whole chain is retried on the next start.
            conn.setAutoCommit(false);
            
            try {
                for (DatabaseUpgrade upgrade : upgrades) {
                    plugin.getLogger().info("Applying database upgrade: " + upgrade.getFromVersion() + " -> " + upgrade.getToVersion());
                    
                    // Execute all SQL statements for this upgrade
                    for (String sql : upgrade.getSqlStatements()) {
                        String[] words = sql.split(" ");
                        // Splitting on single spaces puts the table name at index 2 and the column
                        // name at index 5, e.g. "ALTER TABLE dungeons ADD COLUMN is_purged BOOLEAN
                        // DEFAULT 0" gives "dungeons" and "is_purged". Every ALTER statement must
                        // keep exactly that shape and spacing. A column that already exists is
                        // skipped rather than added twice.
                        if (sql.startsWith("ALTER TABLE") && columnExists(conn, words[2], words[5])) {
                            continue; // created with the table by DatabaseSchemaManager
                        }
                        try (Statement stmt = conn.createStatement()) {
                            plugin.debug("Database", "Executing upgrade SQL: " + sql);
                            stmt.execute(sql);
                        }
                    }
                    
                    // Update version in database
                    try (PreparedStatement stmt = conn.prepareStatement(
                            "INSERT INTO db_version (version, upgrade_time, notes) VALUES (?, ?, ?)")) {
                        // Each step writes its own row, so the history shows every version passed
                        // through, not only the final one.
                        stmt.setString(1, upgrade.getToVersion());
                        stmt.setLong(2, System.currentTimeMillis());
                        stmt.setString(3, upgrade.getNotes());
                        stmt.executeUpdate();
                    }
                    
                    plugin.getLogger().info("Successfully upgraded database to version " + upgrade.getToVersion());
                }
                
                conn.commit();
                plugin.getLogger().info("Database upgrade complete. Current version: " + CURRENT_DB_VERSION);
                return true;
            } catch (SQLException e) {
                conn.rollback();
                plugin.getLogger().log(Level.SEVERE, "Database upgrade failed. Rolling back changes.", e);
                // Rethrown so the outer catch can log it and return false.
                throw e;
            } finally {
                // Runs after both commit and rollback, so the connection is closed with autocommit
                // switched back on.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to upgrade database", e);
            return false;
        }
    }
    
    /**
     * Get the upgrade path from the current version to the latest
     * 
     * @param currentVersion The current database version
     * @return List of database upgrades to apply
     */
    private List<DatabaseUpgrade> getUpgradePath(String currentVersion) {
        List<DatabaseUpgrade> upgrades = new ArrayList<>();

        // If there is no version or it is 0.0.0, add the 0.0.0 -> 0.1.0 upgrade to allow subsequent upgrades
        if (currentVersion == null || currentVersion.isEmpty() || currentVersion.equals("0.0.0")) {
            upgrades.add(createUpgradeFrom0_0_0to0_1_0());
            // Update currentVersion to continue the chain
            currentVersion = "0.1.0";
        }

        // Add upgrades based on the current version
        switch (currentVersion) {
            case "0.1.0":
                upgrades.add(createUpgradeFrom0_1_0to0_2_0());
                // Fall through to next case
            case "0.2.0":
                upgrades.add(createUpgradeFrom0_2_0to1_0_0());
                // Fall through to next case
            case "1.0.0":
                upgrades.add(createUpgradeFrom1_0_0to1_1_0());
                // Fall through to next case
            case "1.1.0":
                upgrades.add(createUpgradeFrom1_1_0to1_2_0());
                break;
            default:
                plugin.getLogger().warning("Unknown database version: " + currentVersion);
                break;
        }

        return upgrades;
    }
    
    /**
     * Get the correct auto-increment syntax for the current database type
     * 
     * @return SQL syntax for auto-increment
     */
    private String getAutoIncrementSyntax() {
        // SQLite spells the keyword AUTOINCREMENT; the other dialect used here spells it
        // AUTO_INCREMENT.
        return databaseManager.isSQLite() ? "AUTOINCREMENT" : "AUTO_INCREMENT";
    }
    
    /**
     * Check if a table exists in the database
     * 
     * @param conn Database connection
     * @param tableName Table to check
     * @return True if the table exists
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        if (databaseManager.isSQLite()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name=?")) {
                stmt.setString(1, tableName);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        } else {
            // In a LIKE pattern, "_" matches any single character, so "db_version" is matched as a
            // pattern rather than as an exact name.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SHOW TABLES LIKE ?")) {
                stmt.setString(1, tableName);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        }
    }
    
    /**
     * Check if a column exists in a table
     * 
     * @param conn Database connection
     * @param tableName Table name
     * @param columnName Column to check
     * @return True if the column exists
     */
    private boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        if (databaseManager.isSQLite()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "PRAGMA table_info(" + tableName + ")")) {
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        // Column names are compared without regard to case.
                        if (rs.getString("name").equalsIgnoreCase(columnName)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        } else {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SHOW COLUMNS FROM " + tableName + " LIKE ?")) {
                stmt.setString(1, columnName);
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }
        }
    }
    
    // Database upgrade definition methods for different versions
    
    /**
     * Create an upgrade definition from version 0.0.0 to 0.1.0 (initial schema)
     * This provides a baseline version to allow the upgrade path to work correctly.
     *
     * @return Database upgrade definition
     */
    private DatabaseUpgrade createUpgradeFrom0_0_0to0_1_0() {
        // This is essentially a no-op, but it establishes the baseline version
        List<String> sql = new ArrayList<>();
        // The list is empty, so this step only records a 0.1.0 row in db_version.
        return new DatabaseUpgrade("0.0.0", "0.1.0", sql, "Initial database schema");
    }

    /**
     * Create an upgrade definition from version 0.1.0 to 0.2.0
     *
     * @return Database upgrade definition
     */
    private DatabaseUpgrade createUpgradeFrom0_1_0to0_2_0() {
        List<String> sql = new ArrayList<>();
        
        // Add dungeon generation parameters column
        sql.add("ALTER TABLE dungeons ADD COLUMN generation_parameters TEXT");
        
        // Create dungeon portals table
        String autoIncrement = getAutoIncrementSyntax();
        sql.add("CREATE TABLE IF NOT EXISTS dungeon_portals (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "dungeon_id INTEGER NOT NULL, " +
                "world VARCHAR(64) NOT NULL, " +
                "world_uuid VARCHAR(36) NOT NULL, " +
                "x INT NOT NULL, " +
                "y INT NOT NULL, " +
                "z INT NOT NULL, " +
                "creation_time BIGINT NOT NULL, " +
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE)");
        
        return new DatabaseUpgrade("0.1.0", "0.2.0", sql, "Added dungeon generation parameters and portal tracking");
    }
    
    /**
     * Create an upgrade definition from version 0.2.0 to 1.0.0
     *
     * @return Database upgrade definition
     */
    private DatabaseUpgrade createUpgradeFrom0_2_0to1_0_0() {
        List<String> sql = new ArrayList<>();
        
        // Add player statistics table
        String autoIncrement = getAutoIncrementSyntax();
        sql.add("CREATE TABLE IF NOT EXISTS player_statistics (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "player_uuid VARCHAR(36) NOT NULL UNIQUE, " +
                "player_name VARCHAR(16) NOT NULL, " +
                "dungeons_completed INTEGER DEFAULT 0, " +
                "bosses_defeated INTEGER DEFAULT 0, " +
                "rooms_discovered INTEGER DEFAULT 0, " +
                "chests_opened INTEGER DEFAULT 0, " +
                "quests_completed INTEGER DEFAULT 0, " +
                "last_updated BIGINT NOT NULL)");
        
        // Add player portal usage tracking
        sql.add("CREATE TABLE IF NOT EXISTS portal_usage (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "portal_id INTEGER NOT NULL, " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "use_time BIGINT NOT NULL, " +
                "FOREIGN KEY (portal_id) REFERENCES dungeon_portals(id) ON DELETE CASCADE)");
                
        // Add average rating column
        sql.add("ALTER TABLE dungeons ADD COLUMN average_rating FLOAT DEFAULT 0");
        
        // Add dungeon ratings table
        sql.add("CREATE TABLE IF NOT EXISTS dungeon_ratings (" +
                "id INTEGER PRIMARY KEY " + autoIncrement + ", " +
                "dungeon_id INTEGER NOT NULL, " +
                "player_uuid VARCHAR(36) NOT NULL, " +
                "rating INTEGER NOT NULL, " +
                "feedback TEXT, " +
                "rating_time BIGINT NOT NULL, " +
                "UNIQUE(dungeon_id, player_uuid), " + // One rating per player per dungeon
                "FOREIGN KEY (dungeon_id) REFERENCES dungeons(id) ON DELETE CASCADE)");
        
        return new DatabaseUpgrade("0.2.0", "1.0.0", sql, "Added player stats, portal usage tracking, and rating system");
    }

    /**
     * Create an upgrade definition from version 1.0.0 to 1.1.0
     * Adds collapsing state tracking for dungeons
     *
     * @return Database upgrade definition
     */
    private DatabaseUpgrade createUpgradeFrom1_0_0to1_1_0() {
        List<String> sql = new ArrayList<>();

        // Add collapsing state tracking column
        sql.add("ALTER TABLE dungeons ADD COLUMN is_collapsing BOOLEAN DEFAULT 0");

        return new DatabaseUpgrade("1.0.0", "1.1.0", sql, "Added collapsing state tracking for dungeons");
    }

    /**
     * Create an upgrade definition from version 1.1.0 to 1.2.0
     * Adds purge tracking for dungeon cleanup system
     *
     * @return Database upgrade definition
     */
    private DatabaseUpgrade createUpgradeFrom1_1_0to1_2_0() {
        List<String> sql = new ArrayList<>();

        // Add purge tracking columns for cleanup system
        sql.add("ALTER TABLE dungeons ADD COLUMN is_purged BOOLEAN DEFAULT 0");
        // Split gives "purge_time" at index 5; the DEFAULT NULL that follows does not affect the
        // existence check.
        sql.add("ALTER TABLE dungeons ADD COLUMN purge_time BIGINT DEFAULT NULL");
        sql.add("ALTER TABLE dungeons ADD COLUMN cleanup_failed BOOLEAN DEFAULT 0");
        sql.add("ALTER TABLE dungeons ADD COLUMN cleanup_attempt_time BIGINT DEFAULT NULL");

        return new DatabaseUpgrade("1.1.0", "1.2.0", sql, "Added dungeon purge tracking for cleanup system");
    }

    /**
     * Inner class to represent a database upgrade definition
     */
    private static class DatabaseUpgrade {
        private final String fromVersion;
        private final String toVersion;
        private final List<String> sqlStatements;
        private final String notes;
        
        public DatabaseUpgrade(String fromVersion, String toVersion, List<String> sqlStatements, String notes) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.sqlStatements = sqlStatements;
            this.notes = notes;
        }
        
        public String getFromVersion() {
            return fromVersion;
        }
        
        public String getToVersion() {
            return toVersion;
        }
        
        public List<String> getSqlStatements() {
            return sqlStatements;
        }
        
        public String getNotes() {
            return notes;
        }
    }
}
