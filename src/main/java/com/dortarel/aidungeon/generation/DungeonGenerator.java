package com.dortarel.aidungeon.generation;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.gemini.DungeonGenerationResponse;
import com.dortarel.aidungeon.models.Dungeon;
import com.dortarel.aidungeon.models.Room;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the generation of dungeon worlds and structures
 */
public class DungeonGenerator {
    
    private final AIDungeon plugin;
    private final Map<Integer, Dungeon> activeDungeons = new ConcurrentHashMap<>();
    /**
     * Keys look like "world:x:z". The value is -1 while a request runs and the dungeon ID once it
     * succeeds. This class removes an entry only on failure, so a successful key stays and later
     * requests for it complete at once with that ID.
     */
    private final Map<String, Integer> pendingGenerations = new ConcurrentHashMap<>(); // Map of location key to dungeon ID (-1 while pending)
    
    /**
     * Constructor
     * @param plugin Reference to the main plugin
     */
    public DungeonGenerator(AIDungeon plugin) {
        this.plugin = plugin;
        
        // Load existing dungeons from database
        loadExistingDungeons();
    }
    
    /**
     * Load existing dungeons from the database
     */
    private void loadExistingDungeons() {
        // Only rows not yet collapsed are loaded. On a database error, dungeons read so far stay
        // in activeDungeons and the rest are skipped.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT * FROM dungeons WHERE is_collapsed = 0");
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                Dungeon dungeon = new Dungeon();
                dungeon.setId(rs.getInt("id"));
                // A malformed uuid column throws IllegalArgumentException, which is not caught
                // here and leaves the constructor.
                dungeon.setUuid(UUID.fromString(rs.getString("uuid")));
                dungeon.setLocationWorld(rs.getString("world"));
                // Set world_uuid from database
                dungeon.setWorldUuid(rs.getString("world_uuid"));
                dungeon.setName(rs.getString("name"));
                dungeon.setTheme(rs.getString("theme"));
                dungeon.setBiome(rs.getString("biome"));
                dungeon.setX(rs.getInt("x_center"));
                dungeon.setY(rs.getInt("y_center"));
                dungeon.setZ(rs.getInt("z_center"));
                dungeon.setCreationTime(rs.getLong("creation_time"));
                dungeon.setLastAccessed(rs.getLong("last_accessed"));
                dungeon.setFullyExplored(rs.getBoolean("is_fully_explored"));
                dungeon.setCollapsed(rs.getBoolean("is_collapsed"));
                dungeon.setCollapseTime(rs.getLong("collapse_time"));
                
                // Parse boss UUID if exists
                String bossUuid = rs.getString("boss_uuid");
                // Null and empty both mean no boss is recorded.
                if (bossUuid != null && !bossUuid.isEmpty()) {
                    dungeon.setBossUuid(UUID.fromString(bossUuid));
                }
                
                // Load rooms for this dungeon
                loadRoomsForDungeon(conn, dungeon);
                
                // A server loads only its own worlds: load the dungeon's world again
                if (Bukkit.getWorld(dungeon.getWorldUuid()) == null) {
                    // The stored world_uuid is used as a world name. createWorld loads that world
                    // again with the same empty generator it was created with, so any new chunks
                    // stay empty.
                    Bukkit.createWorld(new WorldCreator(dungeon.getWorldUuid()).generator(new EmptyChunkGenerator()));
                }
                
                // Add to active dungeons
                activeDungeons.put(dungeon.getId(), dungeon);
            }
            
