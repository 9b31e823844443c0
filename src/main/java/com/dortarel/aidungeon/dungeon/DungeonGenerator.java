/*
 * Builds underground dungeons for a Bukkit server. generateDungeon picks a theme from the biome,
 * probes the terrain for a solid, dry spot and records a GENERATING row. It then asks the Gemini
 * client for a JSON design and builds rooms, tunnels and a boss from it, using a built-in layout
 * when the request or the parse fails. Database work runs in async scheduler tasks while block
 * edits are scheduled onto the main thread; CompletableFutures chain the steps, so the returned
 * future completes only after the rooms are saved and the status reads ACTIVE. collapseDungeon
 * later replaces every block inside the room boxes, a batch per tick.
 */
package com.dortarel.aidungeon.dungeon;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.api.LightweightGeminiClient;
import com.dortarel.aidungeon.dungeon.blocks.BlockPaletteManager;
import com.dortarel.aidungeon.dungeon.boss.BossManager;
import com.dortarel.aidungeon.dungeon.features.FeatureGenerator;
import com.dortarel.aidungeon.dungeon.rooms.RoomBuilder;
import com.dortarel.aidungeon.dungeon.theme.ThemeSelector;
import com.dortarel.aidungeon.integration.CustomMobResolver;
import com.dortarel.aidungeon.model.Dungeon;
import com.dortarel.aidungeon.model.Room;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.util.Vector;

/**
 * Holds no per-dungeon state between calls: each generateDungeon call works on its own Dungeon
 * object, while the Random and the helper instances are shared by all calls.
 */
public class DungeonGenerator {

    private final AIDungeon plugin;
    private final DungeonManager dungeonManager;
    /**
     * Only callGeminiForDungeonDesign uses this client, and a failed future from it sends
     * generateDungeon down the fallback layout path.
     */
    private final LightweightGeminiClient geminiApiClient;
    // Used for random generation purposes
    private final Random random = new Random();
    // Used for resolving custom mob types
    @SuppressWarnings("unused")
    private final CustomMobResolver customMobResolver; 
    /**
     * The same instance is handed to roomBuilder in the constructor, so rooms and the tunnels
     * drawn here take their palettes from one manager.
     */
    private final BlockPaletteManager blockPaletteManager;
    private final FeatureGenerator featureGenerator;
    private final BossManager bossManager;
    private final RoomBuilder roomBuilder;
    private final ThemeSelector themeSelector;
    private final Gson gson;
    
    /**
     * Only these four arguments come from the caller; the palette, feature, boss, room and theme
     * helpers are created here, one set per generator.
     */
    public DungeonGenerator(AIDungeon plugin, DungeonManager dungeonManager, 
            LightweightGeminiClient geminiApiClient, CustomMobResolver customMobResolver) {
        this.plugin = plugin;
        this.dungeonManager = dungeonManager;
        this.geminiApiClient = geminiApiClient;
        this.customMobResolver = customMobResolver;
        this.blockPaletteManager = new BlockPaletteManager();
        this.featureGenerator = new FeatureGenerator(plugin);
        this.bossManager = new BossManager(plugin);
        this.roomBuilder = new RoomBuilder(plugin, blockPaletteManager);
        this.themeSelector = new ThemeSelector(plugin);
        // Using lenient JSON parsing
        this.gson = new GsonBuilder().setLenient().create();
    }
    
