/*
 * Each run first hands the dungeon generator the dungeons whose collapse delay has passed. It then
 * tries to purge each collapsed dungeon that is neither purged nor marked failed. Purging deletes
 * the dungeon world's folder from the world container, drops its portal registration and writes
 * the outcome to its row. All reads go through queryIds and queryString, which open their own
 * connections and log SQL errors instead of throwing.
 */
package com.dortarel.aidungeon.tasks;

import com.dortarel.aidungeon.AIDungeon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodic cleanup of dungeons: collapses those fully explored longer than exploration.collapseDelay hours ago
 * (their last room was discovered at last_accessed), and purges what collapsed dungeons leave behind
 * (their world folder and entry portal registration), recording the outcome in the dungeons table.
 */
public class DungeonCleanupTask extends BukkitRunnable {
    private final AIDungeon plugin;

    public DungeonCleanupTask(AIDungeon plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (config.getBoolean("exploration.collapseAfterExploration", true)) {
            // The delay is in hours: with the default 24 the cutoff is now minus 86,400,000 ms, so
            // a dungeon last accessed 25 hours ago qualifies and one accessed 23 hours ago waits.
            long cutoff = System.currentTimeMillis() - config.getLong("exploration.collapseDelay", 24) * 3600000L;
            // is_collapsing = 0 leaves out dungeons whose collapse is already underway, so a
            // collapse is not started twice.
            for (int dungeonId : queryIds("SELECT id FROM dungeons WHERE is_fully_explored = 1 AND is_collapsed = 0 "
                    + "AND is_collapsing = 0 AND last_accessed <= ?", cutoff)) {
                plugin.getLogger().info("Collapsing dungeon #" + dungeonId + ": fully explored longer than the collapse delay");
                plugin.getDungeonGenerator().collapseDungeon(dungeonId);
            }
        }
        // Once cleanup_failed is set, a dungeon drops out of this query, so a failed purge is not
        // retried.
        for (int dungeonId : queryIds("SELECT id FROM dungeons WHERE is_collapsed = 1 AND is_purged = 0 AND cleanup_failed = 0", null)) {
            purge(dungeonId);
        }
    }

    /**
     * Removes a collapsed dungeon's world folder and portal registration, once its world is unloaded.
     */
    private void purge(int dungeonId) {
        // A null result, from a missing row or a database error, makes the check below skip this
        // dungeon.
        String worldName = queryString("SELECT world_uuid FROM dungeons WHERE id = ?", dungeonId);
        if (worldName == null || Bukkit.getWorld(worldName) != null) {
            return; // the world is still being removed: try again next run
        }
        boolean purged;
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        // A missing folder counts as nothing to delete, so the portal is still removed and the row
        // marked purged; the try closes the walk's stream.
        try (Stream<Path> paths = worldFolder.exists() ? Files.walk(worldFolder.toPath()) : Stream.empty()) {
            // Children sort after their parent, so reverse order deletes the contents of each
            // directory before the directory itself.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
            plugin.getPortalManager().removePortal(dungeonId);
            purged = true;
            plugin.getLogger().info("Purged collapsed dungeon #" + dungeonId);
        } catch (IOException e) {
            purged = false;
            plugin.getLogger().log(Level.WARNING, "Failed to purge collapsed dungeon #" + dungeonId, e);
        }
        // The outcome is written either way: success sets is_purged with a timestamp, failure sets
        // cleanup_failed with the attempt time.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(purged
                     ? "UPDATE dungeons SET is_purged = 1, purge_time = ? WHERE id = ?"
                     : "UPDATE dungeons SET cleanup_failed = 1, cleanup_attempt_time = ? WHERE id = ?")) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setInt(2, dungeonId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to record cleanup of dungeon #" + dungeonId, e);
        }
    }

    private List<Integer> queryIds(String sql, Long parameter) {
        List<Integer> ids = new ArrayList<>();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // A null parameter means the query has no placeholder to bind.
            if (parameter != null) {
                stmt.setLong(1, parameter);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            // On error the list holds only the rows read so far, possibly none, so run simply does
            // less this time.
            plugin.getLogger().log(Level.SEVERE, "Database error during dungeon cleanup", e);
        }
        return ids;
    }

    private String queryString(String sql, int dungeonId) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, dungeonId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error during dungeon cleanup", e);
            return null;
        }
    }
}
