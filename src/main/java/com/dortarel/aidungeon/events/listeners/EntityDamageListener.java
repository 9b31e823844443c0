package com.dortarel.aidungeon.events.listeners;

import com.dortarel.aidungeon.AIDungeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Listener that tracks damage dealt to bosses by players.
 */
public class EntityDamageListener implements Listener {
    private final AIDungeon plugin;
    /**
     * Maps a boss entity UUID to its dungeon id, and only positive lookups are stored. A non-boss
     * in a dungeon world therefore queries the database on every hit. Entries are removed only by
     * clearCache.
     */
    private final Map<UUID, Integer> bossToDungeonMap = new HashMap<>();
    
    public EntityDamageListener(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Check if the damaged entity is in a dungeon world
        Entity damaged = event.getEntity();
        Entity damager = event.getDamager();
        
        // Only direct player hits count. For projectiles the damager is the projectile, so ranged
        // damage is never recorded.
        if (!(damager instanceof Player player)) {
            return; // Only tracking player damage
        }
        
        String worldName = damaged.getWorld().getName();
        // Dungeon worlds are recognised purely by this name prefix, the same rule
        // EntityDeathListener uses.
        if (!worldName.startsWith("dungeon_")) {
            return; // Not in a dungeon world
        }
        
        UUID entityUuid = damaged.getUniqueId();
        
        // Use the cache to avoid database lookups on every hit
        Integer dungeonId = bossToDungeonMap.get(entityUuid);
        
        if (dungeonId == null) {
            // First time seeing this entity, check database
            dungeonId = getDungeonIdForBoss(entityUuid);
            if (dungeonId == null) {
                return; // Not a boss entity
            }
            
            // Cache this for future hits
            bossToDungeonMap.put(entityUuid, dungeonId);
        }
        
        // Calculate the damage dealt
        double damage = event.getFinalDamage();
        
        // Record the damage in the database
        recordBossDamage(player.getUniqueId(), dungeonId, (int)damage);
    }
    
    /**
     * Get the dungeon ID associated with a boss entity
     */
    private Integer getDungeonIdForBoss(UUID entityUuid) {
        // Null is returned both for a non-boss and on SQL failure. After a failure nothing is
        // cached, so the next hit tries the lookup again.
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // Check if this entity is registered as a boss
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT id FROM dungeons WHERE boss_uuid = ?")) {
                stmt.setString(1, entityUuid.toString());
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id");
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error checking boss entity", e);
        }
        
        return null; // Not a boss entity or database error
    }
    
    /**
     * Record damage dealt to a boss in the database
     */
    private void recordBossDamage(UUID playerUuid, int dungeonId, int damage) {
        // Run asynchronously to avoid lag
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs on a scheduler thread with its own connection per hit. The lambda captures only
            // UUIDs and ints.
            try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                // First check if we already have a record
                boolean exists = false;
                
                try (PreparedStatement stmt = conn.prepareStatement(
                        "SELECT boss_damage FROM player_progress WHERE player_uuid = ? AND dungeon_id = ?")) {
                    stmt.setString(1, playerUuid.toString());
                    stmt.setInt(2, dungeonId);
                    
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            exists = true;
                        }
                    }
                }
                
                if (exists) {
                    // Update existing record, adding to the total in place (other hits may be recorded meanwhile)
                    try (PreparedStatement stmt = conn.prepareStatement(
                            "UPDATE player_progress SET boss_damage = boss_damage + ?, last_visit = ? " +
                            "WHERE player_uuid = ? AND dungeon_id = ?")) {
                        // The caller truncates the damage toward zero, so 7.8 final damage adds 7
                        // and any hit below 1 adds 0.
                        stmt.setInt(1, damage);
                        // Stored as epoch milliseconds, the same unit used for completion_time in
                        // EntityDeathListener.
                        stmt.setLong(2, System.currentTimeMillis());
                        stmt.setString(3, playerUuid.toString());
                        stmt.setInt(4, dungeonId);
                        
                        stmt.executeUpdate();
                    }
                } else {
                    // Create new record
                    try (PreparedStatement stmt = conn.prepareStatement(
                            "INSERT INTO player_progress (player_uuid, dungeon_id, boss_damage, last_visit) " +
                            "VALUES (?, ?, ?, ?)")) {
                        stmt.setString(1, playerUuid.toString());
                        stmt.setInt(2, dungeonId);
                        stmt.setInt(3, damage);
                        stmt.setLong(4, System.currentTimeMillis());
                        
                        stmt.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Database error recording boss damage", e);
            }
        });
    }
    
    /**
     * Clear the boss-to-dungeon cache
     */
    public void clearCache() {
        // Clearing only forces fresh database lookups. Without it, the map keeps every boss UUID
        // hit since the last clear.
        bossToDungeonMap.clear();
    }
}
