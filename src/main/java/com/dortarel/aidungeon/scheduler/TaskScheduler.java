package com.dortarel.aidungeon.scheduler;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.tasks.DungeonCleanupTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * This owns every repeating task of the plugin and records each one in activeTasks, so
 * cancelAllTasks can stop them all. The periodic check, the pending processor and dungeon cleanup
 * run on the main thread. Daily and forced scans and database cleanup run asynchronously.
 */
public class TaskScheduler {
    private final AIDungeon plugin;
    private final List<BukkitTask> activeTasks = new ArrayList<>();
    private final Set<UUID> processedPlayers = new HashSet<>();
    /**
     * This is shared by main-thread checks and asynchronous scans. java.util.Random is thread-safe
     * for this.
     */
    private final Random random = new Random();
    
    // Next execution times
    private Date nextPeriodicCheckTime = null;
    private Date nextDailyScanTime = null;
    
    // Tasks
    private BukkitTask periodicCheckTask;
    private BukkitTask dailyScanTask;
    private BukkitTask databaseCleanupTask;
    private BukkitTask pendingProcessTask;
    private BukkitTask dungeonCleanupTask;
    
    public TaskScheduler(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Starts all scheduled tasks
     */
    public void startTasks() {
        // Start periodic check task
        startPeriodicCheckTask();
        
        // Start daily scan task
        scheduleDailyScanTask();
        
        // Start database cleanup task
        startDatabaseCleanupTask();
        
        // Start pending locations processor
        startPendingProcessTask();
        
        // Start dungeon cleanup task
	startDungeonCleanupTask();
        
        plugin.getLogger().info("Scheduled tasks started");
    }
    
    /**
     * Periodic check for chunks near players
     */
    private void startPeriodicCheckTask() {
        // Get check interval in minutes from config (default: 10 minutes)
        int checkInterval = plugin.getConfigManager().getConfig().getInt("scheduler.periodicCheckMinutes", 10) * 60 * 20; // Convert to ticks
        
        // Schedule next check time
        nextPeriodicCheckTime = new Date(System.currentTimeMillis() + (checkInterval * 50)); // 50ms per tick
        
        // Create and schedule the task
        periodicCheckTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            processPlayerLocations();
            
            // Schedule next check time
            nextPeriodicCheckTime = new Date(System.currentTimeMillis() + (checkInterval * 50));
        }, 300L, checkInterval); // 300 ticks = 15 seconds initial delay
        
