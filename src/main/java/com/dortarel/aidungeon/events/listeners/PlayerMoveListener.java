/*
 * Detects when a player walks into an undiscovered room of a dungeon world and records the
 * discovery. The move handler drops moves that stay in the same block, applies a two-second
 * per-player cooldown and ignores worlds whose names lack the "dungeon_" prefix, then passes the
 * destination to an asynchronous task. On one database connection, that task resolves the dungeon
 * id, finds the room containing the block and sets its discovered flag. It then updates the cached
 * Dungeon, rewrites the player's progress row and checks whether every room is now discovered.
 * Chat notifications are scheduled back onto the main server thread.
 */
package com.dortarel.aidungeon.events.listeners;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.models.Dungeon;
import com.dortarel.aidungeon.models.Room;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class PlayerMoveListener implements Listener {
    
    private final AIDungeon plugin;
    /**
     * Last time, in epoch milliseconds, that each player's move passed the same-block filter; read
     * and written only in onPlayerMove.
     */
    private final Map<UUID, Long> lastUpdateTimes = new HashMap<>();
    private static final long UPDATE_DELAY = 2000; // 2 seconds between checks
    
    public PlayerMoveListener(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Runs on the server thread for each movement event, so the cheap checks come before any
     * database work is scheduled.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        
        // Don't process if player just looked around without moving blocks
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
            event.getFrom().getBlockY() == event.getTo().getBlockY() &&
            event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }
        
        // Check cooldown to prevent spam
        long now = System.currentTimeMillis();
        Long lastUpdate = lastUpdateTimes.get(player.getUniqueId());
        // The cooldown uses strict less-than: with a last check at 10000 ms, a move at 11500 ms
        // (gap 1500) is dropped and one at 12000 ms (gap 2000) goes through.
        if (lastUpdate != null && now - lastUpdate < UPDATE_DELAY) {
            return;
        }
        
        // The timestamp is stored before the world-name check, so moves in non-dungeon worlds also
        // start the cooldown.
        lastUpdateTimes.put(player.getUniqueId(), now);
        
        // Check if player is in a dungeon world
        String worldName = player.getWorld().getName();
        if (!worldName.startsWith("dungeon_")) {
            return;
        }
        
        // Get current location (where the move leads)
        Location playerLoc = event.getTo();
        
        // Check if player entered a new room
        checkRoomDiscovery(player, playerLoc, worldName);
    }
    
    /**
     * Runs its steps in a fixed order on one connection: dungeon id, room at the block,
     * conditional discovery update, cache update, progress row, then completion check. Any
     * SQLException skips the remaining steps. The location passed in is the event's destination,
     * so the room test uses where the player is moving to.
     */
    private void checkRoomDiscovery(Player player, Location location, String worldName) {
        // Database calls run off the main thread so the move event is not held up by query
        // latency.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Try-with-resources closes the connection when the task ends, including on each early
            // return.
            try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                // Find dungeon ID from world name
                int dungeonId = getDungeonIdFromWorld(conn, worldName);
                // -1 is the value returned when no dungeons row matches this world.
                if (dungeonId == -1) {
                    return;
                }
                
                // Find the room at the player's location
                Room room = getRoomAtLocation(conn, dungeonId, location);
                
                if (room == null) {
                    return; // Not in any defined room
                }
                
                // Reads the flag as loaded by the room query; the conditional update below still
                // stops a second discovery that happens between this read and the write.
                if (room.isDiscovered()) {
                    return; // Room already discovered
                }
                
                // Mark room as discovered, unless another player's check marked it meanwhile
                if (!markRoomDiscovered(conn, room.getId(), player.getUniqueId(), dungeonId)) {
                    // Zero updated rows means the flag was already set, so progress, messages and
                    // the completion check are not repeated for that room.
                    return;
                }
                // When no cached Dungeon is found, only the database reflects the discovery.
                Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
                if (dungeon != null) {
                    dungeon.getRooms().stream().filter(r -> r.getId() == room.getId()).forEach(r -> r.setDiscovered(true));
                    // Recomputed from the cached room flags after the one just set: 5 of 5
                    // discovered gives true, 4 of 5 gives false.
                    dungeon.setFullyExplored(dungeon.getDiscoveredRoomCount() == dungeon.getRoomCount());
                    dungeon.setLastAccessed(System.currentTimeMillis());
                }
                
                // Update player progress
                updatePlayerProgress(conn, player.getUniqueId(), dungeonId);
                
                // Notify player
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Runs on the main thread through runTask; the room fields read here were
                    // loaded before the task was scheduled.
                    player.sendMessage("§6[AIDungeon] §eYou have discovered a " + room.getFormattedRoomType() + "!");
                    
                    // Special messages based on room content
                    if (room.isContainsBoss()) {
                        player.sendMessage("§c[AIDungeon] §4A powerful presence lurks in this room...");
                    }
                    
                    if (room.isContainsLoot()) {
                        player.sendMessage("§6[AIDungeon] §eThere might be valuable loot in this room!");
                    }
                });
                
                // Check if dungeon is fully explored
                checkDungeonCompletion(conn, dungeonId);
                
            } catch (SQLException e) {
                // Failures are only logged; the player gets no message and the cooldown entry
                // already recorded stays in place.
                plugin.getLogger().log(Level.WARNING, "Database error checking room discovery", e);
            }
        });
    }
    
    /**
     * Returns the id of the first dungeons row whose world_uuid column equals the given world
     * name, or -1 when no row matches.
     */
    private int getDungeonIdFromWorld(Connection conn, String worldName) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT id FROM dungeons WHERE world_uuid = ?")) {
            stmt.setString(1, worldName);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id");
                }
            }
        }
        return -1;
    }
    
    /**
     * Bounds are inclusive at both ends, so a block at x = 10 lies in a room with x_min 4 and
     * x_max 10. When several rooms contain the block, only the first row after sorting is mapped
     * into a Room; null means no room contains it.
     */
    private Room getRoomAtLocation(Connection conn, int dungeonId, Location location) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT * FROM rooms WHERE dungeon_id = ? AND " +
                "? BETWEEN x_min AND x_max AND " +
                "? BETWEEN y_min AND y_max AND " +
                "? BETWEEN z_min AND z_max ORDER BY is_discovered, id")) { // rooms overlap: undiscovered first
            
            stmt.setInt(1, dungeonId);
            // Block coordinates floor the exact position, so x = -0.5 becomes block -1, matching
            // the integer bounds stored per room.
            stmt.setInt(2, location.getBlockX());
            stmt.setInt(3, location.getBlockY());
            stmt.setInt(4, location.getBlockZ());
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Room room = new Room();
                    room.setId(rs.getInt("id"));
                    room.setDungeonId(rs.getInt("dungeon_id"));
                    room.setRoomType(rs.getString("room_type"));
                    room.setXMin(rs.getInt("x_min"));
                    room.setYMin(rs.getInt("y_min"));
                    room.setZMin(rs.getInt("z_min"));
                    room.setXMax(rs.getInt("x_max"));
                    room.setYMax(rs.getInt("y_max"));
                    room.setZMax(rs.getInt("z_max"));
                    room.setDiscovered(rs.getBoolean("is_discovered"));
                    room.setContainsBoss(rs.getBoolean("contains_boss"));
                    room.setContainsLoot(rs.getBoolean("contains_loot"));
                    return room;
                }
            }
        }
        
        return null;
    }
    
    /**
     * The is_discovered = 0 condition makes the update a compare-and-set: of two checks racing on
     * one room, only the one that changes a row returns true. The last_accessed timestamp is
     * written only after that succeeds. It also returns false when no room has the given id.
     */
    private boolean markRoomDiscovered(Connection conn, int roomId, UUID playerUuid, int dungeonId) throws SQLException {
        // Mark room as discovered
        try (PreparedStatement stmt = conn.prepareStatement(
                "UPDATE rooms SET is_discovered = 1 WHERE id = ? AND is_discovered = 0")) {
            stmt.setInt(1, roomId);
            if (stmt.executeUpdate() == 0) {
                return false;
            }
        }
        
        // Update dungeon's last accessed time
        try (PreparedStatement stmt = conn.prepareStatement(
                "UPDATE dungeons SET last_accessed = ? WHERE id = ?")) {
            stmt.setLong(1, System.currentTimeMillis());
            stmt.setInt(2, dungeonId);
            stmt.executeUpdate();
        }
        return true;
    }
    
    /**
     * Writes the dungeon-wide count of discovered rooms, not a count of rooms this player found,
     * into the player's progress row, creating the row the first time.
     */
    private void updatePlayerProgress(Connection conn, UUID playerUuid, int dungeonId) throws SQLException {
        // Count discovered rooms in this dungeon
        int discoveredRooms = 0;
        
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT COUNT(*) FROM rooms WHERE dungeon_id = ? AND is_discovered = 1")) {
            stmt.setInt(1, dungeonId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    discoveredRooms = rs.getInt(1);
                }
            }
        }
        
        // Update or insert player progress
        boolean exists = false;
        
        // The query only needs to know whether any row exists for this player and dungeon pair,
        // which decides between UPDATE and INSERT.
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT id FROM player_progress WHERE player_uuid = ? AND dungeon_id = ?")) {
            stmt.setString(1, playerUuid.toString());
            stmt.setInt(2, dungeonId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                exists = rs.next();
            }
        }
        
        if (exists) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "UPDATE player_progress SET discovered_rooms = ?, last_visit = ? WHERE player_uuid = ? AND dungeon_id = ?")) {
                stmt.setInt(1, discoveredRooms);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, playerUuid.toString());
                stmt.setInt(4, dungeonId);
                stmt.executeUpdate();
            }
        } else {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO player_progress (player_uuid, dungeon_id, discovered_rooms, last_visit) VALUES (?, ?, ?, ?)")) {
                stmt.setString(1, playerUuid.toString());
                stmt.setInt(2, dungeonId);
                stmt.setInt(3, discoveredRooms);
                stmt.setLong(4, System.currentTimeMillis());
                stmt.executeUpdate();
            }
        }
    }
    
    /**
     * Counts total and discovered rooms in one query and sets is_fully_explored once the two
     * counts match.
     */
    private void checkDungeonCompletion(Connection conn, int dungeonId) throws SQLException {
        // Check if all rooms are discovered
        int totalRooms = 0;
        int discoveredRooms = 0;
        
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT COUNT(*) as total, SUM(CASE WHEN is_discovered = 1 THEN 1 ELSE 0 END) as discovered " +
                "FROM rooms WHERE dungeon_id = ?")) {
            stmt.setInt(1, dungeonId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    totalRooms = rs.getInt("total");
                    // SUM over no rows yields SQL NULL, which getInt reads as 0.
                    discoveredRooms = rs.getInt("discovered");
                }
            }
        }
        
        // If all rooms discovered, mark dungeon as fully explored
        if (totalRooms > 0 && discoveredRooms == totalRooms) {
            // The totalRooms > 0 guard keeps a dungeon with no rooms from counting as explored,
            // since 0 == 0 would otherwise pass.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "UPDATE dungeons SET is_fully_explored = 1 WHERE id = ?")) {
                stmt.setInt(1, dungeonId);
                stmt.executeUpdate();
            }
            
            plugin.getLogger().info("Dungeon #" + dungeonId + " has been fully explored!");
            
            // Log the collapse delay if collapsing is configured
            if (plugin.getConfigManager().getConfig().getBoolean("exploration.collapseAfterExploration", true)) {
                // With the default of 24 hours, this gives 86,400,000 ms, which the log line
                // divides back and prints as 24 hours.
                long collapseDelay = plugin.getConfigManager().getConfig().getLong("exploration.collapseDelay", 24) * 3600000; // Convert hours to ms
                
                plugin.getLogger().info("Dungeon #" + dungeonId + " will collapse in " + (collapseDelay / 3600000) + " hours");
            }
        }
    }
}
