package com.dortarel.aidungeon.generation;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.gemini.DungeonGenerationResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Creates above-ground single-structure dungeons within existing overworld terrain.
 */
public class OverworldStructureGenerator {
    private final AIDungeon plugin;
    private final DungeonGenerator dungeonGenerator;
    
    /**
     * Creates a new overworld structure generator.
     * 
     * @param plugin The plugin instance
     * @param dungeonGenerator The dungeon generator
     */
    public OverworldStructureGenerator(AIDungeon plugin, DungeonGenerator dungeonGenerator) {
        this.plugin = plugin;
        this.dungeonGenerator = dungeonGenerator;
    }
    
    /**
     * Checks if a dungeon should be built in the overworld rather than underground.
     * 
     * @param response The dungeon generation response
     * @return True if the dungeon should be built above ground
     */
    public boolean shouldBuildInOverworld(DungeonGenerationResponse response) {
        // A null response means no overworld build; the caller gets false rather than an
        // exception.
        if (response == null) return false;
        
        // Check orientation from response
        String orientation = response.getOrientation();
        String structure = response.getStructure();
        
        // Orientation is compared ignoring case, but structure below is a case-sensitive substring
        // match, so "ruined tower" counts. Either match alone is enough.
        boolean orientationMatch = orientation != null && 
                (orientation.equalsIgnoreCase("aboveground") || 
                 orientation.equalsIgnoreCase("surface"));
        
        boolean structureMatch = structure != null && 
                (structure.contains("tower") ||
                 structure.contains("mansion") || 
                 structure.contains("temple") ||
                 structure.contains("castle"));
        
        return orientationMatch || structureMatch;
    }
    
    /**
     * Checks if AIDungeon is allowed in this world.
     * 
     * @param worldName The name of the world to check
     * @return True if allowed, false otherwise
     */
    public boolean isAllowedInWorld(String worldName) {
        // Don't spawn structures in creative, plot or minigame worlds
        if (worldName.toLowerCase().contains("creative") || 
            worldName.toLowerCase().contains("plot") ||
            worldName.toLowerCase().contains("minigame")) {
            // Names are matched by substring of the lower-cased name, so "Plots_2" or
            // "old_creative" are rejected too. This is logged on every rejected call.
            plugin.getLogger().info("Structures disabled in world: " + worldName);
            return false;
        }
        return true;
    }
    
    /**
     * Validates if the given location is suitable for generating a structure.
     * This performs several checks to ensure the area is clear and available.
     * 
     * @param worldName The world name
     * @param x X coordinate
     * @param z Z coordinate
     * @return True if the location is valid for structure generation
     */
    public boolean validateLocation(String worldName, int x, int z) {
        // First check if AIDungeon is allowed in this world
        if (!isAllowedInWorld(worldName)) {
            return false;
        }
        
        // An unknown or unloaded world name gives null and counts as invalid. These cheap checks
        // run before the terrain scans below, which read many blocks.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return false;
        }
        
        // Check if location is near any loaded players
        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            // Only horizontal distance counts, and comparing squares avoids a square root. A
            // player offset by (30, 40) is exactly 50 blocks away (900 + 1600 = 2500) and does not
            // block generation.
            double distanceSquared = Math.pow(playerLoc.getX() - x, 2) + Math.pow(playerLoc.getZ() - z, 2);
            