    /**
     * Generate a dungeon at the specified location
     * 
     * @param world The world to generate in
     * @param x The x coordinate
     * @param y The y coordinate
     * @param z The z coordinate
     * @param biomeType The biome type at this location
     * @return A CompletableFuture that resolves to the generated dungeon
     */
    public CompletableFuture<Dungeon> generateDungeon(World world, int x, int y, int z, String biomeType) {
        // Get a theme based on biome
        String theme = themeSelector.selectThemeForBiome(biomeType);
        
        // Special handling for pyramid/desert temple locations
        boolean isPyramidTheme = theme.toLowerCase().contains("pyramid") || 
                                 (theme.toLowerCase().contains("temple") && 
                                  biomeType.toLowerCase().contains("desert"));
        
        // Find a suitable location for the dungeon - must be under solid ground
        int surfaceY = world.getHighestBlockYAt(x, z);
        // The loop below overwrites this start value. If the loop finds no acceptable block, it
        // ends with groundY at 0, which the depth check then rejects.
        int groundY = surfaceY;
        
        // Make sure we're not starting in air or trees or other obstacles
        for (groundY = surfaceY; groundY > 0; groundY--) {
            // Scans downward from the highest block and stops at the first solid block that is not
            // leaves, log, fence, vine or snow. For a tree standing on grass, this passes the
            // canopy and trunk and stops on the grass.
            Material material = world.getBlockAt(x, groundY, z).getType();
            
            // Check for solid ground without vegetation/obstacles
            if (material.isSolid() && 
                !(material.name().contains("LEAVES") || 
                  material.name().contains("LOG") ||
                  material.name().contains("FENCE") ||
                  material.name().contains("VINE") ||
                  material.equals(Material.SNOW) ||
                  material.equals(Material.SNOW_BLOCK))) {
                break;
            }
        }
        
        // Require a more substantial depth below the ground level and check for continuous solid terrain
        if (groundY < 40 || !hasContinuousSolidTerrain(world, x, groundY, z, 5)) {
            // Rejects ground below Y 40, and ground without three consecutive solid blocks within
            // the five blocks from groundY down. The future completes with null rather than
            // exceptionally, so callers must check for null.
            plugin.getLogger().info("Location at " + x + "," + groundY + "," + z + " not suitable for dungeon: insufficient solid terrain");
            return CompletableFuture.completedFuture(null);
        }
        
        // Check if this is a water body
        if (isWaterArea(world, x, groundY, z, 10)) {
            // As with the terrain check, a water hit completes with null. No database row exists
            // yet, because the insert happens later.
            plugin.getLogger().info("Location at " + x + "," + groundY + "," + z + " not suitable for dungeon: water body detected");
            return CompletableFuture.completedFuture(null);
        }
        
        // Start the dungeon at a SAFE DEPTH BELOW GROUND for pyramids
        int dungeonY;
        // Example: theme "Desert Temple" in biome "DESERT" counts as a pyramid through the
        // temple-and-desert clause, while "Sand Pyramid" counts in any biome. Pyramid dungeons sit
        // 3 blocks under the ground with no lower clamp, e.g. groundY 70 gives 67.
        if (isPyramidTheme) {
            // For pyramids, start just below the ground
            dungeonY = groundY - 3;
        } else {
            // Start 20-50 blocks below ground for regular dungeons
            int minDepth = 20;
            int maxDepth = 50;
            // nextInt(30) yields 0..29, so the depth is 20..49, capped at groundY minus 10.
            // Example: groundY 64 and a roll of 25 give min(45, 54) = 45 and dungeonY 19, which
            // the clamp below raises to 20.
            int targetDepth = Math.min(minDepth + random.nextInt(maxDepth - minDepth), groundY - 10);
            
            dungeonY = groundY - targetDepth;

            // Never place the dungeon below Y=20
            dungeonY = Math.max(dungeonY, 20);
        }
        
        // Create dungeon object
        Dungeon dungeon = new Dungeon();
        // Sets only what the insert and the later steps read; the id is filled in once the insert
        // returns a generated key.
        dungeon.setWorldName(world.getName());
        dungeon.setBiomeType(biomeType);
        dungeon.setXCoord(x);
        dungeon.setYCoord(dungeonY);
        dungeon.setZCoord(z);
        dungeon.setCreatedAt(LocalDateTime.now());
        // The row stays GENERATING until updateDungeonStatus writes ACTIVE after the rooms are
        // saved, and the in-memory copy is switched only at that same point.
        dungeon.setStatus(Dungeon.Status.GENERATING);
        dungeon.setTheme(theme);
        
        // Store in database
        CompletableFuture<Dungeon> future = new CompletableFuture<>();
        
        // The insert runs off the main thread. The future is created before scheduling so the
        // caller gets it at once; the steps chained below complete it, normally or exceptionally.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The connection and statement close when this try block exits, right after the Gemini
            // request is started. saveRoomsToDB and updateDungeonStatus open their own connections
            // later.
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                        "INSERT INTO dungeons (world_name, biome_type, theme, x_coord, y_coord, z_coord, status) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?)", 
                        Statement.RETURN_GENERATED_KEYS)) {
                
                stmt.setString(1, dungeon.getWorldName());
                stmt.setString(2, dungeon.getBiomeType());
                stmt.setString(3, dungeon.getTheme());
                stmt.setInt(4, dungeon.getXCoord());
                stmt.setInt(5, dungeon.getYCoord());
                stmt.setInt(6, dungeon.getZCoord());
                // The status is stored as the enum's toString text, which is GENERATING at this
                // point.
                stmt.setString(7, dungeon.getStatus().toString());
                
                int affectedRows = stmt.executeUpdate();
                
                // Zero inserted rows, or a missing generated key below, ends generation with an
                // SQLException before any Gemini request or block change.
                if (affectedRows == 0) {
                    future.completeExceptionally(new SQLException("Creating dungeon failed, no rows affected."));
                    return;
                }
                
                try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        // The generated key becomes the dungeon id used for the room rows, the
                        // status update and the boss spawn.
                        dungeon.setId(generatedKeys.getInt(1));
                    } else {
                        future.completeExceptionally(new SQLException("Creating dungeon failed, no ID obtained."));
                        return;
                    }
                }
                
                // Request a dungeon design from Gemini
                CompletableFuture<String> dungeonDesignFuture = callGeminiForDungeonDesign(biomeType, theme, world.getSeed());
                
                // This callback runs on whatever thread completes the Gemini future, so it only
                // schedules the block work onto the main thread with runTask.
                dungeonDesignFuture.thenAccept((String dungeonDesign) -> {
                    // Schedule sync task
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // A reply that is not valid JSON still produces rooms, because
                        // createDungeonFromDesign switches to the fallback layout itself.
                        CompletableFuture<List<Room>> createFuture = createDungeonFromDesign(dungeon, world, dungeonDesign);
                        
                        createFuture.thenAccept((List<Room> rooms) -> {
                            // From here on, each continuation runs on the thread that completes
                            // the previous future; saveRoomsToDB and updateDungeonStatus complete
                            // theirs from async tasks.
                            CompletableFuture<Void> saveFuture = saveRoomsToDB(dungeon.getId(), rooms);
                            
                            saveFuture.thenRun(() -> {
                                CompletableFuture<Void> statusFuture = updateDungeonStatus(dungeon.getId(), Dungeon.Status.ACTIVE);
                                
                                statusFuture.thenRun(() -> {
                                    // Status and room list change in memory only after the ACTIVE
                                    // row update succeeded, so a caller never sees ACTIVE for a
                                    // dungeon whose row still reads GENERATING.
                                    dungeon.setStatus(Dungeon.Status.ACTIVE);
                                    dungeon.setRooms(rooms);
                                    
                                    future.complete(dungeon);
                                }).exceptionally(ex -> {
                                    // Each stage forwards its failure to the caller's future;
                                    // without these handlers a failed stage would leave that
                                    // future incomplete forever.
                                    future.completeExceptionally(ex);
                                    return null;
                                });
                            }).exceptionally(ex -> {
                                future.completeExceptionally(ex);
                                return null;
                            });
                        }).exceptionally(ex -> {
                            future.completeExceptionally(ex);
                            return null;
                        });
                    });      
                }).exceptionally((ex) -> {
                    // Fallback to simple generation if Gemini API fails
                    plugin.getLogger().log(Level.WARNING, "Gemini API error, using fallback generation: ", ex);
                    
                    // Reached when the Gemini future fails or when the thenAccept action above
                    // throws. The fallback layout is built on the main thread and then goes
                    // through the same save and status steps as the design path.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        CompletableFuture<List<Room>> fallbackFuture = createFallbackDungeon(dungeon, world);
                        
                        fallbackFuture.thenAccept((List<Room> rooms) -> {
                            CompletableFuture<Void> saveFuture = saveRoomsToDB(dungeon.getId(), rooms);
                            
                            saveFuture.thenRun(() -> {
                                CompletableFuture<Void> statusFuture = updateDungeonStatus(dungeon.getId(), Dungeon.Status.ACTIVE);
                                
                                statusFuture.thenRun(() -> {
                                    dungeon.setStatus(Dungeon.Status.ACTIVE);
                                    dungeon.setRooms(rooms);
                                    
                                    future.complete(dungeon);
                                }).exceptionally(fallbackEx -> {
                                    future.completeExceptionally(fallbackEx);
                                    return null;
                                });
                            }).exceptionally(fallbackEx -> {
                                future.completeExceptionally(fallbackEx);
                                return null;
                            });
                        }).exceptionally(fallbackEx -> {
                            future.completeExceptionally(fallbackEx);
                            return null;
                        });
                    });
                    // Returning null only ends the recovery stage; the caller's future is
                    // completed by the fallback chain, not by this value.
                    return null;
                });
                
            } catch (SQLException e) {
                // Only SQL failures from the insert land here. The Gemini call and all later steps
                // report through their own futures.
                future.completeExceptionally(e);
            }
        });
        
        // Returned before any database or block work has run; it later completes with the ACTIVE
        // dungeon or exceptionally.
        return future;
    }
    
    /**
     * Check if there is continuous solid terrain for at least specified depth
     */
    private boolean hasContinuousSolidTerrain(World world, int x, int y, int z, int depth) {
        // Checks y, y-1, down to y-(depth-1), and resets the run on any non-solid or vegetation
        // block. Example with depth 5: solid, air, solid, solid, solid returns true at the fifth
        // block, while solid, solid, air, solid, solid returns false.
        int continuousSolidBlocks = 0;
        int requiredSolidBlocks = 3; // Need at least 3 solid blocks below

        for (int i = 0; i < depth; i++) {
            Material material = world.getBlockAt(x, y - i, z).getType();

            if (material.isSolid() &&
                !(material.name().contains("LEAVES") ||
                  material.name().contains("LOG") ||
                  material.name().contains("FENCE") ||
                  material.equals(Material.SNOW) ||
                  material.equals(Material.SNOW_BLOCK))) {
                continuousSolidBlocks++;
                if (continuousSolidBlocks >= requiredSolidBlocks) {
                    return true;
                }
            } else {
                continuousSolidBlocks = 0;
            }
        }

        // Also false whenever depth is below 3, since the run can then never reach the required
        // count.
        return false;
    }

    /**
     * Check if the area around the location is a water body
     * 
     * @param world The world to check in
     * @param x The x coordinate
     * @param y The y coordinate
     * @param z The z coordinate
     * @param radius The radius to check
     * @return true if this is a water area, false otherwise
     */
    private boolean isWaterArea(World world, int x, int y, int z, int radius) {
        // Samples every second block on a square grid at height y only. With radius 10 the offsets
        // are -10, -8, ..., 10, giving 11 x 11 = 121 samples: 30 water hits (24.8%) pass, while 31
        // (25.6%) mark a water area.
        int waterBlocks = 0;
        int totalBlocks = 0;
        
        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                Material material = world.getBlockAt(x + dx, y, z + dz).getType();
                totalBlocks++;
                
                if (material.equals(Material.WATER) || 
                    material.equals(Material.ICE) || 
                    material.name().contains("OCEAN") || 
                    material.name().contains("WATER") ||
                    material.name().contains("SEAGRASS")) {
                    waterBlocks++;
                }
            }
        }
        
        // If more than 25% of the area is water, consider it a water area
        return (double) waterBlocks / totalBlocks > 0.25;
    }
    
    /**
     * Call Gemini API to generate a dungeon design
     */
    private CompletableFuture<String> callGeminiForDungeonDesign(String biomeType, String theme, long worldSeed) {
        // Build the prompt for Gemini
        StringBuilder prompt = new StringBuilder();
        // The JSON layout requested here is what createDungeonFromDesign passes on: the whole
        // object goes to roomBuilder and the "boss" member to bossManager.
        prompt.append("Generate a Minecraft dungeon design with the following specifications:\n");
        prompt.append("Biome Type: ").append(biomeType).append("\n");
        prompt.append("Theme: ").append(theme).append("\n");
        // The world seed only appears in the prompt text; nothing else in this method uses it.
        prompt.append("World Seed: ").append(worldSeed).append("\n\n");

        prompt.append("Requirements:\n");
        prompt.append("1. The dungeon must have between 5-15 rooms, including an entrance room and a boss room.\n");
        // createRoomConnections orders rooms by exactly these six type strings, and getRoomByType
        // matches "BOSS" exactly. Any other spelling sorts last and gets no boss.
        prompt.append("2. Each room should have a specific type (ONLY use one of these exact types: ENTRANCE, CORRIDOR, TRAP, TREASURE, PUZZLE, BOSS).\n");
        prompt.append("3. Room dimensions should be between 5x5x3 and 20x20x8 (width x length x height).\n");
        prompt.append("4. The rooms should connect logically with corridors/doorways.\n");
        prompt.append("5. Include monster spawners appropriate for the theme and biome.\n");
        prompt.append("6. Include treasure chest locations with loot rarity (common, uncommon, rare, epic).\n");
        prompt.append("7. Design a unique boss entity for the boss room.\n\n");

        prompt.append("IMPORTANT CONSTRAINTS:\n");
        // Entity and ability names returned by the model reach bossManager.spawnBoss unchanged
        // inside the boss object.
        prompt.append("- For the boss 'baseEntity' field, prefer using these valid entity types: ZOMBIE, SKELETON, SPIDER, CAVE_SPIDER, CREEPER, ENDERMAN, WITCH, BLAZE, WITHER_SKELETON, VINDICATOR, EVOKER, PILLAGER.\n");
        prompt.append("- For biome-specific bosses, suggest a thematic entity type that matches the biome's environment. Custom entity types can be used but may be substituted if not found.\n");
        prompt.append("- For the boss 'abilities' array, use these ability names: teleport, summon_minions, fire_aura, speed_boost, resistance, regeneration, slow_aura, frost_attack.\n");
        prompt.append("- Tailor the boss abilities to match the theme and biome - fire abilities for hot biomes, frost abilities for cold biomes, etc.\n\n");
        
        prompt.append("Return the dungeon design as a JSON object with the following structure:\n");
        prompt.append("{\n");
        prompt.append("  \"rooms\": [\n");
        prompt.append("    {\n");
        prompt.append("      \"roomType\": \"ENTRANCE/CORRIDOR/TRAP/TREASURE/PUZZLE/BOSS\",\n");
        prompt.append("      \"width\": number,\n");
        prompt.append("      \"height\": number,\n");
        prompt.append("      \"length\": number,\n");
        prompt.append("      \"relativePosition\": { \"x\": number, \"y\": number, \"z\": number },\n");
        prompt.append("      \"features\": [\n");
        prompt.append("        { \"type\": \"FEATURE_TYPE\", \"x\": number, \"y\": number, \"z\": number, \"data\": {...} }\n");
        prompt.append("      ]\n");
        prompt.append("    }\n");
        prompt.append("  ],\n");
        prompt.append("  \"boss\": {\n");
        prompt.append("    \"name\": \"Boss Name\",\n");
        prompt.append("    \"baseEntity\": \"ENTITY_TYPE\",\n");
        prompt.append("    \"health\": number,\n");
        prompt.append("    \"abilities\": [ \"ability1\", \"ability2\" ],\n");
        prompt.append("    \"drops\": [ { \"type\": \"ITEM_TYPE\", \"chance\": number } ]\n");
        prompt.append("  },\n");
        prompt.append("  \"description\": \"A brief description of the dungeon\"\n");
        prompt.append("}\n");
        
        // Call the Gemini API
        return geminiApiClient.generateContent(prompt.toString());
    }
    
    /**
     * Create dungeon structure based on Gemini's design
     */
    private CompletableFuture<List<Room>> createDungeonFromDesign(Dungeon dungeon, World world, String dungeonDesign) {
        // Called from a main-thread task, so the room building and boss spawning started here
        // begin on the main thread. The returned future follows roomBuilder's future.
        CompletableFuture<List<Room>> future = new CompletableFuture<>();
        
        try {
            if (plugin.getConfigManager().getConfig().getBoolean("debug.logApiCalls", false)) {
                plugin.getLogger().info("Received dungeon design from Gemini API: " + dungeonDesign);
            }
            
            // Parse the JSON response
            JsonObject design;
            try {
                // Use lenient parsing to handle malformed JSON
                JsonReader reader = new JsonReader(new StringReader(dungeonDesign));
                reader.setLenient(true);
                // Lenient reading accepts loose syntax such as unquoted names. A top-level value
                // that is not an object makes getAsJsonObject throw IllegalStateException; the
                // JsonSyntaxException handler does not catch that, so it reaches the outer catch
                // as a failure instead of a fallback.
                design = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (JsonSyntaxException e) {
                plugin.getLogger().log(Level.SEVERE, "Error parsing dungeon design JSON: ", e);
                plugin.getLogger().log(Level.SEVERE, "Invalid JSON: " + dungeonDesign);
                
                // Fallback if design parsing fails
                createFallbackDungeon(dungeon, world).thenAccept(future::complete)
                        .exceptionally(ex -> {
                            // Forwards the fallback's result or failure into this method's future,
                            // so callers see the same contract on both paths.
                            future.completeExceptionally(ex);
                            return null;
                        });
                // Returning early keeps the design-based build below from running without a parsed
                // design.
                return future;
            }

            // Build the dungeon using the design
            roomBuilder.buildDungeonFromDesign(dungeon, world, design)
                    .thenAccept(rooms -> {
                        // Create connections between rooms
                        createRoomConnections(world, rooms, dungeon, dungeon.getTheme());
                        
                        // Create boss mob based on boss data
                        Room bossRoom = getRoomByType(rooms, "BOSS");
                        // A design without a "boss" member, or a layout without a BOSS room,
                        // leaves the dungeon without a boss; the room list is still returned.
                        if (bossRoom != null && design.has("boss")) {
                            bossManager.spawnBoss(world, bossRoom, design.getAsJsonObject("boss"), dungeon.getId(), dungeon);
                        }
                        
                        // Completes only after the connections and boss spawn, so saveRoomsToDB
                        // receives the final room list.
                        future.complete(rooms);
                    }).exceptionally(ex -> {
                        plugin.getLogger().log(Level.SEVERE, "Error building dungeon: ", ex);
                        future.completeExceptionally(ex);
                        return null;
                    });
                    
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error creating dungeon from design: ", e);
            // Catches failures raised synchronously while starting the build, such as a non-object
            // JSON top level.
            future.completeExceptionally(e);
        }
        
        return future;
    }
    
    /**
     * Find a room with a specific type
     */
    private Room getRoomByType(List<Room> rooms, String roomType) {
        // Returns the first room in list order whose type matches exactly and case-sensitively, or
        // null when none does or the list is empty.
        for (Room room : rooms) {
            if (room.getRoomType().equals(roomType)) {
                return room;
            }
        }

        return null;
    }
    
    /**
     * Create a simple fallback dungeon if the API fails
     */
    private CompletableFuture<List<Room>> createFallbackDungeon(Dungeon dungeon, World world) {
        // Used both when the Gemini future fails and when its reply is not valid JSON.
        plugin.getLogger().info("Creating fallback dungeon for ID: " + dungeon.getId());
        
        // thenApply runs the connection and boss steps once roomBuilder's future completes; an
        // exception thrown in them completes the returned future exceptionally.
        return roomBuilder.buildFallbackDungeon(dungeon, world)
                .thenApply(rooms -> {
                    // Create connections between rooms
                    createRoomConnections(world, rooms, dungeon, dungeon.getTheme());
                    
                    // Create a simple boss in the boss room
                    Room bossRoom = getRoomByType(rooms, "BOSS");
                    if (bossRoom != null) {
                        // Fixed boss data with only a name, a base entity and health; no abilities
                        // or drops are given.
                        JsonObject simpleBossData = new JsonObject();
                        simpleBossData.addProperty("name", "Ancient Guardian");
                        simpleBossData.addProperty("baseEntity", "ZOMBIE");
                        simpleBossData.addProperty("health", 100.0);
                        
                        bossManager.spawnBoss(world, bossRoom, simpleBossData, dungeon.getId(), dungeon);
                    }
                    
                    return rooms;
                });
    }
    
    /**
     * Save rooms to the database
     */
    private CompletableFuture<Void> saveRoomsToDB(int dungeonId, List<Room> rooms) {
        // Inserts all rooms in one batch inside one transaction, then copies the generated keys
        // into the Room objects, so the list later set on the dungeon carries database ids.
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                        "INSERT INTO rooms (dungeon_id, room_type, x_coord, y_coord, z_coord, width, height, length) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 
                        Statement.RETURN_GENERATED_KEYS)) {
                
                // With autocommit off, the batch and the key read are committed together by the
                // commit below.
                conn.setAutoCommit(false);
                
                for (Room room : rooms) {
                    stmt.setInt(1, dungeonId);
                    stmt.setString(2, room.getRoomType());
                    stmt.setInt(3, room.getXCoord());
                    stmt.setInt(4, room.getYCoord());
                    stmt.setInt(5, room.getZCoord());
                    stmt.setInt(6, room.getWidth());
                    stmt.setInt(7, room.getHeight());
                    stmt.setInt(8, room.getLength());
                    stmt.addBatch();
                }
                
                stmt.executeBatch();
                
                // Get generated IDs
                ResultSet generatedKeys = stmt.getGeneratedKeys();
                // Keys are applied by position, the first key to rooms.get(0) and so on. If fewer
                // keys come back, the remaining rooms keep their previous id.
                for (int i = 0; generatedKeys.next() && i < rooms.size(); i++) {
                    rooms.get(i).setId(generatedKeys.getInt(1));
                }
                
                conn.commit();
                future.complete(null);
                
            } catch (SQLException e) {
                // The failure is logged here and also passed to the future, which generateDungeon
                // forwards to its caller.
                plugin.getLogger().log(Level.SEVERE, "Failed to save rooms to database: ", e);
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    /**
     * Update the status of a dungeon in the database
     */
    private CompletableFuture<Void> updateDungeonStatus(int dungeonId, Dungeon.Status status) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        // Runs off the main thread. The update count is not checked, so an id with no matching row
        // still completes normally.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                        "UPDATE dungeons SET status = ? WHERE id = ?")) {
                
                // Written in the same toString form the insert in generateDungeon uses.
                stmt.setString(1, status.toString());
                stmt.setInt(2, dungeonId);
                stmt.executeUpdate();
                
                future.complete(null);
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to update dungeon status: ", e);
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    /**
     * Collapse a dungeon by gradually replacing blocks
     */
    public CompletableFuture<Void> collapseDungeon(Dungeon dungeon, World world) {
        // A null room list throws at isEmpty inside this try, so the future completes
        // exceptionally.
        CompletableFuture<Void> future = new CompletableFuture<>();
        
        try {
            List<Room> rooms = dungeon.getRooms();
            // With no rooms nothing is scheduled, and the future completes at once.
            if (rooms.isEmpty()) {
                future.complete(null);
                return future;
            }
            
            // Create a list of all block positions
            List<Vector> blockPositions = new ArrayList<>();
            
            // Each box spans coord to coord + size - 1 on every axis; a 10 x 5 x 10 room adds 500
            // positions. Blocks shared by overlapping rooms are listed twice, and tunnel blocks
            // are not included.
            for (Room room : rooms) {
                for (int x = room.getXCoord(); x < room.getXCoord() + room.getWidth(); x++) {
                    for (int y = room.getYCoord(); y < room.getYCoord() + room.getHeight(); y++) {
                        for (int z = room.getZCoord(); z < room.getZCoord() + room.getLength(); z++) {
                            blockPositions.add(new Vector(x, y, z));
                        }
                    }
                }
            }
            
            // Shuffle for random collapse pattern
            Collections.shuffle(blockPositions);
            
            // Number of blocks to collapse per tick
            int blocksPerTick = plugin.getConfigManager().getConfig().getInt("performance.blocksPerTick", 20);
            
            // Number of ticks needed to collapse all blocks
            int totalTasks = (int) Math.ceil((double) blockPositions.size() / blocksPerTick);
            // Single-element arrays let the repeating lambda update the counter and read the task
            // id, since captured locals must be effectively final. Example: 500 positions at the
            // default 20 per tick give totalTasks 25.
            final int[] completedTasks = {0};
            final int[] collapseTaskId = {-1};
            
            // Schedule collapse task
            int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
                // Each run handles the slice from completed * blocksPerTick up to blocksPerTick
                // further, clipped to the list end; with 500 positions the 25th run covers
                // 480..499. A configured 0 yields empty slices and a totalTasks of
                // Integer.MAX_VALUE, so only the timeout ends the task.
                int startIndex = completedTasks[0] * blocksPerTick;
                int endIndex = Math.min(startIndex + blocksPerTick, blockPositions.size());
                
                for (int i = startIndex; i < endIndex; i++) {
                    Vector pos = blockPositions.get(i);
                    Block block = world.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
                    
                    // Replace with a more natural block
                    Material replacementMaterial = DungeonCollapser.getReplacementMaterial(world, pos);
                    block.setType(replacementMaterial);
                    
                    // Some particle effects
                    world.spawnParticle(Particle.CLOUD, 
                                      pos.getBlockX() + 0.5, 
                                      pos.getBlockY() + 0.5, 
                                      pos.getBlockZ() + 0.5, 
                                      3, 0.3, 0.3, 0.3, 0.05);
                }
                
                // Counted after the slice, so the check below compares finished runs with
                // totalTasks.
                completedTasks[0]++;
                
                // The task cancels itself once the last slice is done. The id is read from the
                // array because it is only known after scheduling returns.
                if (completedTasks[0] >= totalTasks) {
                    // Cancel this repeating task from within itself
                    Bukkit.getScheduler().cancelTask(collapseTaskId[0]);
                    future.complete(null);
                }
            }, 1L, 1L);
            // Stored right after scheduling. The first run is one tick later, so when this method
            // runs on the main thread the id is in place before the task can cancel itself.
            collapseTaskId[0] = taskId;
            
            // Set a timeout in case something goes wrong
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // After 6000 ticks an unfinished collapse is cancelled and the future still
                // completes normally, so callers cannot tell a timeout from a full collapse. A
                // finished collapse leaves this check with nothing to do.
                if (!future.isDone()) {
                    Bukkit.getScheduler().cancelTask(taskId);
                    future.complete(null);
                }
            }, 20 * 60 * 5); // 5 minute timeout
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error collapsing dungeon: ", e);
            future.completeExceptionally(e);
        }
        
        return future;
    }
    
    /**
     * Create connections between rooms based on room types
     */
    private void createRoomConnections(World world, List<Room> rooms, Dungeon dungeon, String theme) {
        // With fewer than two rooms there is nothing to join, and no tunnels are dug.
        if (rooms.size() < 2) return;
        
        plugin.getLogger().info("Creating connections between " + rooms.size() + " rooms for dungeon #" + dungeon.getId());
        
        // Sort rooms to ensure entrance is first and boss is last
        List<Room> sortedRooms = new ArrayList<>(rooms);
        // Sorting a copy leaves the caller's list in its original order, which saveRoomsToDB later
        // pairs with generated keys. List.sort is stable, so rooms of one type keep their order,
        // and unknown types go after BOSS. Example: TRAP, ENTRANCE, BOSS, CORRIDOR becomes
        // ENTRANCE, CORRIDOR, TRAP, BOSS.
        sortedRooms.sort(Comparator.comparingInt(room -> {
            String type = room.getRoomType();
            return switch (type) {
                case "ENTRANCE" -> 0;
                case "CORRIDOR" -> 1;
                case "TREASURE" -> 2;
                case "TRAP" -> 3;
                case "PUZZLE" -> 4;
                case "BOSS" -> 5;
                default -> 6;
            };
        }));
        
        // Connect rooms sequentially
        for (int i = 0; i < sortedRooms.size() - 1; i++) {
            // Joins only neighbours, giving a single chain where n rooms get n - 1 tunnels. The
            // tunnel into a BOSS room gets boss-style gates at the ends of its legs.
            Room currentRoom = sortedRooms.get(i);
            Room nextRoom = sortedRooms.get(i + 1);
            
            // Find optimal connection points between rooms
            ConnectionPoint connection = findBestConnectionPoint(currentRoom, nextRoom);

            createTunnelBetweenPoints(world, 
                                    connection.startX, connection.startY, connection.startZ,
                               connection.endX, connection.endY, connection.endZ, 
                               theme, nextRoom.getRoomType().equals("BOSS"));
        }
    }
    
    /**
     * Class to represent a connection point between two rooms
     */
    private static class ConnectionPoint {
        /**
         * Start lies on a wall of the first room and end on a wall of the second. The fields are
         * set once in the constructor and read directly by createRoomConnections.
         */
        int startX, startY, startZ;
        int endX, endY, endZ;
        double distance;
        
        ConnectionPoint(int startX, int startY, int startZ, int endX, int endY, int endZ) {
            this.startX = startX;
            this.startY = startY;
            this.startZ = startZ;
            this.endX = endX;
            this.endY = endY;
            this.endZ = endZ;
            // Straight-line distance, e.g. (0, 0, 0) to (3, 4, 0) gives 5; it is used only to pick
            // the shortest candidate.
            this.distance = Math.sqrt(Math.pow(endX - startX, 2) + Math.pow(endY - startY, 2) + Math.pow(endZ - startZ, 2));
        }
    }
    
    /**
     * Find the best connection point between two rooms
     * Only considers wall points away from floor, ceiling and corners
     */
    private ConnectionPoint findBestConnectionPoint(Room room1, Room room2) {
        // Pairs every interior point of one wall with every interior point of the facing-type wall
        // for four wall pairs, whatever side room2 lies on, and keeps the shortest pair. Interior
        // excludes the outer ring: a 3-tall room offers only y + 1, so a 5 x 5 x 3 room has 3
        // points per wall and each wall pair adds 9 candidates.
        List<ConnectionPoint> possibleConnections = new ArrayList<>();
        
        // X-axis walls (facing along X-axis)
        // Right wall of room1 to left wall of room2
        int room1RightX = room1.getXCoord() + room1.getWidth() - 1;
        // Cost grows with the product of both walls' point counts. Two 20 x 20 x 8 rooms have 6 x
        // 18 = 108 points per wall, giving 11664 candidates per wall pair and 46656 in total.
        for (int y = room1.getYCoord() + 1; y < room1.getYCoord() + room1.getHeight() - 1; y++) {
            for (int z = room1.getZCoord() + 1; z < room1.getZCoord() + room1.getLength() - 1; z++) {
                int room2LeftX = room2.getXCoord();
                for (int y2 = room2.getYCoord() + 1; y2 < room2.getYCoord() + room2.getHeight() - 1; y2++) {
                    for (int z2 = room2.getZCoord() + 1; z2 < room2.getZCoord() + room2.getLength() - 1; z2++) {
                        possibleConnections.add(new ConnectionPoint(room1RightX, y, z, room2LeftX, y2, z2));
                    }
                }
            }
        }
        
        // Left wall of room1 to right wall of room2
        int room1LeftX = room1.getXCoord();
        for (int y = room1.getYCoord() + 1; y < room1.getYCoord() + room1.getHeight() - 1; y++) {
            for (int z = room1.getZCoord() + 1; z < room1.getZCoord() + room1.getLength() - 1; z++) {
                int room2RightX = room2.getXCoord() + room2.getWidth() - 1;
                for (int y2 = room2.getYCoord() + 1; y2 < room2.getYCoord() + room2.getHeight() - 1; y2++) {
                    for (int z2 = room2.getZCoord() + 1; z2 < room2.getZCoord() + room2.getLength() - 1; z2++) {
                        possibleConnections.add(new ConnectionPoint(room1LeftX, y, z, room2RightX, y2, z2));
                    }
                }
            }
        }
        
        // Z-axis walls (facing along Z-axis)
        // Front wall of room1 to back wall of room2
        int room1FrontZ = room1.getZCoord();
        for (int y = room1.getYCoord() + 1; y < room1.getYCoord() + room1.getHeight() - 1; y++) {
            for (int x = room1.getXCoord() + 1; x < room1.getXCoord() + room1.getWidth() - 1; x++) {
                int room2BackZ = room2.getZCoord() + room2.getLength() - 1;
                for (int y2 = room2.getYCoord() + 1; y2 < room2.getYCoord() + room2.getHeight() - 1; y2++) {
                    for (int x2 = room2.getXCoord() + 1; x2 < room2.getXCoord() + room2.getWidth() - 1; x2++) {
                        possibleConnections.add(new ConnectionPoint(x, y, room1FrontZ, x2, y2, room2BackZ));
                    }
                }
            }
        }
        
        // Back wall of room1 to front wall of room2
        int room1BackZ = room1.getZCoord() + room1.getLength() - 1;
        // Last of the four pairings. Rooms under 3 blocks on the relevant axes give no interior
        // points; if no pairing adds any, the orElse joins both room centres at floor + 1. For
        // room1 at x 10, z 20, width 5 and length 7, that start is (12, y + 1, 23).
        for (int y = room1.getYCoord() + 1; y < room1.getYCoord() + room1.getHeight() - 1; y++) {
            for (int x = room1.getXCoord() + 1; x < room1.getXCoord() + room1.getWidth() - 1; x++) {
                int room2FrontZ = room2.getZCoord();
                for (int y2 = room2.getYCoord() + 1; y2 < room2.getYCoord() + room2.getHeight() - 1; y2++) {
                    for (int x2 = room2.getXCoord() + 1; x2 < room2.getXCoord() + room2.getWidth() - 1; x2++) {
                        possibleConnections.add(new ConnectionPoint(x, y, room1BackZ, x2, y2, room2FrontZ));
                    }
                }
            }
        }
        
        // Find connection with shortest distance - lowest distance means best connection
        return possibleConnections.stream()
                .min(Comparator.comparingDouble(c -> c.distance))
                .orElse(new ConnectionPoint(
                    room1.getXCoord() + room1.getWidth() / 2,
                    room1.getYCoord() + 1,
                    room1.getZCoord() + room1.getLength() / 2,
                    room2.getXCoord() + room2.getWidth() / 2,
                    room2.getYCoord() + 1,
                    room2.getZCoord() + room2.getLength() / 2
                ));
    }
    
    /**
     * Create an actual tunnel between two points
     * With theme-appropriate materials and proper openings
     */
    private void createTunnelBetweenPoints(World world, int x1, int y1, int z1, int x2, int y2, int z2, String theme, boolean isBossConnection) {
        // Digs an L-shaped tunnel at height y1 in two legs, first along the longer horizontal span
        // and then along the other axis at the end point's coordinate. When the points differ by
        // more than one block in Y, a ladder shaft of height maxY - minY is added at the end
        // point; y1 65 and y2 70 give ladders at 65..69.
        plugin.getLogger().info("Creating tunnel from (" + x1 + "," + y1 + "," + z1 + ") to (" + x2 + "," + y2 + "," + z2 + ")");

        // Calculate tunnel dimensions
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2);
        int maxY = Math.max(y1, y2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);

        // Determine tunnel orientation
        boolean isHorizontalXTunnel = (maxX - minX > maxZ - minZ);
        
        // Tunnel width - 3 blocks wide, 4 blocks tall (floor, two blocks of headroom, ceiling)
        int tunnelWidth = 3;
        // Because the floor sits at y1 - 1, height 4 leaves two air layers at y1 and y1 + 1, the
        // height of the chosen wall points.
        int tunnelHeight = 4;
        
        // Get theme-appropriate materials
        List<Material> palette = blockPaletteManager.getBlockPalette(
                world.getBiome(x1, y1, z1).toString(), theme);
        
        // Special door material for transitions between rooms
        Material doorMaterial = getDoorMaterialForTheme(theme, isBossConnection);
        
        // Draw the tunnel
        if (isHorizontalXTunnel) {
            // Horizontal tunnel in X direction
            for (int x = minX; x <= maxX; x++) {
                // Example: (10, 65, 20) to (30, 65, 24) has an X span of 20 over a Z span of 4, so
                // segments run x 10..30 at z 20, then z 20..24 at x 30. The segments at x 10, x
                // 30, z 20 and z 24 are ends and get doors.
                createTunnelSegment(world, x, y1, z1, tunnelWidth, tunnelHeight, true, palette, doorMaterial, x == minX || x == maxX, isBossConnection && (x == minX || x == maxX));
            }
            // Then along Z at the end point's X, up to the second opening
            for (int z = minZ; z <= maxZ && z1 != z2; z++) {
                // When both points share a Z the first leg already reaches x2, so this leg is
                // skipped.
                createTunnelSegment(world, x2, y1, z, tunnelWidth, tunnelHeight, false, palette, doorMaterial, z == minZ || z == maxZ, isBossConnection && (z == minZ || z == maxZ));
            }
        } else {
            // Horizontal tunnel in Z direction
            for (int z = minZ; z <= maxZ; z++) {
                // Also taken when the X and Z spans are equal.
                createTunnelSegment(world, x1, y1, z, tunnelWidth, tunnelHeight, false, palette, doorMaterial, z == minZ || z == maxZ, isBossConnection && (z == minZ || z == maxZ));
            }
            // Then along X at the end point's Z, up to the second opening
            for (int x = minX; x <= maxX && x1 != x2; x++) {
                createTunnelSegment(world, x, y1, z2, tunnelWidth, tunnelHeight, true, palette, doorMaterial, x == minX || x == maxX, isBossConnection && (x == minX || x == maxX));
            }
        }
        
        // If there's a vertical component, create a ladder where the tunnel meets the second opening
        if (maxY - minY > 1) {
            // Create vertical connection
            createVerticalConnection(world, x2, minY, z2, maxY - minY, palette);
        }
    }
    
    /**
     * Create a tunnel segment with proper walls, floor, ceiling and openings
     */
    private void createTunnelSegment(World world, int x, int y, int z, int width, int height, boolean isXAligned, List<Material> palette, Material doorMaterial, boolean isEndpoint, boolean isBossConnection) {
        // With width 3, halfWidth is 1 and the cross-section spans offsets -1..1. At dy 0 is the
        // floor and at dy 3 the ceiling; at dy 1..2 offsets of 1 either way become walls, leaving
        // a one-wide, two-high air passage at offset 0.
        int halfWidth = width / 2;
        int startY = y - 1; // Floor sits one block below the given Y
        
        if (isXAligned) {
            // Tunnel aligned along X axis
            for (int dy = 0; dy < height; dy++) {
                for (int dz = -halfWidth; dz <= halfWidth; dz++) {
                    // Each cell is first cleared to air, then overwritten if it is floor, ceiling
                    // or wall, so no earlier terrain remains in the cross-section. The palette
                    // must not be empty, or random.nextInt throws.
                    Block block = world.getBlockAt(x, startY + dy, z + dz);
                    
                    // Clear the space
                    block.setType(Material.AIR);

                    // Build walls, floors, ceilings
                    if (dy == 0) {
                        // Floor
                        world.getBlockAt(x, startY, z + dz).setType(palette.get(random.nextInt(palette.size())));
                    } else if (dy == height - 1) {
                        // Ceiling
                        world.getBlockAt(x, startY + height - 1, z + dz).setType(palette.get(random.nextInt(palette.size())));
                    } else if (Math.abs(dz) == halfWidth) {
                        // Side walls
                        world.getBlockAt(x, startY + dy, z + dz).setType(palette.get(random.nextInt(palette.size())));
                    }
                }
            }
            
            // Add doors at room boundaries
            if (isEndpoint && doorMaterial != Material.AIR) {
                // Boss ends get the wider gate instead of a door; startY is passed so the gate is
                // measured from the floor.
                if (isBossConnection) {
                    // Special boss room entrance
                    createBossRoomEntrance(world, x, startY, z, isXAligned, palette, doorMaterial);
                } else {
                    // Regular door
                    for (int dy = 1; dy < height - 1; dy++) {
                        // At an end segment the side walls at dy 1..2 are removed, opening a
                        // three-wide gap around the door column.
                        for (int dz = -1; dz <= 1; dz++) {
                            // Order matters here. The dz -1 cell at this height is cleared before
                            // dz 0, so the lever placeDoor puts at z - 1 is not removed
                            // afterwards; the dy 2, dz 0 cell is skipped because it holds the
                            // door's upper half.
                            if (dy == 1 && dz == 0) {
                                // Place door (both halves; a lever beside an iron door opens it)
                                placeDoor(world.getBlockAt(x, startY + dy, z + dz), world.getBlockAt(x, startY + dy, z - 1), doorMaterial);
                            } else if (dy != 2 || dz != 0) {
                                // Clear beside the door (its upper half stays)
                                world.getBlockAt(x, startY + dy, z + dz).setType(Material.AIR);
                            }
                        }
                    }
                }
            }
        } else {
            // Tunnel aligned along Z axis
            for (int dy = 0; dy < height; dy++) {
                // Same layout as the X-aligned branch, with the cross-section running along X.
                for (int dx = -halfWidth; dx <= halfWidth; dx++) {
                    Block block = world.getBlockAt(x + dx, startY + dy, z);
                    
                    // Clear the space
                    block.setType(Material.AIR);
                    
                    // Build walls, floors, ceilings
                    if (dy == 0) {
                        // Floor
                        world.getBlockAt(x + dx, startY, z).setType(palette.get(random.nextInt(palette.size())));
                    } else if (dy == height - 1) {
                        // Ceiling
                        world.getBlockAt(x + dx, startY + height - 1, z).setType(palette.get(random.nextInt(palette.size())));
                    } else if (Math.abs(dx) == halfWidth) {
                        // Side walls
                        world.getBlockAt(x + dx, startY + dy, z).setType(palette.get(random.nextInt(palette.size())));
                    }
                }
            }
            
            // Add doors at room boundaries
            if (isEndpoint && doorMaterial != Material.AIR) {
                if (isBossConnection) {
                    // Special boss room entrance
                    createBossRoomEntrance(world, x, startY, z, isXAligned, palette, doorMaterial);
                } else {
                    // Regular door
                    for (int dy = 1; dy < height - 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            // As in the X-aligned branch, dx -1 is cleared before the door and its
                            // lever at x - 1 are placed.
                            if (dy == 1 && dx == 0) {
                                // Place door (both halves; a lever beside an iron door opens it)
                                placeDoor(world.getBlockAt(x + dx, startY + dy, z), world.getBlockAt(x - 1, startY + dy, z), doorMaterial);
                            } else if (dy != 2 || dx != 0) {
                                // Clear beside the door (its upper half stays)
                                world.getBlockAt(x + dx, startY + dy, z).setType(Material.AIR);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Place a two-block door with its lower half at the given block; an iron door gets a lever on the floor beside it
     */
    private void placeDoor(Block lower, Block leverBlock, Material doorMaterial) {
        // Both halves are set with physics off, so the lone lower half is not broken by a block
        // update before the upper half exists. The upper block is then switched to the TOP half.
        Block upper = lower.getRelative(BlockFace.UP);
        lower.setType(doorMaterial, false);
        upper.setType(doorMaterial, false);
        // The cast needs a two-block material; every value from getDoorMaterialForTheme is a door.
        Bisected upperHalf = (Bisected) upper.getBlockData();
        upperHalf.setHalf(Bisected.Half.TOP);
        upper.setBlockData(upperHalf, false);
        
        // Only iron doors get a lever. It is attached to the floor in leverBlock, one step to the
        // negative side of the door in the tunnel's cross-section.
        if (doorMaterial == Material.IRON_DOOR) {
            leverBlock.setType(Material.LEVER, false);
            FaceAttachable lever = (FaceAttachable) leverBlock.getBlockData();
            lever.setAttachedFace(FaceAttachable.AttachedFace.FLOOR);
            leverBlock.setBlockData(lever, false);
        }
    }
    
    /**
     * Create a vertical connection (ladder) between levels
     */
    private void createVerticalConnection(World world, int x, int minY, int z, int height, List<Material> palette) {
        // Create a simple ladder shaft
        for (int dy = 0; dy < height; dy++) {
            // Clear space for vertical movement
            for (int dx = -1; dx <= 1; dx++) {
                // Clears a 3 x 3 column for each of height layers from minY, so a height of 5 from
                // minY 65 covers 65..69.
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(x + dx, minY + dy, z + dz).setType(Material.AIR);
                }
            }
            
            // Place ladder
            world.getBlockAt(x + 1, minY + dy, z).setType(Material.LADDER);

            // Make ladder face west
            Block ladderBlock = world.getBlockAt(x + 1, minY + dy, z);
            
            // The ladder stands at x + 1 inside the cleared column and is turned to face WEST; the
            // column at x + 2, outside the clearing, is left as it was.
            if (ladderBlock.getBlockData() instanceof Directional) {
                Directional directional = (Directional) ladderBlock.getBlockData();
                directional.setFacing(BlockFace.WEST);
                ladderBlock.setBlockData(directional);
            }
        }
    }

    /**
     * Create an enhanced entrance for boss room
     */
    private void createBossRoomEntrance(World world, int x, int y, int z, boolean isXAligned, List<Material> palette, Material doorMaterial) {
        // Make the entrance bigger and more theatrical
        if (isXAligned) {
            // y is the tunnel floor, so dy 1..3 reach floor + 1 to floor + 3, the last being the
            // tunnel ceiling. Offsets within 1 are cleared and offsets of 2 become palette
            // pillars, and at dy 3 the whole row turns to palette. The three centre cells at dy 3
            // are then replaced with iron bars, leaving a three-wide, two-high opening under a bar
            // lintel.
            for (int dy = 1; dy < 4; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dz) <= 1) {
                        // Clear the passage
                        world.getBlockAt(x, y + dy, z + dz).setType(Material.AIR);
                    }
                    
                    if (Math.abs(dz) == 2 || dy == 3) {
                        // Make decorative arch or gate
                        world.getBlockAt(x, y + dy, z + dz).setType(palette.get(random.nextInt(palette.size())));
                    }
                }
            }
            
            // Place iron bars across the top of the entrance
            world.getBlockAt(x, y + 3, z).setType(Material.IRON_BARS);
            world.getBlockAt(x, y + 3, z - 1).setType(Material.IRON_BARS);
            world.getBlockAt(x, y + 3, z + 1).setType(Material.IRON_BARS);
        } else {
            // Mirror of the branch above, with the gate laid across X.
            for (int dy = 1; dy < 4; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    if (Math.abs(dx) <= 1) {
                        // Clear the passage
                        world.getBlockAt(x + dx, y + dy, z).setType(Material.AIR);
                    }
                    
                    if (Math.abs(dx) == 2 || dy == 3) {
                        // Make decorative arch or gate
                        world.getBlockAt(x + dx, y + dy, z).setType(palette.get(random.nextInt(palette.size())));
                    }
                }
            }
            
            // Place iron bars across the top of the entrance
            world.getBlockAt(x, y + 3, z).setType(Material.IRON_BARS);
            world.getBlockAt(x - 1, y + 3, z).setType(Material.IRON_BARS);
            world.getBlockAt(x + 1, y + 3, z).setType(Material.IRON_BARS);
        }
    }
    
    /**
     * Get an appropriate door material based on the dungeon theme
     */
    private Material getDoorMaterialForTheme(String theme, boolean isBossConnection) {
        // Boss ends are built by createBossRoomEntrance, not placeDoor, so for them this value
        // only has to be something other than AIR.
        if (isBossConnection) {
            return Material.IRON_DOOR; // Iron door for boss rooms
        }
        
        // Lower-casing makes the keyword tests case-insensitive; only the local parameter is
        // reassigned.
        theme = theme.toLowerCase();
        
        // Checks run in order and the first keyword hit wins: "Jungle Temple" returns IRON_DOOR
        // through "temple" before the jungle test is reached, and a theme with none of the
        // keywords gets OAK_DOOR. Iron results also get a floor lever in placeDoor.
        if (theme.contains("ancient") || theme.contains("temple")) {
            return Material.IRON_DOOR;
        } else if (theme.contains("mine") || theme.contains("dwarven")) {
            return Material.DARK_OAK_DOOR;
        } else if (theme.contains("haunted") || theme.contains("cursed")) {
            return Material.DARK_OAK_DOOR;
        } else if (theme.contains("wizard") || theme.contains("laboratory")) {
            return Material.WARPED_DOOR;
        } else if (theme.contains("jungle") || theme.contains("tribal")) {
            return Material.JUNGLE_DOOR;
        } else {
            return Material.OAK_DOOR;
        }
    }
}
