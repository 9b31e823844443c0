package com.dortarel.aidungeon.dungeon;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.api.LightweightGeminiClient;
import com.dortarel.aidungeon.config.ConfigManager;
import com.dortarel.aidungeon.database.DatabaseManager;
import com.dortarel.aidungeon.integration.CustomMobResolver;
import com.dortarel.aidungeon.model.Dungeon;
import com.dortarel.aidungeon.model.Room;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;

/**
 * Manages the lifecycle of dungeons, including detection, generation, and collapse.
 */
public class DungeonManager {
    private final AIDungeon plugin;
    private final DatabaseManager databaseManager;
    private final ConfigManager configManager;
    private final LightweightGeminiClient geminiApiClient;
    /**
     * Holds every dungeon the manager treats as live, keyed by database id. It is a concurrent map
     * because async database tasks and main-thread lookups both read and write it. Entries enter
     * from the initial load and from finished generation, and leave only in
     * markDungeonAsCollapsed.
     */
    private final Map<Integer, Dungeon> activeDungeons = new ConcurrentHashMap<>();
    private final DungeonGenerator dungeonGenerator;
    private final CustomMobResolver customMobResolver;
    /**
     * Set once a load attempt has either queried the dungeons table or failed with an SQL error;
     * until then scanAroundPlayer does nothing.
     */
    private boolean initialLoadComplete = false;
    
    /**
     * Needs the plugin's database and config managers to exist already, since they are fetched
     * here and the config is used right away for the Gemini settings.
     */
    public DungeonManager(AIDungeon plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
        this.configManager = plugin.getConfigManager();

        String apiKey = configManager.getGeminiApiKey();
        String model = configManager.getGeminiModel();
        int timeout = configManager.getGeminiTimeout();

        this.geminiApiClient = new LightweightGeminiClient(plugin, apiKey, model, timeout);

        this.customMobResolver = new CustomMobResolver(plugin);
        // The generator is handed this manager, so generator and manager hold references to each
        // other and share the one Gemini client and mob resolver.
        this.dungeonGenerator = new DungeonGenerator(plugin, this, geminiApiClient, customMobResolver);

        // Delay the initial load of dungeons from the database
        Bukkit.getScheduler().runTaskLater(plugin, this::loadActiveDungeons, 100L);
    }
    