        activeTasks.add(periodicCheckTask);
    }
    
    /**
     * Processes player locations to find potential dungeon spawn points
     */
    private void processPlayerLocations() {
        plugin.debug("Scheduler", "Running periodic player location check");
        
        // Clear processed players set for this cycle
        processedPlayers.clear();
        
        // Get scan radius from config (default: 3 chunks)
        int scanRadius = plugin.getConfigManager().getConfig().getInt("generation.playerScanRadius", 3);
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only check worlds that aren't dungeon worlds
            World world = player.getWorld();
            if (world.getEnvironment() != World.Environment.NORMAL || world.getName().startsWith("dungeon_")) {
                continue;
            }
            
            // Get the chunk coordinates the player is in
            int playerChunkX = player.getLocation().getBlockX() >> 4;
            int playerChunkZ = player.getLocation().getBlockZ() >> 4;
            
            plugin.debug("Scheduler", "Scanning chunks around player " + player.getName() + 
                    " at chunk (" + playerChunkX + ", " + playerChunkZ + ") with radius " + scanRadius);
            
            // Process chunks around the player
            int scannedChunks = 0;
            int newLocationsFound = 0;
            
            // A radius r covers (2r + 1)² chunks, which is 49 at the default 3. Every chunk costs
            // at least one database query on the main thread.
            for (int dx = -scanRadius; dx <= scanRadius; dx++) {
                for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                    int chunkX = playerChunkX + dx;
                    int chunkZ = playerChunkZ + dz;
                    
                    // Check if this chunk has already been processed
                    if (isChunkProcessed(world.getName(), world.getUID(), chunkX, chunkZ)) {
                        continue;
                    }
                    
                    scannedChunks++;
                    
                    // Extract chunk coordinates and convert to block coordinates
                    int blockX = chunkX << 4;
                    int blockZ = chunkZ << 4;
                    
                    // Look up the biome at the chunk center
                    String biome = world.getBiome(blockX + 8, 64, blockZ + 8).toString();
                    
                    // Check potential dungeon location
                    if (checkPotentialDungeonLocation(player, world, chunkX, chunkZ)) {
                        newLocationsFound++;
                    }
                }
            }
            
            if (scannedChunks > 0) {
                plugin.debug("Scheduler", "Scanned " + scannedChunks + " new chunks around player " + 
                        player.getName() + ", found " + newLocationsFound + " potential dungeon locations");
            }
        }
    }
    
    /**
     * Checks if a chunk has already been processed
     */
    private boolean isChunkProcessed(String worldName, UUID worldUuid, int chunkX, int chunkZ) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT id FROM processed_chunks WHERE world_uuid = ? AND chunk_x = ? AND chunk_z = ?")) {
            
            stmt.setString(1, worldUuid.toString());
            stmt.setInt(2, chunkX);
            stmt.setInt(3, chunkZ);
            
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error checking processed chunk", e);
            // On a database error the chunk counts as unprocessed, so it gets rolled and marked
            // again.
            return false;
        }
    }
    
    /**
     * Marks a chunk as processed
     */
    private void markChunkProcessed(String worldName, UUID worldUuid, int chunkX, int chunkZ) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO processed_chunks (world, world_uuid, chunk_x, chunk_z, process_time) " +
                 "VALUES (?, ?, ?, ?, ?)")) {
            
            stmt.setString(1, worldName);
            stmt.setString(2, worldUuid.toString());
            stmt.setInt(3, chunkX);
            stmt.setInt(4, chunkZ);
            stmt.setLong(5, System.currentTimeMillis());
            
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error marking chunk as processed", e);
        }
    }
    
    /**
     * Checks if a chunk is a potential dungeon location
     */
    private boolean checkPotentialDungeonLocation(Player player, World world, int chunkX, int chunkZ) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        
        // Config values
        int minDungeonRadius = config.getInt("generation.minDungeonRadius", 50);
        int maxDungeonsPerRegion = config.getInt("generation.maxDungeonsPerRegion", 3);
        double dungeonSpawnChance = config.getDouble("generation.dungeonSpawnChance", 0.2);
        boolean strictSpacing = config.getBoolean("generation.strictDungeonSpacing", true);
        
        // Block coordinates
        int x = chunkX << 4;
        int z = chunkZ << 4;
        
        // Mark this chunk as processed in the database
        markChunkProcessed(world.getName(), world.getUID(), chunkX, chunkZ);
        
        // Get the biome at the chunk center
        String biome;
        if (player != null) {
            biome = world.getBiome(x + 8, 64, z + 8).toString();
        } else {
            biome = world.getBiome(x + 8, 64, z + 8).toString();
        }
        
        // Check weighted spawn chance based on biome
        double biomeWeight = getBiomeWeight(biome);
        
        // If biome weight is 0, don't spawn here
        if (biomeWeight <= 0) {
            return false;
        }
        
        // Minimum distance requirements
        if (!checkMinimumDistance(world.getName(), x + 8, z + 8, minDungeonRadius * 16, strictSpacing)) {
            return false;
        }
        
        // Apply weighted spawn chance
        double baseChance = plugin.getConfigManager().getConfig().getDouble("generation.dungeonSpawnChance", 0.2);
        // With the defaults this is 0.2 × 1.0 = 0.2. nextDouble is in [0, 1), so any final chance
        // of 1 or more always passes.
        double finalChance = baseChance * biomeWeight;
        
        // Roll for dungeon spawn
        if (random.nextDouble() <= finalChance) {
            // We have a potential location, add it to the database for later processing
            addPendingLocation(world.getName(), world.getUID(), x + 8, z + 8, biome);
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the weight for a biome from the config
     */
    private double getBiomeWeight(String biome) {
        // Extract the relevant biome category from the full biome name
        String path = "generation.biomeWeights." + getBiomeCategory(biome);
        // A category with no key under biomeWeights gets weight 1.0. A weight of 5 or more makes
        // the roll always succeed at the default 0.2 chance.
        return plugin.getConfigManager().getConfig().getDouble(path, 1.0);
    }
    
    /**
     * Extracts the biome category from a full biome name
     */
    private String getBiomeCategory(String biome) {
        biome = biome.toUpperCase();
        
        // The first match wins, so order matters. SNOWY_TAIGA maps to TAIGA, FROZEN_RIVER to SNOWY
        // and DARK_FOREST to FOREST. Any name with no match falls back to PLAINS.
        if (biome.contains("DESERT") || biome.contains("BADLANDS")) {
            return "DESERT";
        } else if (biome.contains("FOREST") || biome.contains("WOODS")) {
            return "FOREST";
        } else if (biome.contains("TAIGA")) {
            return "TAIGA";
        } else if (biome.contains("SNOWY") || biome.contains("FROZEN")) {
            return "SNOWY"; // before PLAINS: SNOWY_PLAINS is a snowy biome
        } else if (biome.contains("PLAINS")) {
            return "PLAINS";
        } else if (biome.contains("MOUNTAIN")) {
            return "MOUNTAINS";
        } else if (biome.contains("JUNGLE")) {
            return "JUNGLE";
        } else if (biome.contains("SWAMP")) {
            return "SWAMP";
        } else if (biome.contains("MUSHROOM")) {
            return "MUSHROOM";
        } else if (biome.contains("OCEAN")) {
            return "OCEAN";
        } else if (biome.contains("RIVER")) {
            return "RIVER";
        } else if (biome.contains("BEACH")) {
            return "BEACH";
        } else if (biome.contains("NETHER")) {
            return "NETHER";
        } else if (biome.contains("END")) {
            return "END";
        } else if (biome.contains("CAVE")) {
            return "CAVE";
        } else {
            return "PLAINS"; // Default fallback
        }
    }
    
    /**
     * Checks if there are too many dungeons near this location
     */
    private boolean checkMinimumDistance(String worldName, int x, int z, int minDistanceBlocks, boolean strictSpacing) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT id, x_center, z_center FROM dungeons WHERE world = ? AND is_collapsed = 0")) {
            
            stmt.setString(1, worldName);
            
            // The product is taken in int before widening, so minDistanceBlocks must stay at or
            // below 46340 (a config radius of 2896) to stay positive. With the default 800 blocks
            // it is 640000.
            double minDistanceSquared = minDistanceBlocks * minDistanceBlocks;
            int tooCloseCount = 0;
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int dungeonX = rs.getInt("x_center");
                    int dungeonZ = rs.getInt("z_center");
                    
                    // Calculate squared distance
                    double distanceSquared = Math.pow(x - dungeonX, 2) + Math.pow(z - dungeonZ, 2);
                    
                    if (distanceSquared < minDistanceSquared) {
                        if (strictSpacing) {
                            return false; // In strict mode, reject immediately
                        } else {
                            tooCloseCount++;
                        }
                    }
                }
            }
            
            // For non-strict spacing, use a weighted chance based on number of nearby dungeons
            if (!strictSpacing && tooCloseCount > 0) {
                // The more dungeons nearby, the lower the chance to spawn another
                double reductionFactor = Math.max(0.05, 1.0 / ((tooCloseCount * 3) + 1));
                return random.nextDouble() <= reductionFactor;
            }
            
            return true; // Location is acceptable
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error checking dungeon distance", e);
            // On a database error the spacing rule is skipped, so spawns are allowed rather than
            // blocked.
            return true; // In case of error, allow spawn
        }
    }
    
    /**
     * Adds a pending dungeon location to be processed later
     */
    private void addPendingLocation(String worldName, UUID worldUuid, int x, int z, String biome) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO pending_locations (world, world_uuid, x, z, biome, scan_time) " +
                 "VALUES (?, ?, ?, ?, ?, ?)")) {
            
            stmt.setString(1, worldName);
            stmt.setString(2, worldUuid.toString());
            stmt.setInt(3, x);
            stmt.setInt(4, z);
            stmt.setString(5, biome);
            stmt.setLong(6, System.currentTimeMillis());
            
            stmt.executeUpdate();
            
            plugin.debug("Scheduler", "Added pending dungeon location at " + worldName + " (" + x + ", " + z + ")");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error adding pending location", e);
        }
    }
    
    /**
     * Schedules daily full world scan task
     */
    private void scheduleDailyScanTask() {
        // Get time for daily scan from config (default: 3:00 AM)
        String timeStr = plugin.getConfigManager().getConfig().getString("scheduler.dailyScanTime", "03:00");
        
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            // SimpleDateFormat is lenient by default, so "25:00" parses as 01:00 the next day and
            // ends up as hour 1.
            Date targetTime = format.parse(timeStr);
            Calendar targetCalendar = Calendar.getInstance();
            targetCalendar.setTime(targetTime);
            
            Calendar now = Calendar.getInstance();
            Calendar executionTime = Calendar.getInstance();
            executionTime.set(Calendar.HOUR_OF_DAY, targetCalendar.get(Calendar.HOUR_OF_DAY));
            executionTime.set(Calendar.MINUTE, targetCalendar.get(Calendar.MINUTE));
            // Milliseconds are left at the current value, so the computed delay is off by under a
            // second.
            executionTime.set(Calendar.SECOND, 0);
            
            // If the time has already passed today, schedule for tomorrow
            if (now.after(executionTime)) {
                executionTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // Calculate initial delay in ticks
            long delayTicks = (executionTime.getTimeInMillis() - now.getTimeInMillis()) / 50;
            nextDailyScanTime = executionTime.getTime();
            
            // Schedule the task to run daily
            dailyScanTask = Bukkit.getScheduler().runTaskTimer(plugin, this::performFullWorldScan, 
                    delayTicks, 24 * 60 * 60 * 20); // 24 hours in ticks
            
            activeTasks.add(dailyScanTask);
            plugin.getLogger().info("Daily scan scheduled for " + timeStr + " (in " + (delayTicks / 1200) + " minutes)");
        } catch (ParseException e) {
            plugin.getLogger().warning("Invalid daily scan time format: " + timeStr + ". Using default schedule.");
            
            // Schedule with default values (6 hours initial delay)
            nextDailyScanTime = new Date(System.currentTimeMillis() + 6 * 60 * 60 * 1000L);
            // 6 hours is 432000 ticks and 24 hours is 1728000 ticks.
            dailyScanTask = Bukkit.getScheduler().runTaskTimer(plugin, this::performFullWorldScan, 
                    6 * 60 * 60 * 20, 24 * 60 * 60 * 20);
            
            activeTasks.add(dailyScanTask);
        }
    }
    
    /**
     * Performs a full world scan for potential dungeon locations
     */
    private void performFullWorldScan() {
        plugin.getLogger().info("Starting full world scan for dungeon locations");
        // This is reset when a scan starts, so it is always 24 hours from the last start.
        nextDailyScanTime = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
        
        // For each loaded overworld world
        for (World world : Bukkit.getWorlds()) {
            // Skip non-overworld worlds and dungeon worlds
            if (world.getEnvironment() != World.Environment.NORMAL || world.getName().startsWith("dungeon_")) {
                continue;
            }
            
            // Schedule the scan for each world to run asynchronously
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                scanWorldForLocations(world);
            });
        }
    }
    
    /**
     * Scans a world for potential dungeon locations
     */
    private void scanWorldForLocations(World world) {
        plugin.getLogger().info("Scanning world " + world.getName() + " for potential dungeon locations...");
        
        // Get the config values
        FileConfiguration config = plugin.getConfigManager().getConfig();
        int minDungeonRadius = config.getInt("generation.minDungeonRadius", 50);
        int maxDungeonsPerRegion = config.getInt("generation.maxDungeonsPerRegion", 3);
        double dungeonSpawnChance = config.getDouble("generation.dungeonSpawnChance", 0.2);
        boolean strictSpacing = config.getBoolean("generation.strictDungeonSpacing", true);
        
        int minRegionChunks = Math.max(1, minDungeonRadius / 16);
        
        // Track dungeon counts by region (regions are 256 blocks wide)
        Map<String, Integer> dungeonsPerRegion = new HashMap<>();
        
        // Load existing dungeons to check distances
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT x_center, z_center FROM dungeons WHERE world = ? AND is_collapsed = 0")) {
            
            stmt.setString(1, world.getName());
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int x = rs.getInt("x_center");
                    int z = rs.getInt("z_center");
                    
                    // Calculate region coordinates
                    int regionX = Math.floorDiv(x, 256);
                    int regionZ = Math.floorDiv(z, 256);
                    
                    String regionKey = regionX + ":" + regionZ;
                    dungeonsPerRegion.put(regionKey, dungeonsPerRegion.getOrDefault(regionKey, 0) + 1);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error loading existing dungeons", e);
        }
        
        plugin.getLogger().info("Found " + dungeonsPerRegion.size() + " regions with existing dungeons");
        
        // Get online players to use as scan origins (the game state is read on the main thread)
        for (Player player : callSync(() -> new ArrayList<>(world.getPlayers()))) {
            // Get the chunk coordinates around the player
            Location playerLocation = callSync(player::getLocation);
            int playerChunkX = playerLocation.getBlockX() >> 4;
            int playerChunkZ = playerLocation.getBlockZ() >> 4;
            
            // Scan the area around the player (bigger radius than the periodic scan)
            int scanRadius = 10;
            
            int processedChunks = 0;
            int suitableLocations = 0;
            
            // Process chunks in a square around the player
            for (int dx = -scanRadius; dx <= scanRadius; dx++) {
                for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                    int chunkX = playerChunkX + dx;
                    int chunkZ = playerChunkZ + dz;
                    
                    // Block coordinates
                    int blockX = (chunkX << 4) + 8;
                    int blockZ = (chunkZ << 4) + 8;
                    
                    // Check if this chunk has already been processed
                    if (isChunkProcessed(world.getName(), world.getUID(), chunkX, chunkZ)) {
                        continue;
                    }
                    
                    // Mark as processed regardless of suitability
                    markChunkProcessed(world.getName(), world.getUID(), chunkX, chunkZ);
                    processedChunks++;
                    
                    // Calculate region coordinates
                    int regionX = Math.floorDiv(blockX, 256);
                    int regionZ = Math.floorDiv(blockZ, 256);
                    String regionKey = regionX + ":" + regionZ;
                    
                    // Check if this region has reached the maximum dungeon limit
                    int existingDungeons = dungeonsPerRegion.getOrDefault(regionKey, 0);
                    // The count covers live dungeons loaded above plus locations queued earlier in
                    // this same scan. Pending rows from other runs are not counted.
                    if (existingDungeons >= maxDungeonsPerRegion) {
                        continue;
                    }
                    
                    // Check minimum distance requirements
                    if (!checkMinimumDistance(world.getName(), blockX, blockZ, minDungeonRadius * 16, strictSpacing)) {
                        continue;
                    }
                    
                    // Get biome information
                    String biome = callSync(() -> world.getBiome(blockX, 64, blockZ).toString());
                    double biomeWeight = getBiomeWeight(biome);
                    
                    // Skip if biome weight is 0
                    if (biomeWeight <= 0) {
                        continue;
                    }
                    
                    // Apply weighted spawn chance
                    double finalChance = dungeonSpawnChance * biomeWeight;
                    
                    // Reduce chance based on existing dungeons in region
                    finalChance *= (1.0 - ((double)existingDungeons / maxDungeonsPerRegion));
                    
                    // Roll for dungeon spawn
                    if (random.nextDouble() <= finalChance) {
                        // Add to pending locations for later processing
                        addPendingLocation(world.getName(), world.getUID(), blockX, blockZ, biome);
                        
                        // Increment suitable location count
                        suitableLocations++;
                        
                        // Update region count
                        dungeonsPerRegion.put(regionKey, existingDungeons + 1);
                    }
                }
            }
            
            plugin.getLogger().info("Processed " + processedChunks + " chunks and found " + 
                                   suitableLocations + " suitable dungeon locations around player " + player.getName());
        }
        
        plugin.debug("Scheduler", "Completed world scan for " + world.getName());
    }
    
    /**
     * Reads the game state on the main thread, for a scan running asynchronously
     */
    private <T> T callSync(Callable<T> read) {
        // This blocks the scan thread for up to a tick per call. Any failure becomes an unchecked
        // exception that ends the whole world scan, including later players.
        try {
            return Bukkit.getScheduler().callSyncMethod(plugin, read).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException("Could not read the game state on the main thread", e);
        }
    }
    
    /**
     * Starts database cleanup task
     */
    private void startDatabaseCleanupTask() {
        // Schedule database cleanup to run periodically (every 6 hours)
        databaseCleanupTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, 
                () -> plugin.getDatabaseManager().performCleanup(), 
                2 * 60 * 60 * 20, // 2 hours initial delay
                6 * 60 * 60 * 20); // 6 hours in ticks
        
        activeTasks.add(databaseCleanupTask);
    }
    
    /**
     * Starts pending locations processor task
     */
    private void startPendingProcessTask() {
        // Schedule pending locations processor to run every minute
        pendingProcessTask = Bukkit.getScheduler().runTaskTimer(plugin, 
                this::processPendingLocations, 
                30 * 20, // 30 seconds initial delay
                60 * 20); // 1 minute in ticks
        
        activeTasks.add(pendingProcessTask);
    }
    
    /**
     * Processes pending dungeon locations
     */
    private void processPendingLocations() {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT * FROM pending_locations WHERE processing_attempts < 5 " +
                 "ORDER BY scan_time ASC LIMIT 1")) {
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int id = rs.getInt("id");
                    String world = rs.getString("world");
                    int x = rs.getInt("x");
                    int z = rs.getInt("z");
                    String biome = rs.getString("biome");
                    int attempts = rs.getInt("processing_attempts");
                    
                    // Increment attempt counter
                    try (PreparedStatement updateStmt = conn.prepareStatement(
                            "UPDATE pending_locations SET processing_attempts = ? WHERE id = ?")) {
                        updateStmt.setInt(1, attempts + 1);
                        updateStmt.setInt(2, id);
                        updateStmt.executeUpdate();
                    }
                    
                    // Process the pending location
                    plugin.getDungeonGenerator().generateDungeon(world, x, z, biome).thenAccept(dungeonId -> {
                        // The row is removed only on a positive id. Any other result, or a future
                        // that completes exceptionally, leaves it to be retried on a later minute.
                        if (dungeonId > 0) {
                            // Remove from pending locations
                            removePendingLocation(id);
                            plugin.getLogger().info("Generated dungeon #" + dungeonId + " at " + world + " (" + x + ", " + z + ")");
                        }
                    });
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error processing pending locations", e);
        }
    }
    
    /**
     * Removes a pending location from the database
     */
    private void removePendingLocation(int id) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "DELETE FROM pending_locations WHERE id = ?")) {
            
            stmt.setInt(1, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error removing pending location", e);
        }
    }
    
    /**
     * Forces a scan of the world for dungeon locations
     * @param worldName The name of the world to scan
     */
    public void forceScan(String worldName) {
        World world = Bukkit.getWorld(worldName);
        // An unknown world name is ignored without a message.
        if (world == null) {
            return;
        }
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            scanWorldForLocations(world);
        });
    }
    
    /**
     * Starts the automatic dungeon cleanup task
     */
    public void startDungeonCleanupTask() {
        // Get configuration values
        FileConfiguration config = plugin.getConfigManager().getConfig();
        long initialDelayMinutes = config.getLong("cleanup.initialDelayMinutes", 30L);
        long periodHours = config.getLong("cleanup.periodHours", 6L);
        
        // Convert to ticks (20 ticks per second, 60 seconds per minute, 60 minutes per hour)
        long initialDelayTicks = initialDelayMinutes * 60L * 20L;
        long periodTicks = periodHours * 60L * 60L * 20L;
        
        // Create and schedule the cleanup task
        DungeonCleanupTask cleanupTask = new DungeonCleanupTask(plugin);
        // Each call schedules a new task instance, so calling this again adds a second cleanup
        // timer rather than replacing the first.
        dungeonCleanupTask = cleanupTask.runTaskTimer(plugin, initialDelayTicks, periodTicks);
        activeTasks.add(dungeonCleanupTask);
        plugin.getLogger().info("Scheduled dungeon cleanup task (runs every " + periodHours + " hours)");
    }
    
    /**
     * Cancels all active tasks
     */
    public void cancelAllTasks() {
        for (BukkitTask task : activeTasks) {
            task.cancel();
        }
        // The task fields still point at the cancelled tasks. startTasks schedules fresh ones.
        activeTasks.clear();
        
        plugin.getLogger().info("All scheduled tasks canceled");
    }
    
    /**
     * Gets the next scheduled time for periodic checks
     * @return The next scheduled time
     */
    public Date getNextPeriodicCheckTime() {
        // This is null until startTasks has run.
        return nextPeriodicCheckTime;
    }
    
    /**
     * Gets the next scheduled time for daily scans
     * @return The next scheduled time
     */
    public Date getNextDailyScanTime() {
        return nextDailyScanTime;
    }
    
    /**
     * Returns the number of pending dungeon locations
     * @return The number of pending locations
     */
    public int getPendingLocationCount() {
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT COUNT(*) FROM pending_locations")) {
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error counting pending locations", e);
        }
        // An empty table and a database error both return 0.
        return 0;
    }
}