            plugin.getLogger().info("Loaded " + activeDungeons.size() + " active dungeons");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load existing dungeons", e);
        }
    }
    
    /**
     * Load rooms for a specific dungeon
     * @param conn Database connection
     * @param dungeon Dungeon to load rooms for
     * @throws SQLException If database error occurs
     */
    private void loadRoomsForDungeon(Connection conn, Dungeon dungeon) throws SQLException {
        // Replaces the dungeon's room list as a whole. No rows gives an empty list.
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT * FROM rooms WHERE dungeon_id = ?")) {
            stmt.setInt(1, dungeon.getId());
            
            try (ResultSet rs = stmt.executeQuery()) {
                List<Room> rooms = new ArrayList<>();
                
                while (rs.next()) {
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
                    
                    rooms.add(room);
                }
                
                dungeon.setRooms(rooms);
            }
        }
    }
    
    /**
     * Generate a new dungeon at the specified location
     * @param world Original world name
     * @param x X coordinate
     * @param z Z coordinate
     * @param biome Biome at location
     * @return CompletableFuture that resolves to the dungeon ID if successful, -1 if failed
     */
    public CompletableFuture<Integer> generateDungeon(String world, int x, int z, String biome) {
        // For example, world "world", x 120 and z -40 give "world:120:-40", so one block column in
        // one world maps to one entry.
        String locationKey = world + ":" + x + ":" + z;
        
        // Check if already generating for this location
        if (pendingGenerations.containsKey(locationKey)) {
            plugin.debug("Generation", "Dungeon generation already pending for " + locationKey);
            // While the first request for this key is still running, this completes with -1, the
            // same value a failed generation returns. After success it completes with the stored
            // ID. No second request is sent in either case.
            return CompletableFuture.completedFuture(pendingGenerations.get(locationKey));
        }
        
        // Start generating
        pendingGenerations.put(locationKey, -1); // Placeholder
        
        // Send request to Gemini API for dungeon theme
        return plugin.getGeminiClient().generateDungeonTheme(biome)
            .thenCompose(response -> {
                // Create dungeon world
                return createDungeonWorld(world, x, z, biome, response);
            })
            .thenApply(dungeonId -> {
                // createDungeonWorld completes with -1 on every failure path and with a
                // database-generated ID otherwise, so a positive value is the success test.
                if (dungeonId > 0) {
                    // Dungeon created successfully
                    pendingGenerations.put(locationKey, dungeonId);
                    
                    // Schedule creation of the portal to this dungeon
                    createPortalForDungeon(world, x, z, dungeonId);
                    
                    // Notify about dungeon creation event
                    Dungeon dungeon = getDungeonById(dungeonId);
                    if (dungeon != null && plugin.getEventManager() != null) {
                        plugin.getEventManager().getDungeonEventHandler().onDungeonCreated(dungeon);
                    }
                } else {
                    // Removing the placeholder allows a retry for this location.
                    pendingGenerations.remove(locationKey);
                }
                return dungeonId;
            })
            .exceptionally(ex -> {
                // Reached when the theme request or a later stage throws. Dropping the key lets
                // the same location be generated again.
                plugin.getLogger().log(Level.SEVERE, "Error generating dungeon", ex);
                pendingGenerations.remove(locationKey);
                return -1;
            });
    }
    
    /**
     * Create a portal for a dungeon
     * @param worldName Name of the world to create the portal in
     * @param x X coordinate
     * @param z Z coordinate
     * @param dungeonId ID of the dungeon
     */
    private void createPortalForDungeon(String worldName, int x, int z, int dungeonId) {
        // Run on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // This task runs after the returned future has completed, so failures here are only
            // logged and never change the dungeon ID the caller received.
            try {
                // Get the world
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    plugin.getLogger().warning("Could not find world: " + worldName + " to create portal");
                    return;
                }
                
                // Find a good y-level (ground level)
                int y = findSafeGroundLevel(world, x, z);
                
                // Create the location
                Location portalLocation = new Location(world, x, y, z);
                
                // Ensure no portals exist within the minimum radius
                int minDungeonRadius = plugin.getConfigManager().getConfig().getInt("generation.minDungeonRadius", 50);
                
                // Check if another portal exists within minRadius blocks
                boolean portalExists = portalExistsNearby(world, x, y, z, minDungeonRadius);
                
                // When a portal is already nearby, the dungeon still exists but gets no overworld
                // portal from this call.
                if (!portalExists) {
                    // Create the portal
                    boolean success = createDungeonPortal(dungeonId, portalLocation);
                    
                    if (success) {
                        plugin.getLogger().info("Created portal for dungeon #" + dungeonId + " in " + 
                                              worldName + " at " + x + ", " + (y+1) + ", " + z);
                    } else {
                        plugin.getLogger().warning("Failed to create portal for dungeon #" + 
                                                 dungeonId + " in " + worldName);
                    }
                } else {
                    plugin.getLogger().info("Skipping portal creation for dungeon #" + dungeonId + 
                                          " as another portal exists nearby");
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error creating portal for dungeon #" + dungeonId, e);
            }
        });
    }
    
    /**
     * Find a safe ground level to place a portal in overworld
     * @param world The world
     * @param x X coordinate
     * @param z Z coordinate
     * @return Safe y coordinate for portal
     */
    private int findSafeGroundLevel(World world, int x, int z) {
        // Start at highest block and find ground level
        int y = world.getHighestBlockYAt(x, z);
        
        // If we're too high up (likely on a mountain peak), try to find a better spot
        if (y > 120) {
            // Above 120 the search walks down from y 120 to 41 and takes the first air block
            // resting on solid, non-leaf ground. If none is found, it falls through to the checks
            // below with the original height.
            plugin.getLogger().info("Initial height " + y + " seems too high, searching for ground");
            
            // Try to find solid ground at a more reasonable height
            for (int testY = 120; testY > 40; testY--) {
                Block block = world.getBlockAt(x, testY, z);
                Block blockBelow = world.getBlockAt(x, testY - 1, z);
                
                // If current is air and below is solid terrain (not a leaf)
                if (block.getType() == Material.AIR && 
                    blockBelow.getType().isSolid() && 
                    !blockBelow.getType().name().contains("LEAVES")) {
                    plugin.getLogger().info("Found solid ground at y=" + testY);
                    return testY;
                }
            }
        }
        
        // Verify the ground is solid
        Block groundBlock = world.getBlockAt(x, y - 1, z);
        // Any material whose name contains "LEAVES" is rejected, which covers every leaf type.
        if (groundBlock.getType().isSolid() && !groundBlock.getType().name().contains("LEAVES")) {
            return y;
        }
        
        // If no solid ground found or unsuitable, scan nearby areas for solid ground
        for (int radius = 5; radius <= 20; radius += 5) {
            // Points are 5 apart and only the outer part of each ring is tried. At radius 5 only
            // the centre is skipped. At radius 10 the 9 points with both offsets in {-5, 0, 5} are
            // skipped, leaving 16. At radius 15, 25 of 49 points are skipped.
            for (int dx = -radius; dx <= radius; dx += 5) {
                for (int dz = -radius; dz <= radius; dz += 5) {
                    // Only check the perimeter of each ring
                    if (Math.abs(dx) < radius - 3 && Math.abs(dz) < radius - 3) {
                        continue;
                    }
                    
                    int testY = world.getHighestBlockYAt(x + dx, z + dz);
                    
                    // Verify we found a solid block
                    Block testBlock = world.getBlockAt(x + dx, testY - 1, z + dz);
                    if (testBlock.getType().isSolid() && !testBlock.getType().name().contains("LEAVES")) {
                        return testY;
                    }
                }
            }
        }
        
        // Fallback to a safe default if everything else fails
        plugin.getLogger().warning("Could not find safe ground level, defaulting to y=64");
        // Reached only when neither the column itself nor any ring point has suitable ground.
        return 64;
    }
    
    /**
     * Check if a portal exists nearby
     * @param world The world
     * @param x Center X
     * @param y Center Y
     * @param z Center Z
     * @param radius Radius to check
     * @return True if portal exists, false otherwise
     */
    private boolean portalExistsNearby(World world, int x, int y, int z, int radius) {
        // Scans a full cube, not a sphere. Radius 50 reads 101 × 101 × 101 = 1,030,301 blocks on
        // the main thread, and y is not clamped to the world's height range.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    // Any purple stained glass counts as a portal, whether or not this plugin
                    // placed it.
                    if (block.hasMetadata("dungeon_portal") || block.getType() == Material.PURPLE_STAINED_GLASS) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Create and set up a new dungeon world
     * @param originalWorld Name of the world where portal was entered
     * @param x Portal X coordinate
     * @param z Portal Z coordinate
     * @param biome Biome of the portal
     * @param response AI-generated theme and structure
     * @return CompletableFuture that resolves to the dungeon ID if successful, -1 if failed
     */
    private CompletableFuture<Integer> createDungeonWorld(String originalWorld, int x, int z, String biome, DungeonGenerationResponse response) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        
        // We need to run on the main thread since Bukkit API isn't async friendly
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Generate a unique UUID for the dungeon
                UUID dungeonUuid = UUID.randomUUID();
                
                // Create worlds directory if it doesn't exist
                File dungeonWorldsDir = new File(plugin.getDataFolder(), "worlds");
                if (!dungeonWorldsDir.exists()) {
                    dungeonWorldsDir.mkdirs();
                }
                
                // Create world name using the first 8 characters of the UUID
                String shortUuid = dungeonUuid.toString().replace("-", "").substring(0, 8);
                // Uses the first 8 hex digits of the UUID with dashes removed, so
                // "1b4e28ba-2fa1-11d2-883f-0016d3cca427" gives "dungeon_1b4e28ba".
                String worldName = "dungeon_" + shortUuid;
                
                // Generate a new world with essentially nothing in it
                WorldCreator creator = new WorldCreator(worldName);
                creator.environment(World.Environment.NORMAL);
                creator.generator(new EmptyChunkGenerator());
                creator.generateStructures(false);
                
                World dungeonWorld = Bukkit.createWorld(creator);
                
                if (dungeonWorld == null) {
                    plugin.getLogger().severe("Failed to create dungeon world: " + worldName);
                    future.complete(-1);
                    return;
                }
                
                // Set spawn location
                dungeonWorld.setSpawnLocation(0, 64, 0);
                
                // Set some world rules
                dungeonWorld.setGameRuleValue("doDaylightCycle", "false");
                dungeonWorld.setGameRuleValue("doWeatherCycle", "false");
                dungeonWorld.setGameRuleValue("doMobSpawning", "false");
                
                // Save dungeon details to database, using the world name as world identifier
                int dungeonId = saveDungeonToDatabase(dungeonUuid, originalWorld, worldName, worldName, x, z, biome, response);
                
                // The world name is passed as both name and world identifier, so the world_uuid
                // column holds a name like "dungeon_1b4e28ba", not a UUID. saveDungeonToDatabase
                // has already put the dungeon into activeDungeons, and buildDungeonStructure looks
                // it up there and builds nothing without it, so saving must come first.
                if (dungeonId > 0) {
                    // Build the dungeon structure
                    buildDungeonStructure(dungeonId, dungeonWorld, response);
                    
                    // Add a return portal
                    Dungeon dungeon = activeDungeons.get(dungeonId);
                    // The return portal goes at the dungeon world's spawn, 0, 64, 0, 100 ticks
                    // after the structure is built. A failure there is only logged, and the
                    // dungeon ID is still returned.
                    if (dungeon != null) {
                        // Add return portal after a short delay
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            try {
                                Location spawnLocation = dungeonWorld.getSpawnLocation();
                                PortalBuilder portalBuilder = new PortalBuilder(plugin);
                                portalBuilder.createReturnPortal(dungeonWorld, spawnLocation, dungeon);
                                plugin.getLogger().info("Return portal created in dungeon #" + dungeonId);
                            } catch (Exception e) {
                                plugin.getLogger().log(Level.SEVERE, "Error creating return portal in dungeon #" + dungeonId, e);
                            }
                        }, 100L); // 5 second delay (20 ticks = 1 second)
                    }
                    
                    // Completing here, on the main thread, also runs the dependent stages of
                    // generateDungeon on the main thread.
                    future.complete(dungeonId);
                } else {
                    future.complete(-1);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error creating dungeon world", e);
                future.complete(-1);
            }
        });
        
        return future;
    }
    
    /**
     * Save dungeon information to the database
     * @param dungeonUuid UUID of the dungeon
     * @param originalWorld Original world where portal was entered
     * @param worldName Name of the dungeon world
     * @param worldUuid Identifier of the dungeon world
     * @param x Portal X coordinate
     * @param z Portal Z coordinate
     * @param biome Biome of the portal
     * @param response AI-generated theme and structure
     * @return Dungeon ID if successful, -1 if failed
     */
    private int saveDungeonToDatabase(UUID dungeonUuid, String originalWorld, String worldName, String worldUuid, int x, int z, 
            String biome, DungeonGenerationResponse response) {
        
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // Generate y-coordinate based on orientation
            int y = determineYCoordinate(response.getOrientation());
            
            // Generate a name for the dungeon
            String dungeonName = generateDungeonName(response.getTheme(), response.getStructure());
            
            // Insert dungeon record
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO dungeons (uuid, world, world_uuid, name, theme, biome, x_center, y_center, z_center, " +
                    "creation_time, last_accessed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                
                stmt.setString(1, dungeonUuid.toString());
                stmt.setString(2, originalWorld);
                stmt.setString(3, worldUuid);
                stmt.setString(4, dungeonName);
                stmt.setString(5, response.getTheme());
                stmt.setString(6, biome);
                stmt.setInt(7, x);
                stmt.setInt(8, y);
                stmt.setInt(9, z);
                stmt.setLong(10, System.currentTimeMillis());
                // Each call reads the clock separately, so these two values and those set on the
                // cached Dungeon below can differ by a few milliseconds.
                stmt.setLong(11, System.currentTimeMillis());
                
                stmt.executeUpdate();
                
                // Get the generated ID
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        int dungeonId = generatedKeys.getInt(1);
                        
                        // Create dungeon object and add to active dungeons
                        Dungeon dungeon = new Dungeon();
                        dungeon.setId(dungeonId);
                        dungeon.setUuid(dungeonUuid);
                        dungeon.setLocationWorld(originalWorld);
                        dungeon.setWorldUuid(worldUuid);
                        dungeon.setName(dungeonName);
                        dungeon.setTheme(response.getTheme());
                        dungeon.setBiome(biome);
                        dungeon.setX(x);
                        dungeon.setY(y);
                        dungeon.setZ(z);
                        dungeon.setCreationTime(System.currentTimeMillis());
                        dungeon.setLastAccessed(System.currentTimeMillis());
                        
                        // The cache entry exists only when the insert and its generated key both
                        // succeed. createDungeonWorld relies on it being present whenever the
                        // return value is positive.
                        activeDungeons.put(dungeonId, dungeon);
                        
                        return dungeonId;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error saving dungeon", e);
        }
        
        return -1;
    }
    
    /**
     * Generates a Y-coordinate based on orientation
     * @param orientation Orientation string from AI
     * @return Y-coordinate
     */
    private int determineYCoordinate(String orientation) {
        // A null orientation yields 64.
        if (orientation == null) {
            return 64; // Default
        }
        
        // toLowerCase makes the match case-insensitive. "underground" gives 32, "aboveground" 100,
        // and surface or any other value 64. The result is stored as y_center and is not a ground
        // height.
        switch (orientation.toLowerCase()) {
            case "underground":
                return 32; // Underground dungeons are lower
            case "aboveground":
                return 100; // Aboveground dungeons are higher
            case "surface":
            default:
                return 64; // Surface is normal
        }
    }
    
    /**
     * Generates a name for a dungeon based on theme and structure
     * @param theme Theme text
     * @param structure Structure text
     * @return Generated dungeon name
     */
    private String generateDungeonName(String theme, String structure) {
        // Simple fallback name if no theme/structure
        if (theme == null || structure == null) {
            // A null theme or structure gives a random pairing from these two lists, such as
            // "Cursed Vault".
            String[] prefixes = {"Abandoned", "Ancient", "Cursed", "Dark", "Forgotten", "Hidden", 
                                "Lost", "Mysterious", "Ruined", "Secret", "Shadowy", "Twisted"};
            String[] suffixes = {"Catacombs", "Depths", "Domain", "Halls", "Lair", "Labyrinth", 
                                "Maze", "Pits", "Sanctuary", "Stronghold", "Tomb", "Vault"};
            
            return randomElement(prefixes) + " " + randomElement(suffixes);
        }
        
        // Capitalize first letter of each word
        String themeFormatted = capitalizeWords(theme.replace("_", " "));
        String structureFormatted = capitalizeWords(structure.replace("_", " "));
        
        // Generate a name pattern
        int pattern = (int)(Math.random() * 3);
        
        // Math.random() is in [0, 1), so pattern is 0, 1 or 2 with equal chance. Theme
        // "ancient_temple" and structure "cave" give "The Ancient Temple Cave", "<adjective> Cave"
        // or "The Cave of Ancient Temple".
        switch (pattern) {
            case 0:
                // "The [Theme] [Structure]"
                return "The " + themeFormatted + " " + structureFormatted;
            case 1:
                // "[Adjective] [Structure]"
                String[] adjectives = {"Abandoned", "Ancient", "Cursed", "Dark", "Forgotten", "Hidden", 
                                     "Lost", "Mysterious", "Ruined", "Secret", "Shadowy", "Twisted"};
                return randomElement(adjectives) + " " + structureFormatted;
            case 2:
            default:
                // "The [Structure] of [Theme]"
                return "The " + structureFormatted + " of " + themeFormatted;
        }
    }
    
    /**
     * Capitalize first letter of each word in a string
     */
    private String capitalizeWords(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        StringBuilder result = new StringBuilder();
        // Splits on single whitespace characters, so runs of spaces yield empty tokens, which are
        // skipped below. "WIZARD  tower" becomes "Wizard Tower".
        String[] words = text.split("\\s");
        
        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        
        // Each word is followed by a space, so trim drops the last one.
        return result.toString().trim();
    }
    
    /**
     * Get a random element from an array
     */
    private <T> T randomElement(T[] array) {
        // The index falls in [0, length - 1]. An empty array gives index 0 and throws
        // ArrayIndexOutOfBoundsException, so callers must pass at least one element.
        return array[(int)(Math.random() * array.length)];
    }
    
    /**
     * Recursively delete a directory
     * @param directoryToBeDeleted Directory to delete
     * @throws IOException If deletion fails
     */
    private void deleteDirectory(File directoryToBeDeleted) throws IOException {
        // listFiles returns null for a plain file, so files go straight to delete. Directory
        // contents are removed first because delete fails on a non-empty directory.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        // The first failure throws and stops the walk, leaving the rest of the tree in place.
        if (!directoryToBeDeleted.delete()) {
            throw new IOException("Failed to delete " + directoryToBeDeleted);
        }
    }
    
    /**
     * Build the structure for a generated dungeon
     * @param dungeonId Dungeon ID
     * @param world Dungeon world
     * @param response AI-generated theme and structure
     */
    public void buildDungeonStructure(int dungeonId, World world, DungeonGenerationResponse response) {
        // Works only for dungeons already in activeDungeons. An unknown ID logs a warning and
        // builds nothing.
        Dungeon dungeon = activeDungeons.get(dungeonId);
        
        if (dungeon == null) {
            plugin.getLogger().warning("Attempted to build a dungeon structure for unknown dungeon ID: " + dungeonId);
            return;
        }
        
        plugin.debug("Generation", "Building dungeon structure for " + dungeon.getName() + " (#" + dungeonId + ")");
        
        // Create the structure builder
        StructureBuilder builder = new StructureBuilder(plugin, world, dungeonId);
        
        // Get the orientation (underground, surface, aboveground)
        String orientation = response.getOrientation();
        if (orientation == null) {
            orientation = "underground"; // Default to underground
        }
        
        // Default to cave structure if not specified
        String structure = response.getStructure();
        if (structure == null) {
            structure = "cave";
        }
        
        // Generate rooms from the response
        String[] roomTypes;
        if (response.getRooms() == null || response.getRooms().length == 0) {
            // Fallback layout used when the response lists no rooms, whether the list is null or
            // empty.
            roomTypes = new String[]{"entrance", "hallway", "treasure_room", "hallway", "monster_room", "boss_chamber"};
        } else {
            // Ensure we have a boss room
            boolean hasBossRoom = false;
            for (String room : response.getRooms()) {
                // Any name containing "boss" counts, case-sensitively, such as "boss_chamber" or
                // "miniboss_lair". A null element would throw NullPointerException here.
                if (room.contains("boss")) {
                    hasBossRoom = true;
                    break;
                }
            }
            
            if (!hasBossRoom) {
                // Add a boss room at the end
                String[] newRoomTypes = new String[response.getRooms().length + 1];
                System.arraycopy(response.getRooms(), 0, newRoomTypes, 0, response.getRooms().length);
                newRoomTypes[response.getRooms().length] = "boss_chamber";
                roomTypes = newRoomTypes;
            } else {
                roomTypes = response.getRooms();
            }
        }
        
        // Build the dungeon structure
        builder.buildDungeon(structure, orientation, roomTypes, response.getBoss());
        
        // Keep the cached dungeon in step with the rooms the builder saved
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            loadRoomsForDungeon(conn, dungeon);
        } catch (SQLException e) {
            // A failed reload is only logged. The structure stays built and the cached room list
            // stays as it was.
            plugin.getLogger().log(Level.WARNING, "Failed to load the rooms of dungeon #" + dungeonId, e);
        }
    }
    
    /**
     * Get a dungeon by ID
     * @param id Dungeon ID to find
     * @return Dungeon or null if not found
     */
    public Dungeon getDungeonById(int id) {
        return activeDungeons.get(id);
    }
    
    /**
     * Get all active dungeons
     * @return List of all active dungeons
     */
    public List<Dungeon> getAllDungeons() {
        // Returns a new list on each call, so callers can modify it without touching the map. The
        // Dungeon objects themselves are shared.
        return new ArrayList<>(activeDungeons.values());
    }
    
    /**
     * Collapse a dungeon and remove it from active dungeons
     * @param dungeonId ID of dungeon to collapse
     * @return True if collapse was successful, false otherwise
     */
    public boolean collapseDungeon(int dungeonId) {
        Dungeon dungeon = activeDungeons.get(dungeonId);
        
        if (dungeon == null) {
            plugin.getLogger().warning("Cannot collapse non-existent dungeon #" + dungeonId);
            return false;
        }
        
        plugin.getLogger().info("Collapsing dungeon #" + dungeonId + ": " + dungeon.getName());
        
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // Mark as fully collapsed
            try (PreparedStatement stmt = conn.prepareStatement(
                    "UPDATE dungeons SET is_collapsed = 1, collapse_time = ? WHERE id = ?")) {
                long collapseTime = System.currentTimeMillis();
                stmt.setLong(1, collapseTime);
                stmt.setInt(2, dungeonId);
                
                // Zero rows updated, such as an ID missing from the table, returns false and
                // leaves the dungeon active and cached.
                int updated = stmt.executeUpdate();
                
                if (updated > 0) {
                    // Update local cache
                    dungeon.setCollapsed(true);
                    dungeon.setCollapseTime(collapseTime);
                    
                    // Get the world object and schedule world deletion
                    String worldUuid = dungeon.getWorldUuid();
                    World world = null;
                    
                    if (worldUuid != null && !worldUuid.isEmpty()) {
                        // Try to parse as UUID first
                        try {
                            // Dungeons created by this class store a world name here, so parsing
                            // throws and the name lookup in the catch is what finds their world.
                            UUID uuid = UUID.fromString(worldUuid);
                            world = Bukkit.getWorld(uuid);
                        } catch (IllegalArgumentException e) {
                            // If parsing UUID fails, try to get world by name
                            world = Bukkit.getWorld(worldUuid);
                        }
                    }
                    
                    // If we couldn't find by UUID, try by name pattern
                    if (world == null) {
                        // Last lookup, by a name built from the first 8 hex digits of the dungeon
                        // UUID under a "dungeons/" prefix.
                        String worldName = "dungeons/dungeon_" + dungeon.getUuid().toString().replace("-", "").substring(0, 8);
                        world = Bukkit.getWorld(worldName);
                        plugin.getLogger().info("Looking for world with name pattern: " + worldName);
                        
                        // List all worlds for debugging
                        for (World w : Bukkit.getWorlds()) {
                            plugin.getLogger().info("Available world: " + w.getName());
                        }
                    }
                    
                    if (world != null) {
                        plugin.getLogger().info("Found world to collapse: " + world.getName());
                        scheduleWorldRemoval(world);
                    } else {
                        plugin.getLogger().warning("Could not find world for dungeon #" + dungeonId + " with UUID: " + worldUuid);
                    }
                    
                    // If we have an event manager, notify about dungeon collapse
                    if (plugin.getEventManager() != null) {
                        // Listeners are notified while the dungeon is still in activeDungeons. It
                        // is removed only afterwards.
                        plugin.getEventManager().getDungeonEventHandler().onDungeonCollapsed(dungeon);
                    }
                    
                    // Remove from active dungeons
                    activeDungeons.remove(dungeonId);
                    
                    return true;
                } else {
                    plugin.getLogger().warning("Failed to update database for dungeon collapse #" + dungeonId);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error collapsing dungeon", e);
        }
        
        return false;
    }
    
    /**
     * Get rooms for a dungeon in collapse order: boss room first, entrance last
     */
    private List<Room> getRoomsOrderedForCollapse(Connection conn, int dungeonId) throws SQLException {
        // Get all rooms for this dungeon
        List<Room> orderedRooms = new ArrayList<>();
        
        // Reads the rooms straight from the database, not from the cached list.
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT * FROM rooms WHERE dungeon_id = ?")) {
            stmt.setInt(1, dungeonId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                Map<Integer, Room> roomsById = new HashMap<>();
                Room entranceRoom = null;
                Room bossRoom = null;
                
                // First pass - organize all rooms
                while (rs.next()) {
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
                    
                    roomsById.put(room.getId(), room);
                    
                    // getRoomType() must not be null. A room typed "entrance" counts as the
                    // entrance even if it holds the boss. With several matches, only the last one
                    // read fills each slot and the others join the middle group.
                    if (room.getRoomType().equals("entrance")) {
                        entranceRoom = room;
                    } else if (room.isContainsBoss() || room.getRoomType().contains("boss")) {
                        bossRoom = room;
                    }
                }
                
                // Order used:
                // 1. The boss room if it exists
                // 2. All other rooms
                // 3. Finally, the entrance room
                
                // Add boss room first (if exists)
                if (bossRoom != null) {
                    orderedRooms.add(bossRoom);
                    roomsById.remove(bossRoom.getId());
                }
                
                // Keep the entrance room for the end
                if (entranceRoom != null) {
                    // The entrance is removed now and appended after the middle group. The middle
                    // group comes from a HashMap, so its order is not defined.
                    roomsById.remove(entranceRoom.getId());
                }
                
                // Add remaining rooms
                orderedRooms.addAll(roomsById.values());
                
                // Finally add entrance room
                if (entranceRoom != null) {
                    orderedRooms.add(entranceRoom);
                }
            }
        }
        
        return orderedRooms;
    }
    
    /**
     * Schedule a staged collapse animation room by room
     */
    private void scheduleStagedCollapse(int dungeonId, Dungeon dungeon, World dungeonWorld, List<Room> roomsInOrder) {
        // Theme-specific collapse materials
        Map<String, Material> collapseMaterials = new HashMap<>();
        
        // Populate with theme-specific collapse materials
        collapseMaterials.put("ancient_temple", Material.SAND);
        // Keys must match the stored theme exactly. Any other theme, or null, falls back to gravel
        // below.
        collapseMaterials.put("abandoned_mine", Material.GRAVEL);
        collapseMaterials.put("haunted_mansion", Material.COBWEB);
        collapseMaterials.put("forgotten_laboratory", Material.WATER);
        collapseMaterials.put("cursed_crypt", Material.SOUL_SAND);
        collapseMaterials.put("monster_den", Material.DIRT);
        collapseMaterials.put("bandit_hideout", Material.FIRE);
        collapseMaterials.put("wizard_tower", Material.PURPLE_CONCRETE_POWDER);
        
        // Default collapse material if theme not found
        Material collapseMaterial = collapseMaterials.getOrDefault(dungeon.getTheme(), Material.GRAVEL);
        
        // Array of possible random debris materials
        Material[] randomDebris = {
            Material.COBBLESTONE, Material.STONE, Material.DIRT, 
            Material.GRAVEL, Material.SAND, Material.ANDESITE
        };
        
        // Room progress and total collapse time in seconds
        AtomicInteger roomIndex = new AtomicInteger(0);
        // Worked numbers for three rooms: the countdown starts at 35 and reaches 0 on its 36th
        // run, at tick 720. Rooms start collapsing at ticks 20, 220 and 420, and the cleanup task
        // fires at tick 800, so the countdown normally finishes first.
        AtomicInteger totalTimeBeforeFullCollapse = new AtomicInteger(0);
        
        // Set the total time based on room count (10 seconds per room plus 5 seconds final countdown)
        totalTimeBeforeFullCollapse.set(roomsInOrder.size() * 10 + 5);
        
        // Create a task that runs every second for countdown display
        BukkitTask countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // getAndDecrement returns the value before decrementing, so the first run shows the
            // full total and 0 is seen exactly once.
            int timeLeft = totalTimeBeforeFullCollapse.getAndDecrement();
            
            if (timeLeft >= 0 && timeLeft <= 60 && (timeLeft % 10 == 0 || timeLeft <= 10)) {
                // Notify players about impending collapse at 60, 50, 40... and final 10 seconds
                for (Player player : dungeonWorld.getPlayers()) {
                    player.sendMessage("§c[AIDungeon] Dungeon completely collapsing in " + timeLeft + " seconds!");
                    
                    if (timeLeft <= 5) {
                        player.sendTitle("§c" + timeLeft, "§eSECONDS REMAINING", 0, 20, 0);
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    }
                }
            }
            
            if (timeLeft == 0) {
                // Final full collapse (once: the task runs on until the cleanup below cancels it)
                finalizeCollapseAndCleanup(dungeonId, dungeon);
            }
        }, 20L, 20L);
        
        // Schedule individual room collapses 10 seconds apart
        BukkitTask collapseTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs first after 20 ticks and then every 200, so room i starts collapsing at tick 20
            // + 200 * i.
            int currentIndex = roomIndex.getAndIncrement();
            // Once every room has started, the timer keeps firing but does nothing until the
            // cleanup task cancels it.
            if (currentIndex >= roomsInOrder.size()) {
                return; // All rooms have been processed
            }
            
            Room room = roomsInOrder.get(currentIndex);
            
            // Start collapsing this room
            collapseRoom(dungeonWorld, room, collapseMaterial, randomDebris);
            
            // Print a log message about the room collapsing
            if (currentIndex == roomsInOrder.size() - 1) {
                plugin.getLogger().info("All rooms in dungeon #" + dungeonId + " have begun collapsing");
            }
            
        }, 20L, 20L * 10); // Run every 10 seconds
        
        // After the last room plus a buffer, do final cleanup
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Both timers repeat on their own: the countdown keeps going below zero and the room
            // timer keeps returning early. This task is what stops them.
            countdownTask.cancel();
            collapseTask.cancel();
            // finalizeCollapseAndCleanup sets the collapsed flag only after its update succeeds,
            // so if the countdown's call hit a database error, this second attempt runs.
            if (!dungeon.isCollapsed()) { // unless the countdown finished it
                finalizeCollapseAndCleanup(dungeonId, dungeon);
            }
        }, (roomsInOrder.size() * 10 + 10) * 20L);
    }
    
    /**
     * Collapse a specific room in the dungeon by filling it with debris
     */
    private void collapseRoom(World world, Room room, Material primaryMaterial, Material[] randomDebris) {
        // Get the room center location for effects
        int centerX = (room.getXMin() + room.getXMax()) / 2;
        int centerY = (room.getYMin() + room.getYMax()) / 2;
        int centerZ = (room.getZMin() + room.getZMax()) / 2;
        // Centres use integer division, so xMin 10 and xMax 15 give 12.
        Location centerLoc = new Location(world, centerX, centerY, centerZ);
        
        // Play collapse sound
        world.playSound(centerLoc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.7f);
        world.spawnParticle(Particle.EXPLOSION, centerLoc, 5);
        
        // Get random instance for varied collapse look
        Random random = new Random();
        
        // Pre-calculate all the blocks to swap to create more natural collapse pattern
        List<Block> blocksToFill = new ArrayList<>();
        
        for (int x = room.getXMin(); x <= room.getXMax(); x++) {
            for (int y = room.getYMin(); y <= room.getYMax(); y++) {
                for (int z = room.getZMin(); z <= room.getZMax(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // Only plain AIR is filled. Every other block, including other air variants,
                    // is left as it is.
                    if (block.getType() == Material.AIR) {
                        blocksToFill.add(block);
                    }
                }
            }
        }
        
        // Shuffle the blocks for a natural collapse appearance
        Collections.shuffle(blocksToFill);
        
        // Create gradual collapse effect - don't do it all at once, but in chunks
        int batchSize = Math.max(1, (blocksToFill.size() + 4) / 5); // Split into 5 batches, rounded up
        
        // Gradually fill the room with materials over 5 seconds
        AtomicInteger processedBlocks = new AtomicInteger(0);
        
        for (int i = 0; i < 5; i++) {
            // Batches run 0, 20, 40, 60 and 80 ticks from now on the main thread, one after
            // another. Each continues from the index the previous batch stored in processedBlocks.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                int currentProcessed = processedBlocks.get();
                int endIndex = Math.min(currentProcessed + batchSize, blocksToFill.size());
                
                for (int j = currentProcessed; j < endIndex; j++) {
                    Block block = blocksToFill.get(j);
                    
                    // Determine which material to place - mostly primary, some random for variety
                    Material material;
                    // About 80% of blocks get the theme material and the rest a random debris
                    // type.
                    if (random.nextFloat() < 0.8f) {
                        material = primaryMaterial;
                    } else {
                        material = randomDebris[random.nextInt(randomDebris.length)];
                    }
                    
                    block.setType(material);
                }
                
                processedBlocks.set(endIndex);
            }, i * 20L); // Run every second
        }
        
        // Notify players in this room
        for (Player player : world.getPlayers()) {
            // Players are checked once, when the collapse starts, so anyone entering later is not
            // warned or hurt. Slowness lasts 60 ticks, three seconds, at amplifier 1, which is
            // Slowness II, and 2.0 damage is one heart.
            if (isPlayerInRoom(player, room)) {
                player.sendMessage("§c[AIDungeon] This room is collapsing! Run!");
                player.playSound(player.getLocation(), Sound.BLOCK_GRASS_BREAK, 1.0f, 0.5f);
                
                // Add slowness to simulate dust/obstruction
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                
                // Add minor damage to make it more urgent
                player.damage(2.0);
            }
        }
    }
    
    /**
     * Check if player is within room boundaries
     */
    private boolean isPlayerInRoom(Player player, Room room) {
        Location loc = player.getLocation();
        return loc.getX() >= room.getXMin() && loc.getX() <= room.getXMax() &&
               loc.getY() >= room.getYMin() && loc.getY() <= room.getYMax() &&
               loc.getZ() >= room.getZMin() && loc.getZ() <= room.getZMax();
    }
    
    /**
     * Finalize collapse and clean up
     */
    private void finalizeCollapseAndCleanup(int dungeonId, Dungeon dungeon) {
        // Also resets is_collapsing. Called from the countdown and the cleanup task, both on the
        // main thread.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE dungeons SET is_collapsing = 0, is_collapsed = 1, collapse_time = ? WHERE id = ?")) {
            
            long collapseTime = System.currentTimeMillis();
            stmt.setLong(1, collapseTime);
            stmt.setInt(2, dungeonId);
            stmt.executeUpdate();
            
            // Update dungeon in memory
            dungeon.setCollapsed(true);
            dungeon.setCollapseTime(collapseTime);
            
            // Schedule removal of the world
            World worldToRemove = Bukkit.getWorld(dungeon.getWorldUuid());
            // The stored world identifier is looked up as a world name, which matches what
            // createDungeonWorld stores.
            if (worldToRemove != null) {
                scheduleWorldRemoval(worldToRemove);
            } else {
                plugin.getLogger().warning("Could not find world with UUID " + dungeon.getWorldUuid() + " for dungeon #" + dungeonId);
            }
            
            // Notify about the collapse and remove from active dungeons
            if (plugin.getEventManager() != null) {
                plugin.getEventManager().getDungeonEventHandler().onDungeonCollapsed(dungeon);
            }
            // Removed after listeners are notified, in the same order as collapseDungeon.
            activeDungeons.remove(dungeonId);
            
            plugin.getLogger().info("Dungeon #" + dungeonId + " has been fully collapsed");
            
            // Notify the world/server
            Bukkit.broadcastMessage("§6[AIDungeon] §e" + dungeon.getName() + " §6has completely collapsed and is no longer accessible!");
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error finalizing dungeon collapse", e);
        }
    }
    
    /**
     * Schedule world removal after collapse
     * @param world World to remove
     */
    private void scheduleWorldRemoval(World world) {
        // Log information before scheduling
        plugin.getLogger().info("Scheduling removal of world: " + world.getName());
        
        // Teleport any remaining players to the default world
        for (Player player : world.getPlayers()) {
            // get(0) is the server's default world. Players are moved out first because Bukkit
            // will not unload a world that still has players in it.
            player.teleport(Bukkit.getWorlds().get(0).getSpawnLocation());
            player.sendMessage("§c[AIDungeon] The dungeon is collapsing! You have been teleported to safety.");
        }
        
        // Wait a few seconds and then unload/delete the world
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.getLogger().info("Unloading world: " + world.getName());
            
            // Unload the world first
            boolean unloaded = Bukkit.unloadWorld(world, false); // false = don't save
            
            // If a player enters during the 100-tick delay, the unload fails and the folder is
            // kept.
            if (unloaded) {
                plugin.getLogger().info("World successfully unloaded: " + world.getName());
                
                // Get the world folder
                File worldFolder = world.getWorldFolder();
                
                if (worldFolder.exists()) {
                    try {
                        // Delete the world folder
                        deleteDirectory(worldFolder);
                        plugin.getLogger().info("Deleted collapsed dungeon world: " + world.getName());
                    } catch (IOException e) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to delete dungeon world folder", e);
                    }
                }
            } else {
                plugin.getLogger().warning("Failed to unload world: " + world.getName());
            }
        }, 100L); // 5 seconds (20 ticks per second)
    }
    
    /**
     * Create a portal for a dungeon
     * @param dungeonId Dungeon ID
     * @param location Location to create the portal
     * @return True if portal was created successfully, false otherwise
     */
    public boolean createDungeonPortal(int dungeonId, Location location) {
        Dungeon dungeon = activeDungeons.get(dungeonId);
        // Collapsed dungeons are refused even while still cached. The location must have a world,
        // since its name is used in the log below.
        if (dungeon == null || dungeon.isCollapsed()) {
            plugin.getLogger().warning("Attempted to create portal for non-existent or collapsed dungeon: " + dungeonId);
            return false;
        }
        
        plugin.getLogger().info("Attempting to create portal for dungeon #" + dungeonId + " at " + 
                               location.getWorld().getName() + " [" + location.getBlockX() + ", " + 
                               location.getBlockY() + ", " + location.getBlockZ() + "]");
        
        // Build the portal using PortalBuilder
        PortalBuilder portalBuilder = new PortalBuilder(plugin);
        boolean success = portalBuilder.buildPortal(location, dungeon);
        
        if (success) {
            plugin.getLogger().info("Successfully created portal for dungeon #" + dungeonId);
            
            // Announce portal creation to all players
            String message = "§6[AIDungeon] §eA portal to §b" + dungeon.getName() + " §ehas appeared at §a" + 
                    location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ() + " §ein §a" + 
                    location.getWorld().getName();
                    
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(message);
            }
        } else {
            plugin.getLogger().warning("Failed to create portal for dungeon #" + dungeonId);
        }
        
        return success;
    }
    
    /**
     * Create a beacon pillar at portal location
     * @param location Portal location
     */
    private void createBeaconPillar(Location location) {
        // Beacons go every 20 blocks from the ground while below y 150 and more than 5 under the
        // build limit. Ground at 70 gives layers 70, 90, 110 and 130, and ground at 150 or above
        // gives none.
        World world = location.getWorld();
        if (world == null) return;
        
        // Portal position
        int x = location.getBlockX();
        int z = location.getBlockZ();
        
        // Get ground level at position
        int y = world.getHighestBlockYAt(x, z);
        
        // Place beacons surrounded by glowstone every 20 blocks upwards
        for (int dy = 0; dy < 150 - y && y + dy < world.getMaxHeight() - 5; dy += 20) {
            // Place the beacon itself
            world.getBlockAt(x, y + dy, z).setType(Material.BEACON);
            
            // Place light source around it
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skips the centre so the beacon is not overwritten, leaving a ring of eight
                    // glowstone.
                    if (dx != 0 || dz != 0) {
                        world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.GLOWSTONE);
                    }
                }
            }
        }
        
        // Schedule removal after 6000 ticks (5 minutes)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Repeats the same loop with the captured ground height, so it visits the same layers
            // and clears only blocks that are still beacon or glowstone.
            for (int dy = 0; dy < 150 - y && y + dy < world.getMaxHeight() - 5; dy += 20) {
                if (world.getBlockAt(x, y + dy, z).getType() == Material.BEACON) {
                    // Remove beacon
                    world.getBlockAt(x, y + dy, z).setType(Material.AIR);
                    
                    // Remove light blocks
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if ((dx != 0 || dz != 0) && 
                                world.getBlockAt(x + dx, y + dy, z + dz).getType() == Material.GLOWSTONE) {
                                world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                            }
                        }
                    }
                }
            }
        }, 6000L); // 5 minutes
    }
    
    /**
     * Teleports a player to a dungeon
     * @param player Player to teleport
     * @param dungeonId ID of dungeon to teleport to
     * @return True if teleport was successful, false otherwise
     */
    public boolean teleportToDungeon(Player player, int dungeonId) {
        Dungeon dungeon = activeDungeons.get(dungeonId);
        
        // Collapsed dungeons are refused even while still cached.
        if (dungeon == null || dungeon.isCollapsed()) {
            return false;
        }
        
        String worldName = dungeon.getLocationWorld();
        // The player is sent to the portal site in the dungeon's origin world, not into the
        // dungeon world.
        World world = Bukkit.getWorld(worldName);
        
        if (world == null) {
            plugin.getLogger().warning("Could not find world: " + worldName);
            return false;
        }
        
        // Get portal location - this is in the overworld where the portal exists
        int x = dungeon.getX();
        int y = world.getHighestBlockYAt(x, dungeon.getZ() + 2) + 1; // the stored y is the dungeon's depth, not the ground
        int z = dungeon.getZ();
        
        // Two blocks toward +z from the portal. The y was taken from that same column.
        Location portalLocation = new Location(world, x, y, z + 2); // In front of portal
        
        // Check if the location is safe
        if (!isSafeLocation(portalLocation)) {
            // Try to find a better location
            portalLocation = findSafeTeleportLocation(world, x, y, z);
            
            // Null only when none of the 144 nearby spots nor the surface above the portal column
            // passed isSafeLocation. This fallback is used without checking.
            if (portalLocation == null) {
                // If we can't find a safe location, just use surface level
                portalLocation = new Location(world, x, world.getHighestBlockYAt(x, z) + 1, z);
            }
        }
        
        // Teleport the player
        player.teleport(portalLocation);
        player.sendMessage("§6[AIDungeon] You have been teleported to the portal for " + dungeon.getName());
        // Returns true whenever the origin world is loaded, whichever location was chosen.
        return true;
    }
    
    /**
     * Check if a location is safe to stand in
     * @param location Location to check
     * @return True if safe, false if dangerous
     */
    private boolean isSafeLocation(Location location) {
        World world = location.getWorld();
        if (world == null) return false;
        
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Check feet and head blocks are air
        Block feetBlock = world.getBlockAt(x, y, z);
        Block headBlock = world.getBlockAt(x, y + 1, z);
        
        // Check ground is solid
        Block groundBlock = world.getBlockAt(x, y - 1, z);
        
        // Only plain AIR counts as free, so spots with grass or cave air are rejected.
        return feetBlock.getType() == Material.AIR && 
               headBlock.getType() == Material.AIR && 
               groundBlock.getType().isSolid();
    }
    
    /**
     * Find a safe location near the target
     * @param world World to search in
     * @param x Target X coordinate
     * @param y Target Y coordinate
     * @param z Target Z coordinate
     * @return Safe location or null if none found
     */
    private Location findSafeTeleportLocation(World world, int x, int y, int z) {
        // Try to find a safe location in a small radius around the target
        for (int dy = 0; dy <= 5; dy++) {
            // Checks 6 heights × 24 columns = 144 spots, lowest height first. The centre column
            // (x, z) is skipped at every height.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx != 0 || dz != 0) {  // Skip the center position
                        Location loc = new Location(world, x + dx, y + dy, z + dz);
                        if (isSafeLocation(loc)) {
                            return loc;
                        }
                    }
                }
            }
        }
        
        // If still not safe, try surface level
        y = world.getHighestBlockYAt(x, z) + 1;
        Location loc = new Location(world, x, y, z);
        if (isSafeLocation(loc)) {
            return loc;
        }
        
        return null;
    }
    
    /**
     * Creates a dungeon.yml file in the world folder with dungeon details
     */
    private void createDungeonYaml(int dungeonId, World world, String originalWorld, String worldName, String worldUuid, 
                                 int x, int y, int z, String biome, DungeonGenerationResponse response) {
        // Any exception is only logged as a warning. Neither the database record nor the cached
        // dungeon is affected.
        try {
            // Create file in the world directory
            File configDir = world.getWorldFolder();
            File configFile = new File(configDir, "dungeon.yml");
            
            // Create the YAML configuration
            YamlConfiguration config = new YamlConfiguration();
            
            // Basic dungeon info
            config.set("id", dungeonId);
            // generateDungeonName is random, so the name written here can differ from the one
            // stored for the same dungeon.
            config.set("name", generateDungeonName(response.getTheme(), response.getStructure()));
            config.set("generation_time", System.currentTimeMillis());
            
            // Dungeon metadata
            config.set("theme", response.getTheme());
            config.set("biome", biome);
            config.set("structure", response.getStructure());
            config.set("orientation", response.getOrientation());
            config.set("description", response.getDescription());
            
            // Portal location
            config.set("portal.world", originalWorld);
            config.set("portal.x", x);
            config.set("portal.y", y);
            config.set("portal.z", z);
            
            // Boss information
            if (response.getBoss() != null) {
                config.set("boss.name", response.getBoss().getName());
                config.set("boss.type", response.getBoss().getType());
                if (response.getBoss().getAbilities() != null) {
                    config.set("boss.abilities", Arrays.asList(response.getBoss().getAbilities()));
                }
            }
            
            // Room types
            if (response.getRooms() != null) {
                config.set("room_types", Arrays.asList(response.getRooms()));
            }
            
            // Create empty sections for runtime-generated data
            config.createSection("rooms");
            config.createSection("traps");
            config.createSection("chests");
            
            // Save the configuration
            config.save(configFile);
            
            plugin.getLogger().info("Created dungeon.yml for dungeon #" + dungeonId);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to create dungeon.yml for dungeon #" + dungeonId, e);
        }
    }
    
    /**
     * Saves a dungeon that was already generated to the database
     * @param dungeonUuid Dungeon UUID
     * @param originalWorld Original world name
     * @param worldUuid Dungeon world UUID
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @param biome Biome name
     * @param response Dungeon generation response
     * @return Dungeon ID if successful, -1 if failed
     */
    public int saveOverworldDungeonToDatabase(UUID dungeonUuid, String originalWorld, String worldUuid, int x, int y, int z, 
            String biome, DungeonGenerationResponse response) {
        
        // Unlike saveDungeonToDatabase, the caller supplies y, and worldUuid is stored exactly as
        // given.
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // Generate a name for the dungeon
            String dungeonName = generateDungeonName(response.getTheme(), response.getStructure());
            
            // Insert dungeon record
            try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO dungeons (uuid, world, world_uuid, name, theme, biome, x_center, y_center, z_center, " +
                    "creation_time, last_accessed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                
                stmt.setString(1, dungeonUuid.toString());
                stmt.setString(2, originalWorld);
                stmt.setString(3, worldUuid);
                stmt.setString(4, dungeonName);
                stmt.setString(5, response.getTheme());
                stmt.setString(6, biome);
                stmt.setInt(7, x);
                stmt.setInt(8, y);
                stmt.setInt(9, z);
                stmt.setLong(10, System.currentTimeMillis());
                stmt.setLong(11, System.currentTimeMillis());
                
                stmt.executeUpdate();
                
                // Get the generated ID
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        int dungeonId = generatedKeys.getInt(1);
                        
                        // Create dungeon object and add to active dungeons
                        Dungeon dungeon = new Dungeon();
                        dungeon.setId(dungeonId);
                        dungeon.setUuid(dungeonUuid);
                        dungeon.setLocationWorld(originalWorld);
                        dungeon.setWorldUuid(worldUuid);
                        dungeon.setName(dungeonName);
                        dungeon.setTheme(response.getTheme());
                        dungeon.setBiome(biome);
                        dungeon.setX(x);
                        dungeon.setY(y);
                        dungeon.setZ(z);
                        dungeon.setCreationTime(System.currentTimeMillis());
                        dungeon.setLastAccessed(System.currentTimeMillis());
                        
                        // The dungeon is cached only when the insert and its generated key
                        // succeed. Otherwise -1 is returned and getDungeonById does not find it.
                        activeDungeons.put(dungeonId, dungeon);
                        
                        plugin.getLogger().info("Created new overworld dungeon #" + dungeonId + 
                                             ": " + dungeonName);
                        
                        return dungeonId;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error saving overworld dungeon", e);
        }
        
        return -1;
    }
}