    /**
     * Loads all active dungeons from the database with lazy loading strategy.
     */
    private void loadActiveDungeons() {
        // Logs on the calling thread, then does all database work on an async worker; the health
        // check, the retry and the room load all chain from that worker.
        plugin.getLogger().info("Loading active dungeons from database...");
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // When the connection is not healthy the method re-schedules itself 200 ticks
                // later and returns without setting initialLoadComplete, so scanning stays
                // disabled until a later attempt gets past this check.
                if (!databaseManager.isConnectionHealthy()) {
                    plugin.getLogger().warning("Database not ready for loading dungeons. Will retry in 10 seconds.");
                    // Retry later if database isn't ready
                    Bukkit.getScheduler().runTaskLater(plugin, this::loadActiveDungeons, 200L);
                    return;
                }
                
                // First load basic dungeon info without rooms
                List<Dungeon> dungeonBasicInfo = new ArrayList<>();
                
                // Only ACTIVE, GENERATING and EXPLORED rows are read, so COLLAPSING and COLLAPSED
                // dungeons stay out of memory. Room lists are left unset here and filled later by
                // loadDungeonRoomsAsync or by getDungeon.
                try (Connection conn = databaseManager.getConnection();
                     PreparedStatement stmt = conn.prepareStatement(
                         "SELECT id, world_name, biome_type, theme, x_coord, y_coord, z_coord, created_at, status, boss_defeated FROM dungeons WHERE status = 'ACTIVE' OR status = 'GENERATING' OR status = 'EXPLORED'")) {
                    
                    ResultSet rs = stmt.executeQuery();
                    
                    while (rs.next()) {
                        Dungeon dungeon = new Dungeon();
                        dungeon.setId(rs.getInt("id"));
                        dungeon.setWorldName(rs.getString("world_name"));
                        dungeon.setBiomeType(rs.getString("biome_type"));
                        dungeon.setTheme(rs.getString("theme"));
                        dungeon.setXCoord(rs.getInt("x_coord"));
                        dungeon.setYCoord(rs.getInt("y_coord"));
                        dungeon.setZCoord(rs.getInt("z_coord"));
                        dungeon.setCreatedAt(rs.getTimestamp("created_at").toLocalDateTime());
                        // valueOf needs the stored status text to match a Dungeon.Status constant
                        // name exactly.
                        dungeon.setStatus(Dungeon.Status.valueOf(rs.getString("status")));
                        dungeon.setBossDefeated(rs.getBoolean("boss_defeated"));
                        
                        dungeonBasicInfo.add(dungeon);
                    }
                }
                
                plugin.getLogger().info("Found " + dungeonBasicInfo.size() + " active dungeons in database. Starting lazy loading...");
                
                // Add to activeDungeons map
                for (Dungeon dungeon : dungeonBasicInfo) {
                    // put replaces any entry with the same id, so a repeated load swaps in fresh
                    // objects rather than adding duplicates.
                    activeDungeons.put(dungeon.getId(), dungeon);
                    
                    // An explored dungeon's collapse was scheduled in memory only: schedule it again
                    if (dungeon.getStatus() == Dungeon.Status.EXPLORED &&
                        configManager.getConfig().getBoolean("exploration.collapseAfterExploration", true)) {
                        int collapseDelay = configManager.getConfig().getInt("exploration.collapseDelay", 24); // hours
                        // The delay in ticks is hours × 60 × 60 × 20; the default 24 gives 24 ×
                        // 72,000 = 1,728,000 ticks. The timer starts from this load, so after a
                        // restart an explored dungeon waits the full delay again.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> collapseDungeon(dungeon.getId()), collapseDelay * 60 * 60 * 20L);
                    }
                }
                
                // Mark initial load as complete
                initialLoadComplete = true;
                
                // Now load rooms for each dungeon asynchronously
                loadDungeonRoomsAsync(dungeonBasicInfo);
                
            } catch (SQLException e) {
                // The flag is set even on failure so that scanning can begin, and a new attempt is
                // queued 200 ticks later; attempts keep repeating until one query succeeds.
                plugin.getLogger().log(Level.SEVERE, "Failed to load active dungeons: ", e);
                initialLoadComplete = true; // Mark as complete anyway
                // Retry loading after 10 seconds
                Bukkit.getScheduler().runTaskLater(plugin, this::loadActiveDungeons, 200L);
            }
        });
    }
    
    /**
     * Loads rooms for dungeons asynchronously with controlled load distribution.
     */
    private void loadDungeonRoomsAsync(List<Dungeon> dungeons) {
        // Runs as one async task that loads one dungeon's rooms at a time, sleeping 200 ms after
        // each load. For example, 20 dungeons spend at least 4 seconds sleeping and log progress
        // after the 5th, 10th, 15th and 20th.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int loadedCount = 0;
            for (Dungeon dungeon : dungeons) {
                try {
                    // Check if rooms are already loaded
                    if (dungeon.getRooms() != null && !dungeon.getRooms().isEmpty()) {
                        // A dungeon whose rooms were already filled, for example by getDungeon, is
                        // skipped without a sleep and is not counted in loadedCount.
                        continue;
                    }
                    
                    // Load rooms for this dungeon
                    loadRoomsForDungeon(dungeon);
                    loadedCount++;
                    
                    // Log progress
                    if (loadedCount % 5 == 0) {
                        plugin.getLogger().info("Loaded rooms for " + loadedCount + 
                                                " of " + dungeons.size() + " dungeons.");
                    }
                    
                    // Brief pause between dungeons
                    try {
                        Thread.sleep(200); 
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the loop keeps going, and each later sleep
                        // throws at once, so the remaining dungeons load without pauses.
                        Thread.currentThread().interrupt();
                    }
                } catch (SQLException e) {
                    // One dungeon's failure is logged and the loop moves on to the next.
                    plugin.getLogger().log(Level.WARNING, 
                        "Error loading rooms for dungeon #" + dungeon.getId(), e);
                }
            }
            
            plugin.getLogger().info("Completed loading rooms for " + loadedCount + " dungeons.");
        });
    }
    
    /**
     * Gets a dungeon by ID with lazy loading of rooms if needed.
     */
    public Dungeon getDungeon(int dungeonId) {
        // Only in-memory dungeons are returned; an id absent from activeDungeons gives null with
        // no database lookup.
        Dungeon dungeon = activeDungeons.get(dungeonId);
        
        // Lazy-load rooms if needed
        if (dungeon != null && (dungeon.getRooms() == null || dungeon.getRooms().isEmpty())) {
            try {
                // Runs the rooms query on the caller's thread, so a main-thread call waits on the
                // database. A dungeon with zero stored rooms is queried again on every call, since
                // its list stays empty.
                loadRoomsForDungeon(dungeon);
            } catch (SQLException e) {
                // On failure the dungeon is still returned, with whatever room list it had before.
                plugin.getLogger().log(Level.WARNING, 
                    "Error lazy-loading rooms for dungeon #" + dungeonId, e);
            }
        }
        
        return dungeon;
    }
    
    /**
     * Loads rooms for a specific dungeon from the database.
     * 
     * @param dungeon The dungeon to load rooms for
     * @throws SQLException if there's a database error
     */
    private void loadRoomsForDungeon(Dungeon dungeon) throws SQLException {
        // Each call opens its own connection from databaseManager and closes it, with the
        // statement and its result set, when the block ends.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement("SELECT * FROM rooms WHERE dungeon_id = ?")) {
            
            stmt.setInt(1, dungeon.getId());
            ResultSet rs = stmt.executeQuery();
            
            List<Room> rooms = new ArrayList<>();
            
            while (rs.next()) {
                Room room = new Room();
                room.setId(rs.getInt("id"));
                room.setDungeonId(rs.getInt("dungeon_id"));
                room.setRoomType(rs.getString("room_type"));
                room.setXCoord(rs.getInt("x_coord"));
                room.setYCoord(rs.getInt("y_coord"));
                room.setZCoord(rs.getInt("z_coord"));
                room.setWidth(rs.getInt("width"));
                room.setHeight(rs.getInt("height"));
                room.setLength(rs.getInt("length"));
                room.setExplorationStatus(Room.ExplorationStatus.valueOf(rs.getString("exploration_status")));
                
                rooms.add(room);
            }
            
            // Rooms are handed to the dungeon only after every row is read, so an error mid-read
            // leaves the previous list in place.
            dungeon.setRooms(rooms);
        }
    }
    
    /**
     * Checks if initial loading of dungeons is complete.
     */
    public boolean isInitialLoadComplete() {
        return initialLoadComplete;
    }
    
    /**
     * Scans around a player for potential dungeon locations.
     */
    public void scanAroundPlayer(Player player) {
        // Skip scanning if initial load isn't complete yet
        if (!initialLoadComplete) {
            return;
        }
        
        if (player == null || !player.isOnline()) {
            return;
        }
        
        // Location and world are captured before the async task, so the task never reads the
        // player from another thread.
        Location playerLoc = player.getLocation();
        World world = player.getWorld();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Skip if we're not in the overworld unless specifically allowed
            if (world.getEnvironment() != World.Environment.NORMAL && 
                !configManager.getConfig().getBoolean("generation.allowInOtherDimensions", false)) {
                return;
            }
            
            // The radius is in blocks, 100 by default.
            int scanRadius = configManager.getConfig().getInt("generation.scanRadius", 100);
            
            // Scan in rings outward
            for (int r = 0; r <= scanRadius; r += 16) { // Step by 16 blocks (1 chunk)
                for (int x = -r; x <= r; x += 16) {
                    for (int z = -r; z <= r; z += 16) {
                        // The r > 0 test lets the first ring keep its single centre point at 0, 0.
                        if (r > 0 && Math.abs(x) < r && Math.abs(z) < r) {
                            continue; // Skip inner area (already scanned in previous iterations)
                        }
                        
                        int blockX = (playerLoc.getBlockX() + x);
                        int blockZ = (playerLoc.getBlockZ() + z);
                        
                        // Get the chunk synchronously but process its data asynchronously
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // blockX >> 4 is the chunk index rounded toward negative infinity:
                            // block 100 gives chunk 6, block −1 gives chunk −1.
                            if (!world.isChunkLoaded(blockX >> 4, blockZ >> 4)) {
                                // Load the chunk before processing it
                                world.getChunkAt(blockX >> 4, blockZ >> 4);
                                processChunk(world, blockX, blockZ);
                            } else {
                                // Process the chunk if it's already loaded
                                processChunk(world, blockX, blockZ);
                            }
                        });
                    }
                }
            }
        });
    }
    
    /**
     * Processes a chunk for potential dungeon generation.
     */
    public void processChunk(World world, int blockX, int blockZ) {
        // Read the world here on the main thread; only the database work runs asynchronously
        boolean suitable = isSuitableLocation(world, blockX, blockZ);
        // Nearby players are counted by the horizontal sight-range test in arePlayersNearby, the
        // same test processPendingLocations uses to release pending spots.
        boolean playersNearby = arePlayersNearby(world, blockX, blockZ);
        // The biome is read at the surface height and kept as text for a possible pending row.
        String biomeType = world.getBiome(blockX, world.getHighestBlockYAt(blockX, blockZ), blockZ).toString();
        // The async part touches only the database, config values and activeDungeons; generation
        // is handed back to the main thread by scheduleDungeonGeneration.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Check if we've already processed this chunk
            if (isChunkProcessed(world.getName(), blockX, blockZ)) {
                // A chunk already recorded in processed_chunks is never evaluated again, and every
                // chunk that reaches the end of this task is recorded whether or not it qualified.
                // Because isSuitableLocation includes a random roll, each chunk gets a single
                // attempt.
                return;
            }
            
            // Calculate potential spawn probability
            if (suitable && 
                !isDungeonNearby(world.getName(), blockX, blockZ)) {
                
                // Check if we should generate immediately or defer
                boolean immediateGeneration = !playersNearby;
                
                // With no player in sight range, generation is queued now; otherwise the spot goes
                // to pending_locations for processPendingLocations to pick up.
                if (immediateGeneration) {
                    // Schedule dungeon generation on the main thread
                    scheduleDungeonGeneration(world, blockX, blockZ);
                } else {
                    // Store for later generation
                    markForLaterGeneration(world, blockX, blockZ, biomeType);
                }
            }
            
            // Mark this chunk as processed
            markChunkAsProcessed(world.getName(), blockX, blockZ);
        });
    }
    
    /**
     * Checks if a chunk has already been processed for dungeon generation.
     */
    private boolean isChunkProcessed(String worldName, int blockX, int blockZ) {
        // Rows are keyed by world name plus chunk coordinates, so every block inside one chunk
        // maps to the same row; blocks 96 and 111 both give chunk 6.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT 1 FROM processed_chunks WHERE world_name = ? AND chunk_x = ? AND chunk_z = ?")) {
            
            stmt.setString(1, worldName);
            stmt.setInt(2, blockX >> 4);
            stmt.setInt(3, blockZ >> 4);
            
            ResultSet rs = stmt.executeQuery();
            return rs.next();
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error checking if chunk is processed: ", e);
            // An SQL error counts as not processed, so the chunk is evaluated again on a later
            // scan.
            return false;
        }
    }
    
    /**
     * Marks a chunk as processed for dungeon generation.
     */
    private void markChunkAsProcessed(String worldName, int blockX, int blockZ) {
        // MySQL gets INSERT IGNORE and any other configured type gets the SQLite form INSERT OR
        // IGNORE. Either way, a row that would break a uniqueness constraint is skipped instead of
        // raising an error.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT " + (configManager.getDbType().equalsIgnoreCase("mysql") ? "IGNORE" : "OR IGNORE") +
                 " INTO processed_chunks (world_name, chunk_x, chunk_z) VALUES (?, ?, ?)")) {
            
            stmt.setString(1, worldName);
            stmt.setInt(2, blockX >> 4);
            stmt.setInt(3, blockZ >> 4);
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error marking chunk as processed: ", e);
        }
    }
    
    /**
     * Determines if a location is suitable for dungeon generation.
     */
    private boolean isSuitableLocation(World world, int x, int z) {
        // Check Y-level (avoid generating too low)
        int y = world.getHighestBlockYAt(x, z);
        if (y < 40) {
            return false; // Too close to sea level or underwater
        }
        
        // Additional suitability checks
        Material surfaceMaterial = world.getBlockAt(x, y, z).getType();
        // Tests the block at the highest Y itself; any of these three materials rejects the spot.
        if (surfaceMaterial == Material.WATER || surfaceMaterial == Material.ICE || 
            surfaceMaterial == Material.SEAGRASS) {
            return false; // Avoid generating in water
        }
        
        // Check for solid terrain to build on
        boolean hasSolidTerrain = false;
        // The grid below steps 5 blocks over −20..20 on X and Z, giving 9 × 9 columns. It tests
        // four heights, y−10, y−5, y and y+5, for 324 samples, and at least 100 must be solid.
        // Sampling stops as soon as the 100th solid block is found.
        int checkRadius = 20;
        int minSolidBlocks = 100;
        int solidBlockCount = 0;
        
        // Sample a grid of points to check for solid blocks
        for (int dx = -checkRadius; dx <= checkRadius; dx += 5) {
            for (int dz = -checkRadius; dz <= checkRadius; dz += 5) {
                for (int dy = -10; dy <= 5; dy += 5) {
                    int checkY = y + dy;
                    // Samples at Y of 0 or below, or 256 or above, are skipped and count as not
                    // solid, so near those limits fewer than 324 samples are taken.
                    if (checkY > 0 && checkY < 256) {
                        Material material = world.getBlockAt(x + dx, checkY, z + dz).getType();
                        if (material.isSolid() && !material.isAir()) {
                            solidBlockCount++;
                            if (solidBlockCount >= minSolidBlocks) {
                                hasSolidTerrain = true;
                                break;
                            }
                        }
                    }
                }
                // The inner break leaves only the dy loop; this check and the next one carry it
                // out of the dz and dx loops.
                if (hasSolidTerrain) break;
            }
            if (hasSolidTerrain) break;
        }
        
        if (!hasSolidTerrain) {
            return false; // Not enough solid terrain
        }
        
        // Check biome
        Biome biome = world.getBiome(x, y, z);
        String biomeKey = biome.toString();
        
        // Get biome weights from config
        Map<String, Double> biomeWeights = new HashMap<>();
        // Weights are read from the keys under generation.biomeWeights and compared with
        // biome.toString() text exactly as written.
        configManager.getConfig().getConfigurationSection("generation.biomeWeights").getKeys(false)
            .forEach(key -> {
                biomeWeights.put(key, configManager.getConfig().getDouble("generation.biomeWeights." + key, 0.0));
            });
        
        // Apply biome weight to spawn probability
        if (!biomeWeights.containsKey(biomeKey) || biomeWeights.get(biomeKey) <= 0) {
            // A biome missing from the config, or with a weight of 0 or below, never hosts a
            // dungeon.
            return false;
        }
        
        // The chance is the configured base chance times the biome weight. A base of 0.05 with a
        // weight of 2.0 gives 0.1, so Math.random() > 0.1 rejects about 90% of calls, and a
        // product of 1 or more always passes.
        double spawnChance = configManager.getDungeonSpawnChance() * 
                           biomeWeights.getOrDefault(biomeKey, 1.0);
        
        // Random chance check
        if (Math.random() > spawnChance) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks if there are any dungeons within a reasonable distance.
     */
    private boolean isDungeonNearby(String worldName, int x, int z) {
        // Both checks below are horizontal only; Y is ignored.
        int minDistance = configManager.getMinDistanceBetweenDungeons();
        
        // Check in memory first
        for (Dungeon dungeon : activeDungeons.values()) {
            if (dungeon.getWorldName().equals(worldName)) {
                // In memory the test is Euclidean: with minDistance 200, a dungeon 150 east and
                // 150 south is about 212 away and does not block here.
                double distance = Math.sqrt(
                    Math.pow(dungeon.getXCoord() - x, 2) + 
                    Math.pow(dungeon.getZCoord() - z, 2)
                );
                
                if (distance < minDistance) {
                    return true;
                }
            }
        }
        
        // Check database for any dungeons that might not be loaded in memory
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT COUNT(*) FROM dungeons WHERE world_name = ? " + 
                 "AND x_coord BETWEEN ? AND ? AND z_coord BETWEEN ? AND ?")) {
            
            stmt.setString(1, worldName);
            // The database test is a square, x and z each within ±minDistance with the ends
            // included, and it has no status filter. The 150/150 dungeon above falls inside this
            // square, so any stored dungeon in the square blocks, even a collapsed one.
            stmt.setInt(2, x - minDistance);
            stmt.setInt(3, x + minDistance);
            stmt.setInt(4, z - minDistance);
            stmt.setInt(5, z + minDistance);
            
            ResultSet rs = stmt.executeQuery();
            if (rs.next() && rs.getInt(1) > 0) {
                return true;
            }
            
        } catch (SQLException e) {
            // An SQL error falls through to false, meaning no dungeon nearby, once the in-memory
            // check has already passed.
            plugin.getLogger().log(Level.SEVERE, "Error checking for nearby dungeons: ", e);
        }
        
        return false;
    }
    
    /**
     * Checks if any players are nearby that shouldn't see dungeon generation.
     */
    private boolean arePlayersNearby(World world, int x, int z) {
        // Measures horizontal distance from each player's exact position to the block coordinates;
        // a single player closer than the sight range is enough to return true.
        int sightRange = configManager.getPlayerSightRange();
        
        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            
            double distance = Math.sqrt(
                Math.pow(playerLoc.getX() - x, 2) + 
                Math.pow(playerLoc.getZ() - z, 2)
            );
            
            if (distance < sightRange) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Marks a location for later dungeon generation when no players are nearby.
     */
    private void markForLaterGeneration(World world, int x, int z, String biomeType) {
        // Stores X, Z and the biome text but no Y; scheduleDungeonGeneration reads the height
        // again when the row is used.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO pending_locations (world_name, biome_type, x_coord, z_coord) VALUES (?, ?, ?, ?)")) {
            
            stmt.setString(1, world.getName());
            stmt.setString(2, biomeType);
            stmt.setInt(3, x);
            stmt.setInt(4, z);
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to mark location for later generation: ", e);
        }
    }
    
    /**
     * Schedules a dungeon for generation when no players are nearby.
     */
    private void scheduleDungeonGeneration(World world, int x, int z) {
        // Schedule on the main thread for block operations
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Y and biome are read when this task runs, not when the location was first evaluated.
            int y = world.getHighestBlockYAt(x, z);
            Biome biome = world.getBiome(x, y, z);
            String biomeType = biome.toString();
            
            dungeonGenerator.generateDungeon(world, x, y, z, biomeType)
                .thenAccept(dungeon -> {
                    // A null dungeon from the generator is dropped silently; only a non-null
                    // result enters activeDungeons.
                    if (dungeon != null) {
                        // Add to active dungeons
                        activeDungeons.put(dungeon.getId(), dungeon);
                        plugin.getLogger().info("Generated dungeon #" + dungeon.getId() + 
                                              " at " + x + ", " + y + ", " + z);
                    }
                })
                .exceptionally(ex -> {
                    // Returning null ends the chain, so a failed generation leaves no entry behind
                    // and is not retried.
                    plugin.getLogger().log(Level.SEVERE, "Error generating dungeon: ", ex);
                    return null;
                });
        });
    }
    
    /**
     * Gets a map of all active dungeons.
     */
    public Map<Integer, Dungeon> getActiveDungeons() {
        // A read-only view backed by the live map: later puts and removes show through, but
        // callers cannot change it.
        return Collections.unmodifiableMap(activeDungeons);
    }
    
    /**
     * Gets all dungeons in a specific world.
     */
    public List<Dungeon> getDungeonsInWorld(String worldName) {
        // Builds a new unmodifiable list on each call from the map's current values.
        return activeDungeons.values().stream()
                .filter(d -> d.getWorldName().equals(worldName))
                .toList();
    }
    
    /**
 * Tracks player exploration of a room and updates exploration percentage.
 */