            // If any player is closer than 50 blocks, avoid generation
            if (distanceSquared < 2500) { // 50 squared
                return false;
            }
        }
        
        // Check for water in search radius
        int searchSize = 20;
        // The min and max are seeded with the centre column's surface.
        int surfaceY = findSurfaceY(world, x, z);
        
        // Check for flat area
        int highestPoint = surfaceY;
        int lowestPoint = surfaceY;
        
        // Check surface blocks in a grid
        for (int dx = -searchSize/2; dx <= searchSize/2; dx += 2) {
            // dx and dz run from -10 to 10 in steps of 2, giving an 11 × 11 grid of 121 columns.
            // Each column's surface is scanned from the top down.
            for (int dz = -searchSize/2; dz <= searchSize/2; dz += 2) {
                int y = findSurfaceY(world, x + dx, z + dz);
                
                if (y > highestPoint) {
                    highestPoint = y;
                }
                
                if (y < lowestPoint) {
                    lowestPoint = y;
                }
                
                // Check if there's water (the surface search passes over it, so look at the top block)
                if (world.getHighestBlockAt(x + dx, z + dz).getType() == Material.WATER) {
                    return false;
                }
            }
        }
        
        // If height difference is too great, area isn't flat enough
        int heightDifference = highestPoint - lowestPoint;
        // Up to 5 blocks between the highest and lowest sample is accepted. Samples spanning 64 to
        // 70 (difference 6) are rejected.
        if (heightDifference > 5) {
            return false;
        }
        
        // Check for existing player structures
        if (hasPlayerStructures(world, x, z)) {
            return false;
        }
        
        // If we passed all checks, location is valid
        return true;
    }
    
    /**
     * Finds the surface Y level at the given X,Z coordinates.
     * 
     * @param world The world to search in
     * @param x X coordinate
     * @param z Z coordinate
     * @return The Y level of the surface
     */
    public int findSurfaceY(World world, int x, int z) {
        // Start from sky and go down
        for (int y = world.getMaxHeight() - 1; y > 0; y--) {
            // Returns the first air block resting on something that is neither air, water nor
            // leaves, one above the ground. Leaves are passed over so tree canopies don't count as
            // ground. A column topped by water never matches at its surface.
            Block block = world.getBlockAt(x, y, z);
            Block blockBelow = world.getBlockAt(x, y - 1, z);
            
            if (block.getType().isAir() && !blockBelow.getType().isAir() && 
                    blockBelow.getType() != Material.WATER && 
                    !blockBelow.getType().name().contains("LEAVES")) {
                return y;
            }
        }
        
        // Also reached when the scan bottoms out. The loop stops at y = 1, so y - 1 never goes
        // below 0.
        return 64; // Default to sea level if nothing found
    }
    
    /**
     * Checks if there are player-built structures in the area.
     * Uses simple heuristics to identify likely player structures.
     * 
     * @param world The world to check in
     * @param centerX Center X coordinate
     * @param centerZ Center Z coordinate
     * @return True if player structures are detected
     */
    public boolean hasPlayerStructures(World world, int centerX, int centerZ) {
        // Samples 21 × 14 × 21 = 6174 blocks. dx and dz run from -20 to 20 in steps of 2, and dy
        // from -10 to 29 in steps of 3, each relative to that column's own surface.
        int checkRadius = 20; // Check within 20 blocks
        int maxPlayerBlocks = 10; // Allow up to this many player blocks before considering area as player-built
        int playerBlockCount = 0;
        
        // Sample a grid of blocks around the surface
        for (int dx = -checkRadius; dx <= checkRadius; dx += 2) {
            for (int dy = -10; dy <= 30; dy += 3) { // Check levels below and above ground
                for (int dz = -checkRadius; dz <= checkRadius; dz += 2) {
                    int x = centerX + dx;
                    int y = findSurfaceY(world, x, centerZ + dz) + dy;
                    if (y < 0 || y > 255) continue; // Skip invalid Y levels
                    
                    int z = centerZ + dz;
                    Block block = world.getBlockAt(x, y, z);
                    
                    // Check if this is a likely player-placed block
                    if (isLikelyPlayerBuilt(block)) {
                        playerBlockCount++;
                        // Returns on the 11th match, so up to 10 scattered workstations or beds
                        // are tolerated.
                        if (playerBlockCount > maxPlayerBlocks) {
                            return true; // Too many player blocks, consider area as player-built
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Determines if a block is likely player-built.
     * 
     * @param block The block to check
     * @return True if the block is likely player-built
     */
    private boolean isLikelyPlayerBuilt(Block block) {
        // Any material whose name contains BED counts, which covers beds of every colour.
        Material type = block.getType();
        
        // Material types that are commonly used for building but not usually generated naturally
        return type == Material.CHEST || 
               type == Material.FURNACE || 
               type == Material.CRAFTING_TABLE ||
               type == Material.ENCHANTING_TABLE ||
               type == Material.ANVIL ||
               type == Material.BREWING_STAND ||
               type == Material.LECTERN ||
               type == Material.SMOKER ||
               type == Material.BLAST_FURNACE ||
               type == Material.BOOKSHELF ||
               type == Material.ENDER_CHEST ||
               type == Material.DAYLIGHT_DETECTOR ||
               type.name().contains("BED");
    }
    
    /**
     * Generates an overworld structure at the specified location.
     * 
     * @param worldName The world name
     * @param x X coordinate
     * @param z Z coordinate
     * @param biome The biome name
     * @param response The AI-generated response
     * @return Future with the generated dungeon ID if successful
     */
    public CompletableFuture<Integer> generateStructure(String worldName, int x, int z, 
                                                      String biome, DungeonGenerationResponse response) {
        // Every failure path completes with -1 rather than exceptionally, so callers test the
        // value instead of handling an exception.
        CompletableFuture<Integer> future = new CompletableFuture<>();
        
        // Determine structure type from response
        String structureType = deriveStructureType(response.getStructure(), response.getTheme());
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            future.complete(-1);
            return future;
        }
        
        // The surface is read here on the calling thread. The code below runs when the design
        // future completes, which may be off the main thread.
        int surfaceY = findSurfaceY(world, x, z);
        
        // Generate the structure using Gemini
        plugin.getGeminiClient().generateBuildingStructure(response.getTheme(), biome, structureType)
            .thenAccept(buildingDesign -> {
                try {
                    // Save dungeon to database and build the structure
                    UUID dungeonUuid = UUID.randomUUID();
                    // The record is saved before building; a positive id means the save succeeded.
                    int dungeonId = dungeonGenerator.saveOverworldDungeonToDatabase(dungeonUuid, worldName, world.getUID().toString(), x, surfaceY, z, biome, response);
                    
                    if (dungeonId > 0) {
                        // Build the structure in the world
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // Block placement is scheduled onto the main server thread, as Bukkit
                            // world edits require.
                            DynamicStructureBuilder builder = new DynamicStructureBuilder(plugin, world);
                            boolean success = builder.buildStructure(x, surfaceY, z, buildingDesign, response.getTheme());
                            
                            if (success) {
                                plugin.getLogger().info("Built overworld structure #" + dungeonId + 
                                                     " at " + worldName + " (" + x + ", " + surfaceY + ", " + z + ")");
                                future.complete(dungeonId);
                            } else {
                                plugin.getLogger().warning("Failed to build overworld structure #" + dungeonId);
                                future.complete(-1);
                            }
                        });
                    } else {
                        future.complete(-1);
                    }
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Error generating overworld structure", e);
                    future.complete(-1);
                }
            })
            .exceptionally(ex -> {
                // Reached when the design request itself fails. Errors inside the callback are
                // caught by its own try block.
                plugin.getLogger().log(Level.SEVERE, "Error generating building structure design", ex);
                future.complete(-1);
                return null;
            });
        
        return future;
    }
    
    /**
     * Derives a structure type from the AI response.
     * 
     * @param structure The structure description
     * @param theme The dungeon theme
     * @return A simpler structure type
     */
    private String deriveStructureType(String structure, String theme) {
        // The theme is consulted only when structure is null or empty. Checks run in order, so a
        // theme containing both "ancient" and "wizard" gives "temple".
        if (structure == null || structure.isEmpty()) {
            // Default based on theme
            if (theme != null && !theme.isEmpty()) {
                if (theme.contains("ancient") || theme.contains("temple"))
                    return "temple";
                if (theme.contains("wizard"))
                    return "tower";
                if (theme.contains("bandit") || theme.contains("hideout"))
                    return "outpost";
                if (theme.contains("mansion") || theme.contains("haunted"))
                    return "mansion";
            }
            return "building";
        }
        
        // The first match wins: "temple tower" yields "tower".
        if (structure.contains("tower"))
            return "tower";
        if (structure.contains("temple"))
            return "temple";
        if (structure.contains("mansion") || structure.contains("manor"))
            return "mansion";
        if (structure.contains("castle"))
            return "castle";
        if (structure.contains("cottage") || structure.contains("house"))
            return "cottage";
        if (structure.contains("shrine"))
            return "shrine";
        if (structure.contains("outpost"))
            return "outpost";
        
        return structure; // Use as-is if not matching any known type
    }
}
