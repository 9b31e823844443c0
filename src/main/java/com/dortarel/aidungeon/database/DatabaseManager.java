package com.dortarel.aidungeon.database;

import com.dortarel.aidungeon.AIDungeon;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Opens connections to the plugin's database, SQLite (a file in the data folder) or MySQL/MariaDB,
 * and keeps its schema current. Every caller closes the connection it gets.
 */
public class DatabaseManager {
    private final AIDungeon plugin;
    private boolean sqlite;
    private String url;
    private final Properties properties = new Properties();
    /**
     * Fair, so threads waiting for an SQLite connection get it in arrival order.
     */
    private final ReentrantLock sqliteLock = new ReentrantLock(true);

    public DatabaseManager(AIDungeon plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads database.* from the config, checks the connection and creates or upgrades the schema.
     * @return false if the database can't be used
     */
    public boolean initialize() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // Any type other than "mysql", in any letter case, means SQLite.
        sqlite = !config.getString("database.type", "sqlite").equalsIgnoreCase("mysql");
        if (sqlite) {
            File file = new File(plugin.getDataFolder(), config.getString("database.sqlite.file", "database.db"));
            // Creates the data folder and any folder the file option names, such as
            // "data/database.db".
            file.getParentFile().mkdirs();
            url = "jdbc:sqlite:" + file.getAbsolutePath();
            // SQLite waits up to 10000 ms on a locked file before failing.
            properties.setProperty("busy_timeout", "10000");
        } else {
            url = "jdbc:mariadb://" + config.getString("database.mysql.host", "localhost") + ":"
                    + config.getInt("database.mysql.port", 3306) + "/" + config.getString("database.mysql.name", "aidungeon");
            properties.setProperty("user", config.getString("database.mysql.user", "root"));
            properties.setProperty("password", config.getString("database.mysql.password", ""));
            properties.setProperty("nullDatabaseMeansCurrent", "true"); // metadata look-ups see only this database
        }
        try {
            Class.forName(sqlite ? "org.sqlite.JDBC" : "org.mariadb.jdbc.Driver");
            // Opening and closing one connection proves the settings work before the schema is
            // touched. For SQLite it also takes the lock and gives it back.
            getConnection().close();
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not connect to the " + (sqlite ? "SQLite" : "MySQL") + " database", e);
            return false;
        }
        // The upgrade runs only if the schema step returned true.
        plugin.getLogger().info("Connected to " + (sqlite ? "SQLite" : "MySQL") + " database");
        // The schema manager builds the 1.0.0 schema; the upgrade manager takes it on from there
        return new DatabaseSchemaManager(plugin, this).initializeOrUpgradeSchema()
                && new DatabaseUpgradeManager(plugin, this).upgradeIfNeeded();
    }

    /**
     * @return A new connection; the caller closes it. SQLite takes one writer at a time, so its
     * connections are handed to one thread at a time, the next one once the last is closed.
     */
    public Connection getConnection() throws SQLException {
        if (!sqlite) {
            return DriverManager.getConnection(url, properties);
        }
        // The lock is reentrant: a thread that already holds a connection can get a second one,
        // and each close gives back one hold. ReentrantLock must be released by the thread that
        // took it, so close a connection on the thread that opened it.
        sqliteLock.lock();
        try {
            Connection conn = DriverManager.getConnection(url, properties);
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                    (proxy, method, args) -> {
                        // The isClosed check keeps a second close from releasing the lock twice.
                        if (method.getName().equals("close") && !conn.isClosed()) {
                            sqliteLock.unlock();
                        }
                        try {
                            return method.invoke(conn, args);
                        } catch (InvocationTargetException e) {
                            // Passes on the driver's own exception, such as the SQLException,
                            // instead of the reflection wrapper.
                            throw e.getCause();
                        }
                    });
        } catch (SQLException e) {
            // Opening failed, so there is no connection whose close would release the lock.
            sqliteLock.unlock();
            throw e;
        }
    }

    public boolean isSQLite() {
        return sqlite;
    }

    /**
     * @return Where the data lives: the SQLite file or the MySQL URL
     */
    public String getLocation() {
        return url.replaceFirst("^jdbc:(sqlite:)?", "");
    }

    /**
     * Removes what the schema no longer needs: pending places the processor gave up on
     * after 5 attempts, and the rows of purged dungeons.
     * @return false if a statement failed
     */
    public boolean performCleanup() {
        String purged = "(SELECT id FROM dungeons WHERE is_purged = 1)";
        // Child rows go first: quest_tasks and portal_usage are found through quests and
        // dungeon_portals. Every subquery reads the purged dungeons, so those rows go last. Under
        // JDBC's default auto-commit each statement stands alone: if one fails, earlier deletions
        // stay and a rerun removes the rest.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            int pending = stmt.executeUpdate("DELETE FROM pending_locations WHERE processing_attempts >= 5");
            stmt.executeUpdate("DELETE FROM quest_tasks WHERE quest_id IN (SELECT id FROM quests WHERE dungeon_id IN " + purged + ")");
            stmt.executeUpdate("DELETE FROM portal_usage WHERE portal_id IN (SELECT id FROM dungeon_portals WHERE dungeon_id IN " + purged + ")");
            for (String table : new String[]{"rooms", "player_progress", "quests", "dungeon_portals", "dungeon_ratings"}) {
                stmt.executeUpdate("DELETE FROM " + table + " WHERE dungeon_id IN " + purged);
            }
            int dungeons = stmt.executeUpdate("DELETE FROM dungeons WHERE is_purged = 1");
            plugin.getLogger().info("Database cleanup removed " + pending + " failed pending locations and " + dungeons + " purged dungeons");
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database cleanup failed", e);
            return false;
        }
    }

    /**
     * Connections are opened per use, so nothing stays open; logs the shutdown.
     */
    public void shutdown() {
        plugin.getLogger().info("Database connections closed");
    }
}