public void trackPlayerExploration(Player player, Dungeon dungeon, Room room) {
    // A null player, dungeon or room makes the call a no-op.
    if (player == null || dungeon == null || room == null) {
        return;
    }
    
    // Debug exploration if enabled
    boolean debug = plugin.getConfigManager().getConfig().getBoolean("debug.logExploration", false);
    if (debug) {
        plugin.getLogger().info("DEBUG: Tracking exploration for player " + player.getName() + 
            " in dungeon " + dungeon.getId() + ", room " + room.getId());
    }
    
    // Update room status to EXPLORED if it isn't already
    if (room.getExplorationStatus() != Room.ExplorationStatus.EXPLORED) {
        if (debug) {
            plugin.getLogger().info("DEBUG: Setting room " + room.getId() + " as EXPLORED (previously " + 
                room.getExplorationStatus() + ")");
        }
        
        // The status changes in memory at once and the database write follows on an async task, so
        // a failed write leaves memory ahead of the table.
        room.setExplorationStatus(Room.ExplorationStatus.EXPLORED);
        
        // Update in database
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE rooms SET exploration_status = ? WHERE id = ?")) {
                
                stmt.setString(1, Room.ExplorationStatus.EXPLORED.toString());
                stmt.setInt(2, room.getId());
                // The update matches on room id; updated is 0 when no such row exists.
                int updated = stmt.executeUpdate();
                
                if (debug) {
                    plugin.getLogger().info("DEBUG: Database update for room exploration status: " + 
                        updated + " rows affected");
                }
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to update room exploration status: ", e);
            }
        });
    }
    
    // Track player progress
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
        // Runs as its own async task with no ordering against the room update above. The upsert
        // keys on player_uuid and dungeon_id: MySQL uses ON DUPLICATE KEY UPDATE and other types
        // use ON CONFLICT ... DO UPDATE SET, so one row per player and dungeon holds the latest
        // percentage.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "INSERT INTO player_progress (player_uuid, dungeon_id, exploration_percent, last_visit) " +
                 "VALUES (?, ?, ?, CURRENT_TIMESTAMP) " +
                 "ON " + (configManager.getDbType().equalsIgnoreCase("mysql") ? 
                    "DUPLICATE KEY UPDATE" : "CONFLICT(player_uuid, dungeon_id) DO UPDATE SET") + " " +
                 "exploration_percent = ?, last_visit = CURRENT_TIMESTAMP")) {
            
            // Get the dungeon's current exploration percentage
            double explorationPercent = dungeon.getExplorationPercentage();
            
            // The percentage is read when this task runs and is bound twice, once for a new row
            // and once for the update branch, because the statement uses positional parameters.
            stmt.setString(1, player.getUniqueId().toString());
            stmt.setInt(2, dungeon.getId());
            stmt.setDouble(3, explorationPercent);
            stmt.setDouble(4, explorationPercent);
            stmt.executeUpdate();
            
            // Check if the dungeon is fully explored
            if (dungeon.isFullyExplored() && dungeon.getStatus() == Dungeon.Status.ACTIVE) {
                // The same condition is checked again inside the synchronized method, so
                // concurrent calls for one dungeon schedule a single collapse. If the upsert
                // throws, this check is skipped for that call.
                checkDungeonCompletion(dungeon);
            }
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to update player progress: ", e);
        }
    });
}
    
    /**
     * Checks if a dungeon is complete and should be collapsed.
     */
    private synchronized void checkDungeonCompletion(Dungeon dungeon) {
        // Runs on an async thread; synchronized makes the test and the switch to EXPLORED one step
        // per manager.
        if (dungeon.isFullyExplored() && dungeon.getStatus() == Dungeon.Status.ACTIVE) {
            // Update status
            dungeon.setStatus(Dungeon.Status.EXPLORED);
            
            // If this update fails, memory keeps EXPLORED while the table keeps the old status,
            // and no collapse is scheduled. Later calls skip the dungeon because its status is no
            // longer ACTIVE.
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE dungeons SET status = ? WHERE id = ?")) {
                
                stmt.setString(1, Dungeon.Status.EXPLORED.toString());
                stmt.setInt(2, dungeon.getId());
                stmt.executeUpdate();
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to update dungeon status: ", e);
                return;
            }
            
            // Check if we should collapse after exploration
            if (configManager.getConfig().getBoolean("exploration.collapseAfterExploration", true)) {
                // Hours convert to ticks at 20 per second, so 24 hours is 1,728,000 ticks. The
                // timer lives only in memory; after a restart loadActiveDungeons schedules it
                // again for EXPLORED dungeons.
                int collapseDelay = configManager.getConfig().getInt("exploration.collapseDelay", 24); // hours
                
                plugin.getLogger().info("Scheduling collapse of dungeon #" + dungeon.getId() + 
                                      " in " + collapseDelay + " hours");
                
                // Schedule collapse
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    collapseDungeon(dungeon.getId());
                }, collapseDelay * 60 * 60 * 20L); // Convert hours to ticks
            }
        }
    }
    
    /**
     * Collapses a dungeon after exploration or after a set time.
     */
    public void collapseDungeon(int dungeonId) {
        // Works from the in-memory entry when there is one; otherwise it loads only id, world
        // name, status and rooms from the database.
        Dungeon dungeon = activeDungeons.get(dungeonId);
        
        if (dungeon == null) {
            // Try to load from database
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                     "SELECT * FROM dungeons WHERE id = ?")) {
                
                stmt.setInt(1, dungeonId);
                ResultSet rs = stmt.executeQuery();
                
                // A missing row leaves dungeon null, and the warning below ends the call.
                if (rs.next()) {
                    dungeon = new Dungeon();
                    dungeon.setId(rs.getInt("id"));
                    dungeon.setWorldName(rs.getString("world_name"));
                    dungeon.setStatus(Dungeon.Status.valueOf(rs.getString("status")));
                    
                    // Load rooms
                    loadRoomsForDungeon(dungeon);
                }
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load dungeon for collapse: ", e);
                return;
            }
        }
        
        if (dungeon == null) {
            plugin.getLogger().warning("Failed to find dungeon #" + dungeonId + " for collapse.");
            return;
        }
        
        // Update dungeon status
        dungeon.setStatus(Dungeon.Status.COLLAPSING);
        
        // A failed status write is only logged; the collapse still goes ahead.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "UPDATE dungeons SET status = ? WHERE id = ?")) {
            
            stmt.setString(1, Dungeon.Status.COLLAPSING.toString());
            stmt.setInt(2, dungeonId);
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to update dungeon status for collapse: ", e);
        }
        
        // Check if any players are in the dungeon
        World world = Bukkit.getWorld(dungeon.getWorldName());
        if (world != null) {
            // Warns each player standing inside any room once, since break stops after the first
            // matching room. §c and §e are Minecraft colour codes.
            for (Player player : world.getPlayers()) {
                for (Room room : dungeon.getRooms()) {
                    if (room.containsLocation(player.getLocation())) {
                        player.sendMessage("§c[AIDungeon] §eThe dungeon is collapsing! You have 60 seconds to escape!");
                        break;
                    }
                }
            }
            
            // Schedule the actual block removal after a warning period
            Dungeon finalDungeon = dungeon;
            // dungeon is reassigned above, and a lambda may capture only effectively final locals,
            // hence the copy into finalDungeon. Removal runs 60 × 20 = 1200 ticks later, matching
            // the 60-second warning.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                performDungeonCollapse(finalDungeon, world);
            }, 60 * 20L); // 60 seconds in ticks
            
        } else {
            // World not loaded, just mark as collapsed in database
            markDungeonAsCollapsed(dungeonId);
        }
    }
    
    /**
     * Performs the actual collapse of a dungeon.
     */
    private void performDungeonCollapse(Dungeon dungeon, World world) {
        // Teleport any remaining players out
        for (Player player : world.getPlayers()) {
            // Any player inside a room at this moment is moved to one block above the highest
            // block at their own X and Z, keeping the exact X and Z.
            for (Room room : dungeon.getRooms()) {
                if (room.containsLocation(player.getLocation())) {
                    // Find a safe location outside the dungeon
                    Location surface = new Location(world, 
                        player.getLocation().getX(), 
                        world.getHighestBlockYAt(player.getLocation().getBlockX(), 
                                                player.getLocation().getBlockZ()) + 1, 
                        player.getLocation().getZ());
                    
                    player.teleport(surface);
                    player.sendMessage("§c[AIDungeon] §eYou have been teleported to safety.");
                    break;
                }
            }
        }
        
        // Start the actual block collapse
        dungeonGenerator.collapseDungeon(dungeon, world)
            .thenRun(() -> {
                // Success and failure of the generator's collapse both end in
                // markDungeonAsCollapsed, so the dungeon is marked COLLAPSED once the future
                // completes either way.
                markDungeonAsCollapsed(dungeon.getId());
            })
            .exceptionally(ex -> {
                plugin.getLogger().log(Level.SEVERE, "Error during dungeon collapse: ", ex);
                markDungeonAsCollapsed(dungeon.getId()); // Mark as collapsed anyway
                return null;
            });
    }
    
    /**
     * Marks a dungeon as collapsed in the database and memory.
     */
    private void markDungeonAsCollapsed(int dungeonId) {
        // The in-memory status is set first, and the map entry is removed only after the database
        // update succeeds. On an SQL error the dungeon stays in activeDungeons, marked COLLAPSED.
        Dungeon dungeon = activeDungeons.get(dungeonId);
        if (dungeon != null) {
            dungeon.setStatus(Dungeon.Status.COLLAPSED);
        }
        
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "UPDATE dungeons SET status = ? WHERE id = ?")) {
            
            stmt.setString(1, Dungeon.Status.COLLAPSED.toString());
            stmt.setInt(2, dungeonId);
            stmt.executeUpdate();
            
            // Remove from active dungeons
            activeDungeons.remove(dungeonId);
            
            plugin.getLogger().info("Dungeon #" + dungeonId + " has been marked as collapsed.");
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to mark dungeon as collapsed: ", e);
        }
    }
    
    /**
     * Gets the dungeon at a specific location, if any.
     */
