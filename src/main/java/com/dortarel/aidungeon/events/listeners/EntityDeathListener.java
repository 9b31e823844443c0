package com.dortarel.aidungeon.events.listeners;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.models.Dungeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Listener that handles boss deaths and updates dungeon status.
 */
public class EntityDeathListener implements Listener {
    private final AIDungeon plugin;
    
    public EntityDeathListener(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        
        // Check if this is a boss entity in a dungeon
        String worldName = entity.getWorld().getName();
        if (!worldName.startsWith("dungeon_")) {
            return; // Not in a dungeon world
        }
        
        // Check if this is a boss
        if (isBossEntity(entity)) {
            // A custom name containing "Boss" (case-sensitive) is enough to count as a boss, even
            // without a dungeon record. Otherwise every dungeon is scanned on each death.
            handleBossDeath(entity, event);
        }
    }
    
    /**
     * Check if an entity is a boss
     */
    private boolean isBossEntity(LivingEntity entity) {
        // A boss is recognized by "Boss" in its custom name, or as the boss recorded for a dungeon
        return entity.getCustomName() != null && entity.getCustomName().contains("Boss")
                || plugin.getDungeonGenerator().getAllDungeons().stream().anyMatch(d -> entity.getUniqueId().equals(d.getBossUuid()));
    }
    
    /**
     * Handle boss death events
     */
    private void handleBossDeath(LivingEntity entity, EntityDeathEvent event) {
        // Add the configured boss bonus to the dropped experience
        int baseXp = event.getDroppedExp();
        // The bonus is added on top of the normal drop, for example 5 base plus the default 500
        // gives 505.
        int bossXp = plugin.getConfigManager().getConfig().getInt("bosses.experienceDropped", 500);
        // This must happen here, before the async task, because dropped XP is read once the event
        // finishes.
        event.setDroppedExp(baseXp + bossXp);
        
        // Get the player who killed the boss
        Player killer = entity.getKiller();
        // The XP bonus is already applied at this point, so bosses with no player killer still
        // drop it. Only the broadcast and the database updates need a killer.
        if (killer == null) {
            return; // No player killed it
        }
        
        // Broadcast a message that the boss has been defeated
        String bossName = entity.getCustomName() != null ? entity.getCustomName() : "Boss";
        plugin.getServer().broadcastMessage("\u00a76[AIDungeon] \u00a7e" + killer.getName() + 
                " \u00a76has defeated \u00a7c" + bossName + "\u00a76!");
        
        // Run asynchronously to avoid lag
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                // Get the dungeon ID from the world name
                int dungeonId = getDungeonIdFromWorld(conn, entity.getWorld().getName());
                // -1 means no dungeons row has world_uuid equal to this world name, in which case
                // nothing is recorded.
                if (dungeonId == -1) {
                    return;
                }
                
                // Clear the boss from the dungeon
                updateDungeonBossDefeated(conn, dungeonId, entity.getUniqueId());
                
                // Update player statistics
                updatePlayerProgressForBossDeath(conn, killer.getUniqueId(), dungeonId);
                
                addBossDefeatToPlayerStats(killer);
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Database error handling boss death", e);
            }
        });
    }
    
    /**
     * Get dungeon ID from world name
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
        // -1 is the not-found value checked by handleBossDeath.
        return -1;
    }
    
    /**
     * Clear the dungeon's boss when the boss is defeated
     */
    private void updateDungeonBossDefeated(Connection conn, int dungeonId, UUID bossUuid) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "UPDATE dungeons SET boss_uuid = NULL WHERE id = ?")) {
            stmt.setInt(1, dungeonId);
            stmt.executeUpdate();
        }
        // The boss is cleared in memory as well as in the database, so isBossEntity stops matching
        // its UUID without a reload.
        Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
        if (dungeon != null) {
            dungeon.setBossUuid(null);
        }
    }
    
    /**
     * Update player progress for boss death
     */
    private void updatePlayerProgressForBossDeath(Connection conn, UUID playerUuid, int dungeonId) throws SQLException {
        long currentTime = System.currentTimeMillis();
        
        // This only updates an existing row. A killer with no player_progress row for this dungeon
        // (for example, one who never landed a direct hit) gets no completion recorded.
        try (PreparedStatement stmt = conn.prepareStatement(
                "UPDATE player_progress SET is_completed = 1, completion_time = ? " +
                "WHERE player_uuid = ? AND dungeon_id = ?")) {
            stmt.setLong(1, currentTime);
            stmt.setString(2, playerUuid.toString());
            stmt.setInt(3, dungeonId);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Add boss defeat to player stats (currently does nothing)
     */
    private void addBossDefeatToPlayerStats(Player player) {
    }
}
