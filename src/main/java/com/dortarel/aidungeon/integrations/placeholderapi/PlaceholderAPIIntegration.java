/*
 * Exposes dungeon data to PlaceholderAPI under the "aidungeon" identifier, with every request
 * answered by onRequest. That method routes by identifier. Fixed names return counts. Names
 * starting with nearest_dungeon_ need an online player and use findNearestDungeon, which merges
 * dungeons held in memory with rows from the database. Identifiers shaped like dungeon_N_property
 * or quest_N_property index into stored records. Database reads take a connection from the
 * plugin's database manager; any SQLException is logged and a default value is returned.
 * initialize registers the expansion, and isEnabled reports whether it is registered.
 */
package com.dortarel.aidungeon.integrations.placeholderapi;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.integrations.PluginIntegration;
import com.dortarel.aidungeon.models.Dungeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlaceholderAPIIntegration extends PlaceholderExpansion implements PluginIntegration {
    private final AIDungeon plugin;
    
    // Pattern for indexed placeholders
    private final Pattern indexedQuestPattern = Pattern.compile("quest_(\\d+)_(.+)");
    /**
     * Both patterns must match the whole identifier, because matches() is used. Group 1 is the
     * 1-based index and group 2 the property, so "dungeon_3_coords" gives index 3 and property
     * "coords". The property group may itself contain underscores.
     */
    private final Pattern indexedDungeonPattern = Pattern.compile("dungeon_(\\d+)_(.+)");
    
    public PlaceholderAPIIntegration(AIDungeon plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialize() {
        return register();
    }

    @Override
    public String getPluginName() {
        return "PlaceholderAPI";
    }

    @Override
    public boolean isEnabled() {
        return isRegistered();
    }
    
    @Override
    public String getIdentifier() {
        return "aidungeon";
    }
    
    @Override
    public String getAuthor() {
        return "ExampleStudio";
    }
    
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    /**
     * Check if a plugin is enabled
     */
    public static boolean isPluginEnabled(String pluginName) {
        // Asks the Bukkit plugin manager by exact plugin name. Being static, it needs no instance
        // of this class.
        return Bukkit.getPluginManager().isPluginEnabled(pluginName);
    }
    
    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }
    
    @Override
    public boolean canRegister() {
        return true;
    }
    
    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // Without a player, only the global total and indexed dungeon placeholders can be
        // answered, so every other identifier gets an empty string. This also guarantees that
        // player is non-null in the player-based branches below.
        if (player == null && !identifier.equals("total_dungeons") && !indexedDungeonPattern.matcher(identifier).matches()) {
            return "";
        }
        
        // Global placeholders
        if (identifier.equals("total_dungeons")) {
            return String.valueOf(getTotalDungeons());
        }
        
        if (identifier.equals("player_completed_dungeons")) {
            return String.valueOf(getPlayerCompletedDungeons(player.getUniqueId()));
        }
        
        // Quest placeholders
        if (identifier.equals("player_active_quests")) {
            return String.valueOf(getPlayerActiveQuests(player.getUniqueId()));
        }
        
        if (identifier.equals("player_completed_quests")) {
            return String.valueOf(getPlayerCompletedQuests(player.getUniqueId()));
        }
        
        // Get player's location if possible
        Player onlinePlayer = player != null && player.isOnline() ? player.getPlayer() : null;
        
        // Player-specific placeholders
        if (onlinePlayer != null) {
            // The nearest dungeon is looked up before the identifier is checked. Any identifier
            // that reaches here with an online player therefore triggers the in-memory scan and a
            // database query.
            Dungeon nearestDungeon = findNearestDungeon(onlinePlayer);
            
            // If no dungeon is found, or the identifier is not one of these names, control falls
            // through to the indexed checks. If those fail too, the result is null.
            if (nearestDungeon != null) {
                switch (identifier) {
                    case "nearest_dungeon_distance":
                        // The distance is rounded to the nearest whole block, so 12.6 becomes 13.
                        return String.valueOf(Math.round(getDistanceToDungeon(onlinePlayer, nearestDungeon)));
                    case "nearest_dungeon_coords":
                        return nearestDungeon.getX() + "," + 
                               nearestDungeon.getY() + "," + 
                               nearestDungeon.getZ();
                    case "nearest_dungeon_x":
                        return String.valueOf(nearestDungeon.getX());
                    case "nearest_dungeon_y":
                        return String.valueOf(nearestDungeon.getY());
                    case "nearest_dungeon_z":
                        return String.valueOf(nearestDungeon.getZ());
                    case "nearest_dungeon_world":
                        return nearestDungeon.getLocationWorld();
                    case "nearest_dungeon_biome":
                        return nearestDungeon.getBiome();
                    case "nearest_dungeon_theme":
                        return formatThemeName(nearestDungeon.getTheme());
                }
            }
        }
        
        // Check for indexed dungeon placeholders
        Matcher dungeonMatcher = indexedDungeonPattern.matcher(identifier);
        if (dungeonMatcher.matches()) {
            // Group 1 holds only digits, but a number beyond int range makes parseInt throw
            // NumberFormatException.
            int index = Integer.parseInt(dungeonMatcher.group(1));
            String property = dungeonMatcher.group(2);
            return getDungeonInfoByIndex(index, property);
        }
        
        // Check for indexed quest placeholders
        Matcher questMatcher = indexedQuestPattern.matcher(identifier);
        if (questMatcher.matches()) {
            int index = Integer.parseInt(questMatcher.group(1));
            String property = questMatcher.group(2);
            // player is non-null here because quest identifiers are not exempted by the first
            // check.
            return getQuestInfoByIndex(player.getUniqueId(), index, property);
        }
        
        // If we reach this point, the placeholder wasn't recognized
        return null;
    }
    
    /**
     * Get the total number of dungeons in the database
     */
    private int getTotalDungeons() {
        // Counts every row in dungeons, collapsed ones included, unlike the nearest-dungeon query.
        // Returns 0 if no row comes back or the query fails.
        try {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM dungeons")) {
                // The ResultSet is closed together with its statement when the try block ends.
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error counting dungeons for placeholder", e);
        }
        return 0;
    }
    
    /**
     * Get the number of dungeons a player has completed
     */
    private int getPlayerCompletedDungeons(UUID playerUuid) {
        try {
            try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                // Count dungeons where player has completed exploration
                try (PreparedStatement stmt = conn.prepareStatement(
                        "SELECT COUNT(*) FROM player_progress WHERE player_uuid = ? AND is_completed = 1")) {
                    // The UUID is matched in its canonical string form, and only progress rows
                    // flagged is_completed = 1 are counted.
                    stmt.setString(1, playerUuid.toString());
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error counting completed dungeons for placeholder", e);
        }
        return 0;
    }
    
    /**
     * Get the number of active quests a player has
     */
    private int getPlayerActiveQuests(UUID playerUuid) {
        return 0;
    }
    
    /**
     * Get the number of completed quests a player has
     */
    private int getPlayerCompletedQuests(UUID playerUuid) {
        return 0;
    }
    
    /**
     * Find the nearest dungeon to a player
     */
    private Dungeon findNearestDungeon(Player player) {
        if (player == null) return null;
        
        Location playerLoc = player.getLocation();
        Dungeon nearestDungeon = null;
        // Starting at Double.MAX_VALUE makes the first same-world dungeon always become the
        // candidate.
        double nearestDistance = Double.MAX_VALUE;
        
        // Check active dungeons in memory
        for (Dungeon dungeon : plugin.getDungeonGenerator().getAllDungeons()) {
            // Only check dungeons in the same world
            if (!dungeon.getLocationWorld().equals(playerLoc.getWorld().getName())) {
                continue;
            }
            
            // For example, a dungeon at (10, 64, 0) seen from (13, 68, 0) is sqrt(9 + 16) = 5
            // blocks away.
            double distance = Math.sqrt(
                Math.pow(dungeon.getX() - playerLoc.getX(), 2) +
                Math.pow(dungeon.getY() - playerLoc.getY(), 2) +
                Math.pow(dungeon.getZ() - playerLoc.getZ(), 2)
            );
            
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestDungeon = dungeon;
            }
        }
        
        // Check database for dungeons not in memory
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT id, world, biome, theme, x_center, y_center, z_center, creation_time, boss_uuid " +
                 "FROM dungeons WHERE world = ? AND is_collapsed = 0 AND is_collapsing = 0")) {
            stmt.setString(1, playerLoc.getWorld().getName());
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                // Skip dungeons already checked from memory
                int id = rs.getInt("id");
                // Rows whose id the generator knows were already measured in the loop above. They
                // are skipped so they are not checked twice.
                if (plugin.getDungeonGenerator().getDungeonById(id) != null) {
                    continue;
                }
                
                int x = rs.getInt("x_center");
                int y = rs.getInt("y_center");
                int z = rs.getInt("z_center");
                
                double distance = Math.sqrt(
                    Math.pow(x - playerLoc.getX(), 2) +
                    Math.pow(y - playerLoc.getY(), 2) +
                    Math.pow(z - playerLoc.getZ(), 2)
                );
                
                // A Dungeon object is built only when the row beats the current best, so farther
                // rows allocate nothing.
                if (distance < nearestDistance) {
                    // Create a dungeon object with just the necessary data
                    Dungeon dungeon = new Dungeon();
                    dungeon.setId(id);
                    dungeon.setLocationWorld(rs.getString("world"));
                    dungeon.setBiome(rs.getString("biome"));
                    dungeon.setTheme(rs.getString("theme"));
                    dungeon.setX(x);
                    dungeon.setY(y);
                    dungeon.setZ(z);
                    dungeon.setCreationTime(rs.getLong("creation_time"));
                    // A null boss_uuid column stays null. Any other value must be a valid UUID
                    // string, or UUID.fromString throws IllegalArgumentException.
                    dungeon.setBossUuid(rs.getString("boss_uuid") == null ? null : UUID.fromString(rs.getString("boss_uuid")));
                    
                    nearestDistance = distance;
                    nearestDungeon = dungeon;
                }
            }
        } catch (SQLException e) {
            // After a database error, the nearest in-memory dungeon found so far is still
            // returned.
            plugin.getLogger().log(Level.WARNING, "Error finding nearest dungeon for placeholder", e);
        }
        
        return nearestDungeon;
    }
    
    /**
     * Calculate distance from player to dungeon
     */
    private double getDistanceToDungeon(Player player, Dungeon dungeon) {
        // Returns 0 for a missing player or dungeon instead of throwing.
        if (player == null || dungeon == null) {
            return 0;
        }
        
        Location playerLoc = player.getLocation();
        return Math.sqrt(
            Math.pow(dungeon.getX() - playerLoc.getX(), 2) +
            Math.pow(dungeon.getY() - playerLoc.getY(), 2) +
            Math.pow(dungeon.getZ() - playerLoc.getZ(), 2)
        );
    }
    
    /**
     * Get information about a specific dungeon by index
     */
    private String getDungeonInfoByIndex(int index, String property) {
        // Indexes are 1-based: index 1 maps to OFFSET 0, the dungeon with the lowest id. Zero or a
        // negative index yields an empty string without running a query.
        if (index < 1) {
            return "";
        }
        
        try {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                     "SELECT * FROM dungeons ORDER BY id LIMIT 1 OFFSET ?")) {
                stmt.setInt(1, index - 1);
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    // Unrecognized properties, and indexes past the last row, fall through to the
                    // empty string at the end.
                    switch (property) {
                        case "world":
                            return rs.getString("world");
                        case "biome":
                            return rs.getString("biome");
                        case "x":
                            return String.valueOf(rs.getInt("x_center"));
                        case "y":
                            return String.valueOf(rs.getInt("y_center"));
                        case "z":
                            return String.valueOf(rs.getInt("z_center"));
                        case "coords":
                            return rs.getInt("x_center") + "," + 
                                   rs.getInt("y_center") + "," + 
                                   rs.getInt("z_center");
                        case "theme":
                            return formatThemeName(rs.getString("theme"));
                        case "age":
                            // Get days since creation
                            long createdTime = rs.getLong("creation_time");
                            long currentTime = System.currentTimeMillis();
                            // creation_time is treated as epoch milliseconds, and the age is whole
                            // days, truncated. A day is 86,400,000 ms, so 1.9 days reads as 1.
                            int days = (int) ((currentTime - createdTime) / (24 * 60 * 60 * 1000));
                            return String.valueOf(days);
                        case "discoverer":
                            return "Unknown";
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error getting dungeon info by index for placeholder", e);
        }
        
        return "";
    }
    
    /**
     * Get information about a player's quest by index
     */
    private String getQuestInfoByIndex(UUID playerUuid, int index, String property) {
        return "Coming Soon";
    }
    
    /**
     * Format theme name for display
     */
    private String formatThemeName(String theme) {
        // Splits on underscores and capitalizes the first letter of each piece, lowering the rest.
        // For example, "forgotten_laboratory" becomes "Forgotten Laboratory". Empty pieces from
        // repeated underscores are dropped, and null or empty input gives "Unknown".
        if (theme == null || theme.isEmpty()) {
            return "Unknown";
        }
        
        // Convert snake_case to Title Case
        String[] words = theme.split("_");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase())
                        .append(" ");
            }
        }
        
        // trim removes the space appended after the last word.
        return formatted.toString().trim();
    }
}