public Dungeon getDungeonAtLocation(Location location) {
    // Scans every active dungeon in the location's world and returns the first one with a room
    // containing the location. Map iteration order is not defined, so overlapping dungeons have no
    // fixed winner. Rooms are read as already loaded, without the lazy load that getDungeon
    // performs.
    for (Dungeon dungeon : activeDungeons.values()) {
        if (!dungeon.getWorldName().equals(location.getWorld().getName())) {
            continue;
        }
        
        // Check if location is within any room
        for (Room room : dungeon.getRooms()) {
            if (room.containsLocation(location)) {
                return dungeon;
            }
        }
    }
    return null;
}
    
    /**
     * Gets the room at a specific location, if any.
     */
    public Room getRoomAtLocation(Location location) {
        // Uses the same scan as getDungeonAtLocation, but returns the matching room instead of its
        // dungeon.
        for (Dungeon dungeon : activeDungeons.values()) {
            if (!dungeon.getWorldName().equals(location.getWorld().getName())) {
                continue;
            }
            
            // Check if location is within any room
            for (Room room : dungeon.getRooms()) {
                if (room.containsLocation(location)) {
                    return room;
                }
            }
        }
        return null;
    }
    
    /**
     * Checks if any pending locations can now be generated.
     */
    public void processPendingLocations() {
        // Reads at most 5 pending rows per call, and with no ORDER BY the database decides which
        // 5. Both statements share one connection, and each delete runs while the select's result
        // set is still open.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT * FROM pending_locations LIMIT 5");
             PreparedStatement deleteStmt = conn.prepareStatement(
                 "DELETE FROM pending_locations WHERE id = ?")) {
            
            ResultSet rs = stmt.executeQuery();
            
            while (rs.next()) {
                int id = rs.getInt("id");
                String worldName = rs.getString("world_name");
                int x = rs.getInt("x_coord");
                int z = rs.getInt("z_coord");
                
                World world = Bukkit.getWorld(worldName);
                // When the world is not loaded, the row skips generation and falls through to the
                // delete below, so it is dropped.
                if (world != null) {
                    // Keep the location pending while players are still nearby
                    if (arePlayersNearby(world, x, z)) {
                        // A row whose spot still has a player in sight range stays in the table
                        // and is tried again on a later call.
                        continue;
                    }
                    world.getHighestBlockYAt(x, z);
                    rs.getString("biome_type");
                    
                    // Generate dungeon
                    scheduleDungeonGeneration(world, x, z);
                }
                
                // Remove from pending list
                deleteStmt.setInt(1, id);
                // The delete runs right after generation is queued, not after it finishes, so a
                // failed generation does not bring the row back.
                deleteStmt.executeUpdate();
            }
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to process pending locations: ", e);
        }
    }
    
    /**
     * Registers a boss defeat for a dungeon.
     */
    public void registerBossDefeat(int dungeonId, Player player) {
        // getDungeon lazily loads the rooms that the announcement below needs; an id not in memory
        // ends the call silently.
        Dungeon dungeon = getDungeon(dungeonId);
        
        if (dungeon == null) {
            return;
        }
        
        // Update dungeon status
        dungeon.setBossDefeated(true);
        
        // Update in database
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "UPDATE dungeons SET boss_defeated = 1 WHERE id = ?")) {
            
            // The column is set to the literal 1. The announcement runs only after this update
            // succeeds, while the in-memory flag is already set either way.
            stmt.setInt(1, dungeonId);
            stmt.executeUpdate();
            
            // Announce to players in the dungeon
            World world = Bukkit.getWorld(dungeon.getWorldName());
            if (world != null) {
                for (Player p : world.getPlayers()) {
                    for (Room room : dungeon.getRooms()) {
                        if (room.containsLocation(p.getLocation())) {
                            // Each player inside any room gets the message once, naming the player
                            // passed in as the one who defeated the boss.
                            p.sendMessage("§6[AIDungeon] §e" + player.getName() + 
                                         " has defeated the dungeon boss!");
                            break;
                        }
                    }
                }
            }
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to register boss defeat: ", e);
        }
    }
}
