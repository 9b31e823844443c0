package com.dortarel.aidungeon.generation;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.models.Dungeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Builds dungeon entrance portals with theme-specific designs
 */
public class PortalBuilder {
    private final AIDungeon plugin;
    /**
     * Shared by the ruins and mine builders, so their layouts differ on each build.
     */
    private final Random random = new Random();
    /**
     * Keys are normalized theme names. Each array must hold at least three materials, because the
     * builders read indices 0, 1 and 2 directly. The "default" entry must stay, since every lookup
     * falls back to it through getOrDefault.
     */
    private final Map<String, Material[]> portalMaterials = new HashMap<>();
    
    public PortalBuilder(AIDungeon plugin) {
        this.plugin = plugin;
        initPortalMaterials();
    }
    
    /**
     * Initialize theme-specific materials for portal construction
     */
    private void initPortalMaterials() {
        // Ancient temple theme
        portalMaterials.put("ancient_temple", new Material[]{
            Material.SANDSTONE, Material.CHISELED_SANDSTONE, Material.CUT_SANDSTONE
        });
        
        // Abandoned mine theme
        portalMaterials.put("abandoned_mine", new Material[]{
            Material.STONE, Material.COBBLESTONE, Material.MOSSY_COBBLESTONE
        });
        
        // Ice/Glacial theme
        portalMaterials.put("ice", new Material[]{
            Material.PACKED_ICE, Material.BLUE_ICE, Material.SNOW_BLOCK
        });
        // Same materials as "ice". Both keys exist because material lookup is an exact match on
        // the normalized theme, while style selection accepts either word as a substring.
        portalMaterials.put("glacial", new Material[]{
            Material.PACKED_ICE, Material.BLUE_ICE, Material.SNOW_BLOCK
        });
        
        // Cave theme
        portalMaterials.put("cave", new Material[]{
            Material.STONE, Material.COBBLESTONE, Material.ANDESITE
        });
        
        // Forest theme
        portalMaterials.put("forest", new Material[]{
            Material.OAK_LOG, Material.SPRUCE_LOG, Material.OAK_PLANKS
        });
        
        // Underwater theme
        portalMaterials.put("underwater", new Material[]{
            Material.PRISMARINE, Material.PRISMARINE_BRICKS, Material.DARK_PRISMARINE
        });
        
        // Volcanic theme
        portalMaterials.put("volcanic", new Material[]{
            Material.BLACKSTONE, Material.POLISHED_BLACKSTONE, Material.MAGMA_BLOCK
        });
        
        // Wizard tower theme
        portalMaterials.put("wizard", new Material[]{
            Material.PURPLE_TERRACOTTA, Material.PURPUR_BLOCK, Material.PURPUR_PILLAR
        });
        
        // Ruins theme
        portalMaterials.put("ruins", new Material[]{
            Material.STONE_BRICKS, Material.MOSSY_STONE_BRICKS, Material.CRACKED_STONE_BRICKS
        });
        
        // Tower theme
        portalMaterials.put("tower", new Material[]{
            Material.STONE_BRICKS, Material.POLISHED_ANDESITE, Material.CHISELED_STONE_BRICKS
        });
        
        // Default theme
        portalMaterials.put("default", new Material[]{
            Material.STONE_BRICKS, Material.CHISELED_STONE_BRICKS, Material.STONE
        });
        
        plugin.getLogger().info("Initialized portal materials with " + portalMaterials.size() + " themes: " + 
                String.join(", ", portalMaterials.keySet()));
    }
    
    /**
     * Build a portal entrance to a dungeon
     * @param location The location to place the portal
     * @param dungeon The dungeon data
     * @return True if portal was built successfully
     */
    public boolean buildPortal(Location location, Dungeon dungeon) {
        // Returns false only when the location has no world; every builder returns true.
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        
        // Find a suitable location for the portal if possible
        location = findSuitablePortalLocation(location);
        
        // Check if a portal already exists at this location
        if (portalExistsAtLocation(location)) {
            // Just register it if it already exists
            plugin.getLogger().info("Portal for dungeon #" + dungeon.getId() + " already exists at this location.");
            // Registration uses the relocated spot. A second dungeon sent to the same spot is
            // registered against the existing structure, and nothing new is built.
            plugin.getPortalManager().registerPortal(
                    world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), dungeon.getId());
            return true;
        }
        
        // Get the theme and normalize it
        String requestedTheme = dungeon.getTheme();
        plugin.getLogger().info("Building portal for theme: '" + requestedTheme + "'");
        // Style selection below matches substrings of this key, but material lookup needs an exact
        // key in portalMaterials. For example "Desert Ruins" becomes "desert_ruins": the style is
        // pyramid because "desert" is tested before "ruin", and the materials fall back to
        // "default".
        String normalizedTheme = normalizeThemeKey(requestedTheme);
        
        // Determine best portal style based on theme
        String portalStyle = getPortalStyleForTheme(normalizedTheme);
        plugin.getLogger().info("Building portal with style: " + portalStyle + " for theme: " + normalizedTheme);
        
        // Build portal based on style
        switch (portalStyle) {
            // Each builder clears its own box, places tagged purple glass and registers the portal
            // with the portal manager.
            case "pyramid":
                return buildPyramidPortal(location, dungeon, normalizedTheme);
            case "igloo":
                return buildIglooPortal(location, dungeon, normalizedTheme);
            case "mine":
                return buildMinePortal(location, dungeon, normalizedTheme);
            case "tower":
                return buildTowerPortal(location, dungeon, normalizedTheme);
            case "ruins":
                return buildRuinsPortal(location, dungeon, normalizedTheme);
            default:
                return buildStandardPortal(location, dungeon, normalizedTheme);
        }
    }
    
    /**
     * Find a suitable location for a portal, avoiding floating areas or trees
     * @param originalLocation The original location
     * @return A better location for the portal
     */
    private Location findSuitablePortalLocation(Location originalLocation) {
        World world = originalLocation.getWorld();
        if (world == null) {
            return originalLocation;
        }
        
        // Original coordinates
        int x = originalLocation.getBlockX();
        int z = originalLocation.getBlockZ();
        
        // First, get the actual highest block
        int y = world.getHighestBlockYAt(x, z);
        
        // Check if we're actually at ground level or in the air
        Block highestBlock = world.getBlockAt(x, y-1, z);
        
        // If we're floating, find the actual ground
        if (highestBlock.getType() == Material.AIR || y > 120) {
            // A spot counts as floating when the block under the top is air or the top is above
            // 120. If the top is above 120 but the ground beneath is solid, the scan below stops
            // at once and y is kept.
            plugin.getLogger().warning("Potential air portal detected at " + x + ", " + y + ", " + z);
            
            // Scan downward to find actual ground
            int actualY = y;
            // The scan never goes below 40. Reaching 40 counts as failure and leads to the wider
            // search.
            while (actualY > 40 && world.getBlockAt(x, actualY - 1, z).getType() == Material.AIR) {
                actualY--;
            }
            
            // If we found ground that makes sense, use it
            if (actualY > 40 && world.getBlockAt(x, actualY - 1, z).getType() != Material.AIR) {
                plugin.getLogger().info("Found actual ground at " + x + ", " + actualY + ", " + z);
                y = actualY;
            } else {
                // We need to search more systematically
                plugin.getLogger().info("Searching for ground near " + x + ", " + z);
                // findNearestSolidGround always returns a location, so this branch always ends the
                // method and the tree check below is skipped.
                Location groundLocation = findNearestSolidGround(world, x, z);
                if (groundLocation != null) {
                    return groundLocation;
                }
            }
        }
        
        // Check if we're on a tree 
        if (isOnTree(world, x, y, z)) {
            plugin.getLogger().info("Original portal location appears to be on a tree. Finding suitable ground...");
            
            // Search in expanding circles for a better spot
            for (int radius = 5; radius <= 20; radius += 5) {
                // Offsets step by 5, so each ring is a sparse grid. The skip keeps only points
                // where |dx| or |dz| is at least radius-3. At radius 5 only the centre is skipped;
                // at radius 10, points with both offsets in {0, ±5} are skipped.
                for (int dx = -radius; dx <= radius; dx += 5) {
                    for (int dz = -radius; dz <= radius; dz += 5) {
                        // Skip center points we've already checked
                        if (Math.abs(dx) < radius - 3 && Math.abs(dz) < radius - 3) {
                            continue;
                        }
                        
                        int newX = x + dx;
                        int newZ = z + dz;
                        // Candidates take the raw highest-block y with no floating check.
                        // isSuitableGround still requires a solid block beneath.
                        int newY = world.getHighestBlockYAt(newX, newZ);
                        
                        // If this spot is better, use it!
                        if (!isOnTree(world, newX, newY, newZ) && 
                            isSuitableGround(world, newX, newY, newZ)) {
                            plugin.getLogger().info("Found suitable ground at: " + newX + ", " + newY + ", " + newZ);
                            return new Location(world, newX, newY, newZ);
                        }
                    }
                }
            }
        }
        
        // Make sure we've got solid ground under us
        Block groundBlock = world.getBlockAt(x, y - 1, z);
        if (!groundBlock.getType().isSolid()) {
            // Ground that is not solid, such as water or air, triggers the wide search.
            plugin.getLogger().warning("No solid ground at selected location. Finding alternative...");
            Location groundLocation = findNearestSolidGround(world, x, z);
            if (groundLocation != null) {
                return groundLocation;
            }
        }
        
        // If original location was good, use it
        return new Location(world, x, y, z);
    }
    
    /**
     * Find the nearest solid ground at reasonable elevation
     */
    private Location findNearestSolidGround(World world, int startX, int startZ) {
        // Search in expanding circles
        for (int radius = 5; radius <= 50; radius += 5) {
            // Offsets step by 3 starting at -radius, so they are not symmetric: at radius 5 they
            // are -5, -2, 1 and 4. The band test keeps points whose squared distance lies between
            // (radius-5)² and radius², so neighbouring rings share only their boundary.
            for (int dx = -radius; dx <= radius; dx += 3) {
                for (int dz = -radius; dz <= radius; dz += 3) {
                    // Skip center points we've already checked
                    if (dx*dx + dz*dz < (radius-5)*(radius-5) || dx*dx + dz*dz > radius*radius) {
                        continue;
                    }
                    
                    int x = startX + dx;
                    int z = startZ + dz;
                    
                    // Try to find solid ground
                    int y = world.getHighestBlockYAt(x, z);
                    
                    // Scan down to find actual ground
                    boolean foundGround = false;
                    // Looks at most 5 blocks down from the top (checkY from y to y-4, testing the
                    // block beneath each) and gives up at 40. Leaves never count as ground.
                    for (int checkY = y; checkY > y - 5; checkY--) {
                        if (checkY <= 40) break; // Below sea level, probably not what we want
                        
                        Block block = world.getBlockAt(x, checkY-1, z);
                        if (block.getType().isSolid() && !block.getType().name().contains("LEAVES")) {
                            y = checkY;
                            foundGround = true;
                            break;
                        }
                    }
                    
                    // If we found suitable ground, return it
                    if (foundGround && isSuitableGround(world, x, y, z)) {
                        plugin.getLogger().info("Found solid ground at " + x + ", " + y + ", " + z);
                        return new Location(world, x, y, z);
                    }
                }
            }
        }
        
        // If we couldn't find a great spot, return a spot with a safe elevation
        int safeY = 64; // Sea level + some buffer
        // The fallback scans only the starting column, from 120 down to 41; anything above 120 is
        // ignored. If that range holds no solid non-leaf block, the portal goes to y 64. This
        // method therefore never returns null.
        for (int y = 120; y > 40; y--) {
            Block block = world.getBlockAt(startX, y-1, startZ);
            if (block.getType().isSolid() && !block.getType().name().contains("LEAVES")) {
                safeY = y;
                break;
            }
        }
        
        plugin.getLogger().warning("Defaulting to elevation " + safeY + " at original coordinates");
        return new Location(world, startX, safeY, startZ);
    }
    
    /**
     * Check if a location is on a tree
     */
    private boolean isOnTree(World world, int x, int y, int z) {
        // Check if we're at the top of a tree
        Block block = world.getBlockAt(x, y-1, z);
        // y is the standing height and the block at y-1 decides. Anything other than leaves or a
        // log returns false. Matching is by name substring, so any material whose name contains
        // LOG or LEAVES qualifies.
        Material blockType = block.getType();
        
        // If we're on leaves, we're definitely on a tree
        if (blockType.name().contains("LEAVES")) {
            return true;
        }
        
        // If we're on a log, check if it's a tree (has leaves nearby)
        if (blockType.name().contains("LOG")) {
            // A log counts as a tree if any leaves lie in the 5x6x5 box from y to y+5 around it.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = 0; dy <= 5; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        Material nearby = world.getBlockAt(x + dx, y + dy, z + dz).getType();
                        if (nearby.name().contains("LEAVES")) {
                            return true; // This is a tree
                        }
                    }
                }
            }
            
            // If we're on a log that's not part of a tree, we might be on a natural log
            // Let's check nearby ground
            int logCount = 0;
            int solidCount = 0;
            
            // With no leaves nearby, the 3x3 layer at y-2 decides: more logs than solid non-leaf
            // blocks means tree. For example, 5 logs against 4 stone gives true, and a 4-4 tie
            // gives false.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material below = world.getBlockAt(x + dx, y - 2, z + dz).getType();
                    if (below.name().contains("LOG")) {
                        logCount++;
                    } else if (below.isSolid() && !below.name().contains("LEAVES")) {
                        solidCount++;
                    }
                }
            }
            
            // If we're on logs rather than ground, probably a tree
            return logCount > solidCount;
        }
        
        return false;
    }
    
    /**
     * Check if a location has suitable ground for a portal
     */
    private boolean isSuitableGround(World world, int x, int y, int z) {
        // Check the block under us
        Block ground = world.getBlockAt(x, y-1, z);
        // A spot must pass, in order: a solid block beneath, not a rejected material, five air
        // blocks above, and a flat 7x7 surround.
        if (!ground.getType().isSolid()) {
            return false;
        }
        
        // Avoid leaves, ice, water
        String blockName = ground.getType().name();
        // The substring test rejects every material containing ICE, including PACKED_ICE and
        // BLUE_ICE. SAND and GRAVEL are exact matches, so RED_SAND and SANDSTONE pass.
        if (blockName.contains("LEAVES") || blockName.contains("ICE") || 
            blockName.contains("WATER") || blockName.contains("LAVA") ||
            blockName.equals("SAND") || blockName.equals("GRAVEL")) {
            return false;
        }
        
        // Check that we have air above the top block (space for portal)
        for (int dy = 1; dy <= 5; dy++) {
            // Checks y+1 to y+5; the block at y itself is not tested.
            if (!world.getBlockAt(x, y + dy, z).getType().isAir()) {
                return false;
            }
        }
        
        // Check if location is relatively flat
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // y is compared directly with getHighestBlockYAt values. Every column in the 7x7
                // square must lie within 2 of it; for y 70, a neighbour at 73 rejects the spot.
                int groundHeight = world.getHighestBlockYAt(x + dx, z + dz);
                if (Math.abs(groundHeight - y) > 2) {
                    return false; // Too bumpy
                }
            }
        }
        
        return true;
    }
    
    /**
     * Determine portal style based on theme
     */
    private String getPortalStyleForTheme(String theme) {
        // Checks run in order and the first substring match wins, so "ice_tower" gets the igloo
        // style, not tower. normalizeThemeKey never returns null, so an empty value here only
        // comes from a theme made of spaces.
        if (theme == null || theme.isEmpty()) {
            return "standard";
        }
        
        // Desert/temple themes
        if (theme.contains("ancient") || theme.contains("temple") || theme.contains("desert")) {
            return "pyramid";
        }
        
        // Cold themes
        if (theme.contains("ice") || theme.contains("snow") || 
            theme.contains("frozen") || theme.contains("glacial")) {
            return "igloo";
        }
        
        // Mine/cave themes
        if (theme.contains("mine") || theme.contains("cave") || theme.contains("underground")) {
            return "mine";
        }
        
        // Wizard/magic themes
        if (theme.contains("wizard") || theme.contains("tower") || theme.contains("castle")) {
            return "tower";
        }
        
        // Ruins themes
        if (theme.contains("ruin")) {
            return "ruins";
        }
        
        // Default to standard portal style
        return "standard";
    }
    
    /**
     * Build a standard portal
     */
    private boolean buildStandardPortal(Location location, Dungeon dungeon, String normalizedTheme) {
        World world = location.getWorld();
        
        // Get materials for this theme, defaulting if needed
        Material[] materials = portalMaterials.getOrDefault(normalizedTheme, portalMaterials.get("default"));
        plugin.getLogger().info("Using materials for theme: '" + normalizedTheme + "' (found: " + 
                (portalMaterials.containsKey(normalizedTheme) ? "yes" : "no") + ")");
        
        // The three entries are used by role: 0 for the frame, 1 for the base centre and roof, 2
        // for the base edge.
        Material frameMaterial = materials[0];
        Material accentMaterial = materials[1];
        Material baseMaterial = materials[2];
        
        // Location
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // The four-argument clear below empties a 7x6x7 box plus the +x exit corridor. Everything
        // after it is built into that empty space.
        plugin.getLogger().info("Building standard portal for dungeon #" + dungeon.getId() + 
                " at " + world.getName() + " [" + x + ", " + y + ", " + z + "]");
        
        // Clear enough space for the portal
        clearSpaceForPortal(world, x, y, z);
        
        // Build portal base
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block block = world.getBlockAt(x + dx, y, z + dz);
                
                // Base material on the edge, accent material in the middle
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    block.setType(baseMaterial);
                } else {
                    block.setType(accentMaterial);
                }
            }
        }
        
        // Build portal frame - side pillars
        for (int dy = 1; dy <= 3; dy++) {
            // Every x+2 block set in this loop is removed again by the clear-entrance loop. Only
            // the x-2 side remains as a wall.
            world.getBlockAt(x - 2, y + dy, z - 1).setType(frameMaterial);
            world.getBlockAt(x - 2, y + dy, z).setType(frameMaterial);
            world.getBlockAt(x - 2, y + dy, z + 1).setType(frameMaterial);
            
            world.getBlockAt(x + 2, y + dy, z - 1).setType(frameMaterial);
            if (dy > 1) { // Leave middle bottom open
                world.getBlockAt(x + 2, y + dy, z).setType(frameMaterial);
            }
            world.getBlockAt(x + 2, y + dy, z + 1).setType(frameMaterial);
        }
        
        // Build portal frame - front and back walls
        for (int dy = 1; dy <= 3; dy++) {
            world.getBlockAt(x - 1, y + dy, z - 2).setType(frameMaterial);
            world.getBlockAt(x, y + dy, z - 2).setType(frameMaterial);
            world.getBlockAt(x + 1, y + dy, z - 2).setType(frameMaterial);
            
            world.getBlockAt(x - 1, y + dy, z + 2).setType(frameMaterial);
            world.getBlockAt(x, y + dy, z + 2).setType(frameMaterial);
            world.getBlockAt(x + 1, y + dy, z + 2).setType(frameMaterial);
        }
        
        // Top arch
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.getBlockAt(x + dx, y + 4, z + dz).setType(accentMaterial);
            }
        }
        
        world.getBlockAt(x - 2, y + 4, z - 2).setType(frameMaterial);
        world.getBlockAt(x - 2, y + 4, z + 2).setType(frameMaterial);
        world.getBlockAt(x + 2, y + 4, z - 2).setType(frameMaterial);
        world.getBlockAt(x + 2, y + 4, z + 2).setType(frameMaterial);
        
        // Add portal blocks
        for (int dx = -1; dx <= 1; dx++) {
            // Fills the 3x3x3 interior with tagged glass, skipping dx 1 below dy 3. The dz bounds
            // match the loop, so the skip covers that whole column. That leaves 18 blocks in
            // columns dx -1 and 0, plus 3 on top at dx 1: 21 tagged blocks in all.
            for (int dy = 1; dy <= 3; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skip the opening at the bottom right
                    if (dx == 1 && dz >= -1 && dz <= 1 && dy <= 2) {
                        continue;
                    }
                    
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    block.setType(Material.PURPLE_STAINED_GLASS);
                    
                    // Set metadata for portal detection
                    block.setMetadata("dungeon_portal", 
                            new FixedMetadataValue(plugin, dungeon.getId()));
                }
            }
        }
        
        // Clear entrance
        for (int dy = 1; dy <= 3; dy++) {
            // This must run after the pillar loop. It removes every x+2 block at heights 1 to 3,
            // so the entrance is a gap 3 wide and 3 high facing +x, toward the corridor cut by
            // clearSpaceForPortal.
            world.getBlockAt(x + 2, y + dy, z).setType(Material.AIR);
            world.getBlockAt(x + 2, y + dy, z + 1).setType(Material.AIR);
            world.getBlockAt(x + 2, y + dy, z - 1).setType(Material.AIR);
        }
        
        // Add sign to the right of portal
        addPortalSign(world, x + 3, y + 2, z, BlockFace.WEST, dungeon);
        
        // Add some decorations based on theme
        addPortalDecorations(location, normalizedTheme);
        
        // Add some torches to the ground
        world.getBlockAt(x + 3, y + 1, z - 1).setType(Material.TORCH);
        world.getBlockAt(x + 3, y + 1, z + 1).setType(Material.TORCH);
        
        // Registers at the location passed in, the centre of the base, after any relocation.
        plugin.getLogger().info("Portal for dungeon #" + dungeon.getId() + " built successfully!");
        
        // Register this portal with the portal manager
        plugin.getPortalManager().registerPortal(
                world, location.getBlockX(), location.getBlockY(), location.getBlockZ(), dungeon.getId());
        
        return true;
    }
    
    /**
     * Build a tower-style portal
     */
    private boolean buildTowerPortal(Location location, Dungeon dungeon, String normalizedTheme) {
        World world = location.getWorld();
        
        // Get materials
        Material[] materials = portalMaterials.getOrDefault(normalizedTheme, portalMaterials.get("default"));
        Material stoneMaterial = materials[0];
        Material accentMaterial = materials[1];
        
        // Location
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Clear space for the tower
        clearSpaceForPortal(world, x, y, z, 7, 10, 7);
        
        // Build tower
        int radius = 3;
        // The wall ring keeps columns with radius-1 < distance ≤ radius. That includes (3,0),
        // (2,2) at 2.83 and (2,1) at 2.24, but not (3,1) at 3.16. Odd layers put glass at the four
        // axis points.
        for (int dy = 0; dy <= 7; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distance = Math.sqrt(dx*dx + dz*dz);
                    if (distance <= radius && distance > radius - 1) {
                        // Add windows occasionally
                        if (dy % 2 == 1 && (dx == 0 && Math.abs(dz) == radius || 
                                             dz == 0 && Math.abs(dx) == radius)) {
                            world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.GLASS);
                        } else {
                            world.getBlockAt(x + dx, y + dy, z + dz).setType(stoneMaterial);
                        }
                    }
                }
            }
        }
        
        // Build top
        for (int dy = 0; dy <= 3; dy++) {
            // Roof layers shrink from radius 3 at y+8 to a single block at y+11.
            int roofRadius = radius - dy;
            for (int dx = -roofRadius; dx <= roofRadius; dx++) {
                for (int dz = -roofRadius; dz <= roofRadius; dz++) {
                    double distance = Math.sqrt(dx*dx + dz*dz);
                    if (distance <= roofRadius) {
                        world.getBlockAt(x + dx, y + 8 + dy, z + dz).setType(accentMaterial);
                    }
                }
            }
        }
        
        // Entrance at bottom
        world.getBlockAt(x, y + 1, z + radius).setType(Material.AIR);
        // The doorway at z+radius replaces the layer-1 window placed there.
        world.getBlockAt(x, y + 2, z + radius).setType(Material.AIR);
        
        // Clear inside
        for (int dx = -1; dx <= 1; dx++) {
            // Empties the 3x3 core from y+1 to y+6 before the glass and lanterns are placed;
            // running it later would erase them.
            for (int dy = 1; dy <= 6; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
        }
        
        // Place floor elements
        for (int dx = -radius+1; dx <= radius-1; dx++) {
            for (int dz = -radius+1; dz <= radius-1; dz++) {
                double distance = Math.sqrt(dx*dx + dz*dz);
                // The floor disc (distance < 2.5) also covers inner wall points at y such as
                // (2,1), so part of the wall's ground layer becomes accent material.
                if (distance < radius - 0.5) {
                    world.getBlockAt(x + dx, y, z + dz).setType(accentMaterial);
                }
            }
        }
        
        // Place portal block in the center
        world.getBlockAt(x, y + 1, z).setType(Material.PURPLE_STAINED_GLASS);
        world.getBlockAt(x, y + 2, z).setType(Material.PURPLE_STAINED_GLASS);
        
        // Add metadata for portal detection
        Block portalBlock1 = world.getBlockAt(x, y + 1, z);
        Block portalBlock2 = world.getBlockAt(x, y + 2, z);
        portalBlock1.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        portalBlock2.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        
        // Add sign at entrance
        addPortalSign(world, x, y + 2, z + radius + 1, BlockFace.NORTH, dungeon);
        
        // Add some lanterns
        world.getBlockAt(x - 1, y + 3, z).setType(Material.LANTERN);
        world.getBlockAt(x + 1, y + 3, z).setType(Material.LANTERN);
        
        // Register this portal with the portal manager
        plugin.getPortalManager().registerPortal(
                world, x, y, z, dungeon.getId());
        
        return true;
    }
    
    /**
     * Build a ruins-style portal
     */
    private boolean buildRuinsPortal(Location location, Dungeon dungeon, String normalizedTheme) {
        World world = location.getWorld();
        
        // Get materials
        Material[] materials = portalMaterials.getOrDefault(normalizedTheme, portalMaterials.get("default"));
        Material blockMaterial = materials[0];
        
        // Location
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Clear space
        clearSpaceForPortal(world, x, y, z, 9, 7, 9);
        
        // Create base platform with pattern
        int radius = 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distance = Math.sqrt(dx*dx + dz*dz);
                if (distance <= radius) {
                    // Random pattern for texture
                    if (random.nextFloat() < 0.3) {
                        // Each column draws up to two floats. 30% become mossy cobblestone, 10% of
                        // the rest coarse dirt (7% overall), and 63% the theme block.
                        world.getBlockAt(x + dx, y, z + dz).setType(Material.MOSSY_COBBLESTONE);
                    } else if (random.nextFloat() < 0.1) {
                        world.getBlockAt(x + dx, y, z + dz).setType(Material.COARSE_DIRT);
                    } else {
                        world.getBlockAt(x + dx, y, z + dz).setType(blockMaterial);
                    }
                }
            }
        }
        
        // Create broken pillars around
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            // The cast truncates toward zero, so diagonal pillars land at (±2, ±2) rather than on
            // the radius-4 circle. The tiny nonzero cos or sin at right angles becomes 0.
            int dx = (int) (Math.cos(angle) * radius);
            int dz = (int) (Math.sin(angle) * radius);
            
            // Only add pillar sometimes
            if (random.nextFloat() < 0.2) {
                // About one position in five gets no pillar; this uses an extra random draw per
                // position.
                continue;
            }
            
            // Pillar height varies
            int height = 3 + random.nextInt(2);
            // Heights are 3 or 4. Blocks above dy 2 are each dropped with 40% chance, so only the
            // lower two are certain.
            for (int dy = 1; dy <= height; dy++) {
                // Sometimes broken
                if (dy > 2 && random.nextFloat() < 0.4) {
                    continue;
                }
                
                if (random.nextFloat() < 0.3) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.MOSSY_STONE_BRICKS);
                } else {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(blockMaterial);
                }
            }
        }
        
        // Add partial archway
        for (int dx = -2; dx <= 2; dx++) {
            // The archway square at y+3 passes through the diagonal pillar positions and replaces
            // their y+3 block.
            world.getBlockAt(x + dx, y + 3, z - 2).setType(blockMaterial);
            world.getBlockAt(x + dx, y + 3, z + 2).setType(blockMaterial);
        }
        for (int dz = -1; dz <= 1; dz++) {
            world.getBlockAt(x - 2, y + 3, z + dz).setType(blockMaterial);
            world.getBlockAt(x + 2, y + 3, z + dz).setType(blockMaterial);
        }
        
        // Add portal in center
        world.getBlockAt(x, y + 1, z).setType(Material.PURPLE_STAINED_GLASS);
        world.getBlockAt(x, y + 2, z).setType(Material.PURPLE_STAINED_GLASS);
        
        // Add metadata for portal detection
        Block portalBlock1 = world.getBlockAt(x, y + 1, z);
        Block portalBlock2 = world.getBlockAt(x, y + 2, z);
        portalBlock1.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        portalBlock2.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        
        // Add sign
        addPortalSign(world, x + radius + 1, y + 1, z, BlockFace.WEST, dungeon);
        
        // Add some soul fire
        if (random.nextFloat() < 0.7) {
            // Soul fire is placed after the pillars, so at (±2, y+1, ±2) it replaces the diagonal
            // pillars' bottom block.
            world.getBlockAt(x - 2, y + 1, z - 2).setType(Material.SOUL_FIRE);
        }
        if (random.nextFloat() < 0.7) {
            world.getBlockAt(x + 2, y + 1, z - 2).setType(Material.SOUL_FIRE);
        }
        if (random.nextFloat() < 0.7) {
            world.getBlockAt(x - 2, y + 1, z + 2).setType(Material.SOUL_FIRE);
        }
        if (random.nextFloat() < 0.7) {
            world.getBlockAt(x + 2, y + 1, z + 2).setType(Material.SOUL_FIRE);
        }
        
        // Register this portal with the portal manager
        plugin.getPortalManager().registerPortal(
                world, x, y, z, dungeon.getId());
        
        return true;
    }
    
    /**
     * Find a suitable Y coordinate for portal placement
     */
    private int findSuitableSurfaceY(World world, int x, int origY, int z) {
        // If we're already on solid ground above y=60, keep it
        if (origY > 60 && isSurfaceBlock(world.getBlockAt(x, origY - 1, z))) {
            // An original y above 60 is kept if a surface block lies under it.
            return origY;
        }
        
        // Scan downward from the top of the world
        for (int y = world.getMaxHeight() - 1; y > 50; y--) {
            // Scans down from the world top and stops above 50. Returns one above the first
            // surface block whose five blocks above are air or transparent.
            Block block = world.getBlockAt(x, y, z);
            if (isSurfaceBlock(block)) {
                // We found surface, but let's make sure we have room for the portal
                boolean hasSpace = true;
                for (int dy = 1; dy <= 5; dy++) {
                    Block above = world.getBlockAt(x, y + dy, z);
                    if (!above.getType().isAir() && !above.getType().isTransparent()) {
                        hasSpace = false;
                        break;
                    }
                }
                
                if (hasSpace) {
                    return y + 1; // Return the Y coordinate above the surface
                }
            }
        }
        
        // Make sure we're above sea level
        int highestY = world.getHighestBlockYAt(x, z);
        // Every path returns a real height; this method never returns -1.
        if (highestY > 50) {
            return highestY + 1;
        }
        
        // Default fallback
        return 64;
    }
    
    /**
     * Check if a block is a surface block
     */
    private boolean isSurfaceBlock(Block block) {
        Material type = block.getType();
        // Logs, leaves and fences are excluded by name, so tree tops and fence posts are not
        // treated as surface.
        return type.isSolid() && !type.isTransparent() && 
               type != Material.BEDROCK && type != Material.WATER &&
               type != Material.LAVA && !type.name().contains("LEAVES") &&
               !type.name().contains("LOG") && !type.name().contains("FENCE");
    }
    
    /**
     * Check if location might be part of a player structure
     */
    private boolean mightBePlayerStructure(World world, int x, int y, int z) {
        // Check for typical building materials in the area
        int playerBlockCount = 0;
        // The box is 7x7x7, from y-1 to y+5, and only non-air blocks count toward the total. 21 of
        // 100 gives true and 20 gives false; an all-air box gives false.
        int totalCheckedBlocks = 0;
        
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -1; dy <= 5; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    Material type = block.getType();
                    
                    if (type != Material.AIR) {
                        totalCheckedBlocks++;
                        
                        // Check for typical player-built materials
                        if (isLikelyPlayerBlock(type)) {
                            playerBlockCount++;
                        }
                    }
                }
            }
        }
        
        // If more than 20% of blocks are player-built materials, it might be a structure
        return totalCheckedBlocks > 0 && (double) playerBlockCount / totalCheckedBlocks > 0.2;
    }
    
    /**
     * Check if a material is likely to be player-placed
     */
    private boolean isLikelyPlayerBlock(Material type) {
        String name = type.name();
        // Matching is by substring, so STONE_BRICKS, PURPLE_STAINED_GLASS and BEDROCK (through
        // BED) also count, including blocks the portal builders place.
        return name.contains("PLANKS") || name.contains("BRICK") || 
               name.contains("GLASS") || name.contains("WOOL") ||
               name.contains("CONCRETE") || name.contains("TERRACOTTA") ||
               name.contains("DOOR") || name.contains("FENCE") ||
               name.contains("SLAB") || name.contains("STAIR") ||
               name.contains("WALL") || name.equals("CHEST") ||
               name.contains("FURNACE") || name.contains("CRAFTING") ||
               name.equals("BOOKSHELF") || name.contains("BED") ||
               name.contains("CARPET");
    }
    
    /**
     * Find an alternative portal location in the area
     */
    private Location findAlternativeLocation(World world, int x, int y, int z) {
        // Search in expanding circles for a good location
        for (int radius = 10; radius <= 50; radius += 10) {
            // Radii run 10..50 in steps of 10, offsets in steps of 5. The perimeter test skips
            // points with both offsets under radius-5: at radius 10 only the centre, at 20 those
            // with both offsets in {0, ±5, ±10}.
            for (int dx = -radius; dx <= radius; dx += 5) {
                for (int dz = -radius; dz <= radius; dz += 5) {
                    // Only check the perimeter of the circle
                    if (Math.abs(dx) < radius - 5 && Math.abs(dz) < radius - 5) {
                        continue;
                    }
                    
                    int newX = x + dx;
                    int newZ = z + dz;
                    // Because newY is never -1, acceptance rests on mightBePlayerStructure alone.
                    // The method returns null only when every candidate looks built up.
                    int newY = findSuitableSurfaceY(world, newX, y, newZ);
                    
                    // If we found a valid Y and it's not on a player structure, use this location
                    if (newY != -1 && !mightBePlayerStructure(world, newX, newY, newZ)) {
                        return new Location(world, newX, newY, newZ);
                    }
                }
            }
        }
        
        // If we couldn't find a good alternative, return null
        return null;
    }
    
    /**
     * Clear enough space for a portal
     */
    private void clearSpaceForPortal(World world, int x, int y, int z) {
        // Clear a 7x6x7 area
        for (int dx = -3; dx <= 3; dx++) {
            // Clears x-3..x+3, y..y+5, z-3..z+3 (294 blocks), whatever stood there.
            for (int dy = 0; dy <= 5; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
        }
        
        // Also clear space for exit
        for (int dx = 3; dx <= 6; dx++) {
            // The exit corridor always runs toward +x, matching the standard portal's opening at
            // x+2. It spans x+3..x+6, 4 high and 3 wide, and overlaps the main box at x+3.
            for (int dy = 0; dy <= 3; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
        }
        
        // Ensure there's ground at the exit
        for (int dx = 3; dx <= 6; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Stone bricks go under the corridor at y-1 regardless of terrain, so the exit has
                // a floor even over a drop.
                world.getBlockAt(x + dx, y - 1, z + dz).setType(Material.STONE_BRICKS);
            }
        }
    }
    
    /**
     * Create a path from original location to portal
     */
    private void createPathToPortal(World world, int origX, int origY, int origZ, int destX, int destY, int destZ) {
        // Path material
        Material pathMaterial = Material.GRAVEL;
        
        // Get direction vector
        int dx = destX - origX;
        int dz = destZ - origZ;
        
        // Number of steps
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        
        // Increment per step
        float xIncrement = (float) dx / steps;
        // Steps equal the larger axis distance, so one axis moves a whole block per step and the
        // other a fraction. For dx 10 and dz 4, the z increment is 0.4 and the rounded z runs 0,
        // 0, 1, 1, 2, 2. If both ends share x and z, steps is 0 and the increments are NaN.
        float zIncrement = (float) dz / steps;
        
        // Current position
        float x = origX;
        float z = origZ;
        
        // Create path
        for (int i = 0; i <= steps; i++) {
            // Round to nearest block
            int blockX = Math.round(x);
            // The loop is inclusive and places steps + 1 blocks, one per column.
            int blockZ = Math.round(z);
            
            // Find ground height
            int blockY = world.getHighestBlockYAt(blockX, blockZ) + 1;
            
            // Place path block
            world.getBlockAt(blockX, blockY - 1, blockZ).setType(pathMaterial);
            
            // Clear above
            world.getBlockAt(blockX, blockY, blockZ).setType(Material.AIR);
            world.getBlockAt(blockX, blockY + 1, blockZ).setType(Material.AIR);
            
            // Occasionally add path decoration
            if (i % 5 == 0) {
                // At every fifth step (0, 5, 10, ...) the block above the path gets a torch. This
                // must come after the clearing, which would otherwise remove it.
                world.getBlockAt(blockX, blockY, blockZ).setType(Material.TORCH);
            }
            
            // Increment position
            x += xIncrement;
            z += zIncrement;
        }
    }
    
    /**
     * Update the dungeon location in the database after portal relocation
     */
    private void updatePortalLocation(int dungeonId, String worldName, int x, int y, int z) {
        // Only x, y and z are written. An id with no row updates nothing and raises no error. SQL
        // failures are logged, not rethrown, and try-with-resources closes the statement and
        // connection.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "UPDATE dungeons SET x_center = ?, y_center = ?, z_center = ? WHERE id = ?")) {
            
            stmt.setInt(1, x);
            stmt.setInt(2, y);
            stmt.setInt(3, z);
            stmt.setInt(4, dungeonId);
            
            stmt.executeUpdate();
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update portal location in database", e);
        }
    }
    
    /**
     * Add theme-specific portal decorations
     */
    private void addPortalDecorations(Location location, String theme) {
        World world = location.getWorld();
        if (world == null) return;
        
        // Offsets fit the standard layout; only buildStandardPortal calls this method. The torches
        // sit in the corner columns (x±2, z±2), which no wall loop fills.
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Add torches at corners
        world.getBlockAt(x - 2, y + 2, z - 2).setType(Material.TORCH);
        world.getBlockAt(x - 2, y + 2, z + 2).setType(Material.TORCH);
        world.getBlockAt(x + 2, y + 2, z - 2).setType(Material.TORCH);
        world.getBlockAt(x + 2, y + 2, z + 2).setType(Material.TORCH);
        
        // Add theme-specific decorations
        if (theme.contains("ancient") || theme.contains("temple")) {
            // Theme tests are substrings and the first match wins. "haunted" and "mansion" only
            // change decorations here, since no portal style checks for them.
            world.getBlockAt(x - 3, y + 1, z - 3).setType(Material.POTTED_DEAD_BUSH);
            world.getBlockAt(x + 3, y + 1, z - 3).setType(Material.POTTED_DEAD_BUSH);
        } else if (theme.contains("haunted") || theme.contains("mansion")) {
            world.getBlockAt(x - 3, y + 3, z - 3).setType(Material.COBWEB);
            world.getBlockAt(x + 3, y + 3, z - 3).setType(Material.COBWEB);
        } else if (theme.contains("wizard") || theme.contains("magic")) {
            world.getBlockAt(x - 3, y + 1, z).setType(Material.ENCHANTING_TABLE);
        }
    }
    
    /**
     * Handle portal interaction
     */
    public void handlePortalInteraction(Player player, Block block) {
        // Check if this is a dungeon portal
        if (!block.hasMetadata("dungeon_portal")) {
            return;
        }
        
        // Block metadata lives only in memory. After a server restart these blocks carry no
        // dungeon_portal key and the method returns early. Only the first stored value is read.
        int dungeonId = block.getMetadata("dungeon_portal").get(0).asInt();
        
        // Get the dungeon
        Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
        // A missing or collapsed dungeon stops here; the player gets a message and is not moved.
        if (dungeon == null || dungeon.isCollapsed()) {
            player.sendMessage("§c[AIDungeon] This portal leads nowhere. The dungeon may have collapsed.");
            return;
        }
        
        // Teleport the player
        player.sendMessage("§6[AIDungeon] Teleporting to " + dungeon.getName() + "...");
        
        // Get the dungeon world
        World dungeonWorld = plugin.getServer().getWorld(dungeon.getWorldUuid());
        // The destination is the dungeon world's spawn point, not the stored dungeon coordinates.
        if (dungeonWorld == null) {
            player.sendMessage("§c[AIDungeon] The dungeon world could not be found.");
            return;
        }
        
        // Teleport to spawn point
        player.teleport(dungeonWorld.getSpawnLocation(), 
                PlayerTeleportEvent.TeleportCause.PLUGIN);
    }
    
    /**
     * Normalize theme key for consistent lookup
     */
    private String normalizeThemeKey(String theme) {
        if (theme == null || theme.isEmpty()) {
            return "default";
        }
        
        // Convert to lowercase and trim
        String normalized = theme.toLowerCase().trim();
        
        // Replace spaces with underscores for multi-word themes
        normalized = normalized.replace(" ", "_");
        
        // For example " Ancient Temple " becomes "ancient_temple". Each space becomes one
        // underscore, so two spaces give two. A theme of only spaces trims to "", not "default".
        return normalized;
    }
    
    /**
     * Helper method to capitalize words in a string
     */
    private String capitalizeWords(String text) {
        // null and empty input come back unchanged.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        StringBuilder result = new StringBuilder();
        // Splits on each whitespace character and drops empty pieces, so runs of spaces collapse:
        // "abandoned  mine" becomes "Abandoned Mine". The rest of each word is lowercased.
        String[] words = text.split("\\s");
        
        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        
        return result.toString().trim();
    }
    
    /**
     * Create a portal back to the world from inside the dungeon
     * @param dungeonWorld The dungeon world
     * @param spawnLocation The spawn location in the dungeon
     * @param dungeon The dungeon data
     */
    public void createReturnPortal(World dungeonWorld, Location spawnLocation, Dungeon dungeon) {
        int x = spawnLocation.getBlockX();
        int y = spawnLocation.getBlockY();
        // Built 5 blocks toward -z from spawn; the spawn point itself is not cleared.
        int z = spawnLocation.getBlockZ() - 5; // Place it behind spawn
        
        // Portal structure materials
        Material frameMaterial = Material.OBSIDIAN;
        Material accentMaterial = Material.CRYING_OBSIDIAN;
        Material portalMaterial = Material.LIGHT_BLUE_STAINED_GLASS;
        
        // Log portal creation
        plugin.getLogger().info("Creating return portal at " + x + ", " + y + ", " + z + " in dungeon world");
        plugin.getLogger().info("Portal will return to: " + dungeon.getLocationWorld() + " at " + 
                dungeon.getX() + ", " + dungeon.getY() + ", " + dungeon.getZ());
        
        // Clear area
        for (int dx = -2; dx <= 2; dx++) {
            // Clears 5x5x5 from y to y+4. The floor at y-1 is replaced next: obsidian on the edge,
            // crying obsidian in the centre 3x3.
            for (int dy = 0; dy <= 4; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    dungeonWorld.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
        }
        
        // Build floor
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block block = dungeonWorld.getBlockAt(x + dx, y - 1, z + dz);
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    block.setType(frameMaterial);
                } else {
                    block.setType(accentMaterial);
                }
            }
        }
        
        // Build frame - bottom
        dungeonWorld.getBlockAt(x - 1, y, z).setType(frameMaterial);
        // The frame stands in the x-y plane at z, 3 wide and 4 high (y..y+3), around the two fill
        // blocks at x, y+1..y+2.
        dungeonWorld.getBlockAt(x, y, z).setType(frameMaterial);
        dungeonWorld.getBlockAt(x + 1, y, z).setType(frameMaterial);
        
        // Build frame - top
        dungeonWorld.getBlockAt(x - 1, y + 3, z).setType(frameMaterial);
        dungeonWorld.getBlockAt(x, y + 3, z).setType(frameMaterial);
        dungeonWorld.getBlockAt(x + 1, y + 3, z).setType(frameMaterial);
        
        // Build frame - sides
        dungeonWorld.getBlockAt(x - 1, y + 1, z).setType(frameMaterial);
        dungeonWorld.getBlockAt(x - 1, y + 2, z).setType(frameMaterial);
        dungeonWorld.getBlockAt(x + 1, y + 1, z).setType(frameMaterial);
        dungeonWorld.getBlockAt(x + 1, y + 2, z).setType(frameMaterial);
        
        // Add metadata to portal frame blocks
        addReturnMetadata(dungeonWorld.getBlockAt(x - 1, y, z), dungeon);
        // Every frame block and both fill blocks carry the return keys; only the fill blocks also
        // get is_return_portal_block.
        addReturnMetadata(dungeonWorld.getBlockAt(x, y, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x + 1, y, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x - 1, y + 3, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x, y + 3, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x + 1, y + 3, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x - 1, y + 1, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x - 1, y + 2, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x + 1, y + 1, z), dungeon);
        addReturnMetadata(dungeonWorld.getBlockAt(x + 1, y + 2, z), dungeon);
        
        // Build portal fill - middle blocks
        Block portalBlock1 = dungeonWorld.getBlockAt(x, y + 1, z);
        Block portalBlock2 = dungeonWorld.getBlockAt(x, y + 2, z);
        portalBlock1.setType(portalMaterial);
        portalBlock2.setType(portalMaterial);
        
        // Add metadata to portal blocks
        addReturnMetadata(portalBlock1, dungeon);
        addReturnMetadata(portalBlock2, dungeon);
        
        // Add specific key to portal blocks
        portalBlock1.setMetadata("is_return_portal_block", 
                new FixedMetadataValue(plugin, true));
        portalBlock2.setMetadata("is_return_portal_block", 
                new FixedMetadataValue(plugin, true));
        
        // Add sign
        Block signBlock = dungeonWorld.getBlockAt(x, y + 1, z + 1);
        // At z+1 and facing south, the sign hangs on the lower fill block.
        signBlock.setType(Material.OAK_WALL_SIGN);
        
        if (signBlock.getBlockData() instanceof Directional) {
            Directional directional = (Directional) signBlock.getBlockData();
            directional.setFacing(BlockFace.SOUTH);
            signBlock.setBlockData(directional);
        }
        
        if (signBlock.getState() instanceof Sign) {
            Sign sign = (Sign) signBlock.getState();
            sign.setLine(0, "§6[ESCAPE]");
            sign.setLine(1, "§eReturn to");
            sign.setLine(2, "§eWorld");
            sign.setLine(3, "§7(Click portal)");
            sign.update();
        }
        
        // Add decorative lights
        dungeonWorld.getBlockAt(x - 2, y + 2, z - 2).setType(Material.GLOWSTONE);
        dungeonWorld.getBlockAt(x + 2, y + 2, z - 2).setType(Material.GLOWSTONE);
        dungeonWorld.getBlockAt(x - 2, y + 2, z + 2).setType(Material.GLOWSTONE);
        dungeonWorld.getBlockAt(x + 2, y + 2, z + 2).setType(Material.GLOWSTONE);
        
        // Add particle effect - start a task to show particles
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // The task cancels itself the first time the dungeon world has no players, and nothing
            // restarts it. If nobody is there when it first runs, this portal never shows
            // particles. Each call schedules its own task, first after 20 ticks and then every 20
            // ticks, spawning 10 particles around the lower fill block.
            if (dungeonWorld.getPlayers().isEmpty()) {
                task.cancel();
                return;
            }
            
            // Show particles around the portal
            dungeonWorld.spawnParticle(Particle.PORTAL, x + 0.5, y + 1.5, z + 0.5, 
                    10, 0.25, 0.5, 0.25, 0.05);
                    
        }, 20L, 20L); // Every second
    }
    
    /**
     * Add return portal metadata to a block
     */
    private void addReturnMetadata(Block block, Dungeon dungeon) {
        // Each block stores the dungeon id plus its world and coordinates under separate keys.
        block.setMetadata("return_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        block.setMetadata("return_world", new FixedMetadataValue(plugin, dungeon.getLocationWorld()));
        block.setMetadata("return_x", new FixedMetadataValue(plugin, dungeon.getX()));
        block.setMetadata("return_y", new FixedMetadataValue(plugin, dungeon.getY()));
        block.setMetadata("return_z", new FixedMetadataValue(plugin, dungeon.getZ()));
    }
    
    /**
     * Check if a portal exists at the specified location
     * @param location The location to check
     * @return True if a portal exists near this location
     */
    private boolean portalExistsAtLocation(Location location) {
        // Searches 5x5 around the point, from y to y+4.
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Check a small radius around the location
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 0; dy <= 4; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    // Any purple stained glass in this 5x5x5 box counts, with or without metadata.
                    // Glass left by players or by an earlier build therefore makes buildPortal
                    // skip construction and only register the dungeon.
                    if (block.hasMetadata("dungeon_portal") || 
                        block.getType() == Material.PURPLE_STAINED_GLASS) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Build a pyramid-style portal
     */
    private boolean buildPyramidPortal(Location location, Dungeon dungeon, String normalizedTheme) {
        World world = location.getWorld();
        
        // Get materials
        Material[] materials = portalMaterials.getOrDefault(normalizedTheme, portalMaterials.get("default"));
        Material blockMaterial = materials[0];
        Material accentMaterial = materials[1];
        
        // Location
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Clear space for pyramid
        clearSpaceForPortal(world, x, y, z, 9, 7, 9);
        
        // Build pyramid
        for (int layer = 0; layer < 5; layer++) {
            // Layers are solid squares of side 9, 7, 5, 3 and 1. Only the ground centre is
            // skipped, so the glass column stands over air at y.
            int size = 4 - layer;
            for (int dx = -size; dx <= size; dx++) {
                for (int dz = -size; dz <= size; dz++) {
                    // Leave the center of the ground layer open
                    if (layer != 0 || dx != 0 || dz != 0) {
                        world.getBlockAt(x + dx, y + layer, z + dz).setType(blockMaterial);
                    }
                }
            }
        }
        
        // Hollow out the interior
        for (int dx = -1; dx <= 1; dx++) {
            // The hollow is 3x3 over y+1..y+2; layer 3's 3x3 at y+3 forms its ceiling.
            for (int dy = 1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
        }
        
        // Portal in center
        world.getBlockAt(x, y + 1, z).setType(Material.PURPLE_STAINED_GLASS);
        world.getBlockAt(x, y + 2, z).setType(Material.PURPLE_STAINED_GLASS);
        
        // Add metadata
        Block portalBlock1 = world.getBlockAt(x, y + 1, z);
        Block portalBlock2 = world.getBlockAt(x, y + 2, z);
        portalBlock1.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        portalBlock2.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        
        // Add a path and opening to the entrance
        world.getBlockAt(x + 4, y, z).setType(blockMaterial);
        world.getBlockAt(x + 3, y, z).setType(blockMaterial);
        world.getBlockAt(x + 2, y, z).setType(blockMaterial);
        // Layer 0 already holds x+2..x+4 at y. These two air blocks cut through the x+2 wall of
        // layers 1 and 2.
        world.getBlockAt(x + 2, y + 1, z).setType(Material.AIR);
        world.getBlockAt(x + 2, y + 2, z).setType(Material.AIR);
        
        // Add obelisks
        buildObelisk(world, x - 5, y, z - 5, accentMaterial, blockMaterial);
        // Obelisks at (±5, ±5) stand outside the cleared 9x9 area and overwrite whatever is there.
        // Arguments are passed as (accent, block), so the accent material forms the base and cap.
        buildObelisk(world, x + 5, y, z - 5, accentMaterial, blockMaterial);
        buildObelisk(world, x - 5, y, z + 5, accentMaterial, blockMaterial);
        buildObelisk(world, x + 5, y, z + 5, accentMaterial, blockMaterial);
        
        // Add sign
        addPortalSign(world, x + 3, y + 2, z, BlockFace.WEST, dungeon);
        
        // Register portal
        plugin.getPortalManager().registerPortal(
                world, x, y, z, dungeon.getId());
        
        return true;
    }
    
    /**
     * Helper to build an obelisk
     */
    private void buildObelisk(World world, int x, int y, int z, Material baseMaterial, Material bodyMaterial) {
        // Base
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                world.getBlockAt(x + dx, y, z + dz).setType(baseMaterial);
            }
        }
        
        // Body - tapered column
        for (int dy = 1; dy <= 5; dy++) {
            // Integer division gives widths 2, 1, 1, 0, 0 for dy 1..5. That makes a 5x5 layer over
            // the 3x3 base, then 3x3 twice, then a single column.
            int width = Math.max(0, 2 - (dy / 2));
            for (int dx = -width; dx <= width; dx++) {
                for (int dz = -width; dz <= width; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(bodyMaterial);
                }
            }
        }
        
        // Top
        world.getBlockAt(x, y + 6, z).setType(baseMaterial);
    }
    
    /**
     * Build an igloo-style portal
     */
    private boolean buildIglooPortal(Location location, Dungeon dungeon, String normalizedTheme) {
        World world = location.getWorld();
        
        // Use ice/snow materials
        Material blockMaterial = Material.SNOW_BLOCK;
        // Materials here are fixed; portalMaterials and the theme argument are not used.
        Material accentMaterial = Material.PACKED_ICE;
        
        // Location
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Clear space for igloo
        clearSpaceForPortal(world, x, y, z, 9, 6, 9);
        
        // Build igloo dome
        int radius = 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = 0; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The shell keeps points with 3 < distance ≤ 4 over dy 0..4, a hollow
                    // half-sphere one block thick.
                    double distance = Math.sqrt(dx*dx + dy*dy + dz*dz);
                    if (distance <= radius && distance > radius - 1) {
                        world.getBlockAt(x + dx, y + dy, z + dz).setType(blockMaterial);
                    }
                }
            }
        }
        
        // Create tunnel entrance
        for (int dz = radius; dz <= radius + 2; dz++) {
            world.getBlockAt(x, y, z + dz).setType(blockMaterial);
            world.getBlockAt(x + 1, y, z + dz).setType(blockMaterial);
            world.getBlockAt(x + 1, y + 1, z + dz).setType(blockMaterial);
            world.getBlockAt(x - 1, y, z + dz).setType(blockMaterial);
            world.getBlockAt(x - 1, y + 1, z + dz).setType(blockMaterial);
            world.getBlockAt(x, y + 1, z + dz).setType(blockMaterial);
        }
        
        // Clear entrance
        for (int dy = 0; dy <= 2; dy++) {
            // Tunnel walls are built first, then the centre column from y to y+2 is cut, which
            // also removes the tunnel floor at x, y.
            world.getBlockAt(x, y + dy, z + radius).setType(Material.AIR);
            world.getBlockAt(x, y + dy, z + radius + 1).setType(Material.AIR);
            world.getBlockAt(x, y + dy, z + radius + 2).setType(Material.AIR);
        }
        
        // Clear interior
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 0; dy <= 3; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Keeps points with distance < 3, hollowing the lower part of the dome.
                    double distance = Math.sqrt(dx*dx + dz*dz + dy*dy);
                    if (distance < radius - 1) {
                        world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                    }
                }
            }
        }
        
        // Create floor
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Covers the full 5x5, since its corners at (2,2) lie at 2.83.
                if (Math.sqrt(dx*dx + dz*dz) < radius - 1) {
                    world.getBlockAt(x + dx, y, z + dz).setType(accentMaterial);
                }
            }
        }
        
        // Portal in center
        world.getBlockAt(x, y + 1, z).setType(Material.PURPLE_STAINED_GLASS);
        world.getBlockAt(x, y + 2, z).setType(Material.PURPLE_STAINED_GLASS);
        
        // Add metadata
        Block portalBlock1 = world.getBlockAt(x, y + 1, z);
        Block portalBlock2 = world.getBlockAt(x, y + 2, z);
        portalBlock1.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        portalBlock2.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        
        // Add sign
        addPortalSign(world, x, y + 1, z + radius + 1, BlockFace.NORTH, dungeon);
        
        // Add lanterns inside
        world.getBlockAt(x - 2, y + 2, z - 2).setType(Material.LANTERN);
        // (±2, y+2, -2) lies at distance √12 ≈ 3.46, inside the shell, so the lanterns replace
        // shell blocks.
        world.getBlockAt(x + 2, y + 2, z - 2).setType(Material.LANTERN);
        
        // Register portal
        plugin.getPortalManager().registerPortal(
                world, x, y, z, dungeon.getId());
        
        return true;
    }
    
    /**
     * Build a mine-style portal
     */
    private boolean buildMinePortal(Location location, Dungeon dungeon, String normalizedTheme) {
        World world = location.getWorld();
        
        // Use mining materials
        Material stoneMaterial = Material.STONE;
        Material woodMaterial = Material.OAK_LOG;
        Material supportMaterial = Material.OAK_FENCE;
        
        // Location
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        
        // Clear space
        clearSpaceForPortal(world, x, y, z, 9, 6, 9);
        
        // Build mine entrance frame
        for (int dy = 0; dy <= 3; dy++) {
            // Sides
            world.getBlockAt(x - 2, y + dy, z).setType(woodMaterial);
            world.getBlockAt(x + 2, y + dy, z).setType(woodMaterial);
            
            // Top
            if (dy == 3) {
                for (int dx = -2; dx <= 2; dx++) {
                    world.getBlockAt(x + dx, y + dy, z).setType(woodMaterial);
                }
            }
        }
        
        // Add mine shaft structure
        for (int dx = -4; dx <= 4; dx++) {
            // Fills a 9x6x5 block from the frame plane backward, 70% stone and 30% cobblestone.
            // The skip leaves the frame plane at dx -2..2, dy 1..3 untouched, so the side and top
            // logs survive. The logs at dy 0 are overwritten.
            for (int dy = 0; dy <= 5; dy++) {
                for (int dz = -4; dz <= 0; dz++) {
                    // Skip the inside of the entrance frame
                    if (dx < -2 || dx > 2 || dy > 3 || dy < 1 || dz != 0) {
                        // Random pattern for texture
                        if (random.nextFloat() < 0.7) {
                            world.getBlockAt(x + dx, y + dy, z + dz).setType(stoneMaterial);
                        } else {
                            world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.COBBLESTONE);
                        }
                    }
                }
            }
        }
        
        // Clear entrance
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 1; dy <= 2; dy++) {
                world.getBlockAt(x + dx, y + dy, z).setType(Material.AIR);
            }
        }
        
        // Add supports and decorations
        for (int dx = -1; dx <= 1; dx++) {
            world.getBlockAt(x + dx, y + 3, z - 1).setType(supportMaterial);
            world.getBlockAt(x + dx, y + 3, z - 2).setType(supportMaterial);
        }
        
        // Portal behind the entrance
        world.getBlockAt(x, y + 1, z - 1).setType(Material.PURPLE_STAINED_GLASS);
        // The glass sits one block behind the opening, at z-1, set directly into the stone fill.
        world.getBlockAt(x, y + 2, z - 1).setType(Material.PURPLE_STAINED_GLASS);
        
        // Add metadata
        Block portalBlock1 = world.getBlockAt(x, y + 1, z - 1);
        // These z-1 blocks match the registration below; the other styles register the base
        // centre.
        Block portalBlock2 = world.getBlockAt(x, y + 2, z - 1);
        portalBlock1.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        portalBlock2.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeon.getId()));
        
        // Add sign
        addPortalSign(world, x + 3, y + 2, z, BlockFace.WEST, dungeon);
        
        // Add rails
        for (int dz = 1; dz <= 3; dz++) {
            world.getBlockAt(x, y, z + dz).setType(Material.RAIL);
        }
        
        // Add lanterns
        world.getBlockAt(x - 2, y + 1, z + 1).setType(Material.LANTERN);
        world.getBlockAt(x + 2, y + 1, z + 1).setType(Material.LANTERN);
        
        // Register portal
        plugin.getPortalManager().registerPortal(
                world, x, y, z - 1, dungeon.getId());
        
        return true;
    }
    
    /**
     * Clear a box of the given size around a location
     */
    private void clearSpaceForPortal(World world, int x, int y, int z, int width, int height, int depth) {
        // Integer halving means an odd size spans exactly that many blocks (9 → -4..4), but an
        // even size spans one more (8 → -4..4). Height counts inclusively from y, so height 7
        // clears 8 layers; (9, 7, 9) clears 9x8x9 = 648 blocks.
        int halfWidth = width / 2;
        int halfDepth = depth / 2;
        
        for (int dx = -halfWidth; dx <= halfWidth; dx++) {
            for (int dy = 0; dy <= height; dy++) {
                for (int dz = -halfDepth; dz <= halfDepth; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
        }
    }
    
    /**
     * Add a sign to the portal
     */
    private void addPortalSign(World world, int x, int y, int z, BlockFace facing, Dungeon dungeon) {
        Block signBlock = world.getBlockAt(x, y, z);
        signBlock.setType(Material.OAK_WALL_SIGN);
        
        // The facing is applied before getState, so the snapshot written back by update() keeps
        // it. A wall sign hangs on the block opposite its facing.
        if (signBlock.getBlockData() instanceof Directional) {
            Directional directional = (Directional) signBlock.getBlockData();
            directional.setFacing(facing);
            signBlock.setBlockData(directional);
        }
        
        if (signBlock.getState() instanceof Sign) {
            Sign sign = (Sign) signBlock.getState();
            sign.setLine(0, "[Dungeon Portal]");
            sign.setLine(1, dungeon.getName());
            // Shows the normalized theme with underscores as spaces and words capitalized. A
            // missing theme shows "Default".
            sign.setLine(2, capitalizeWords(normalizeThemeKey(dungeon.getTheme()).replace("_", " ")));
            sign.setLine(3, "Enter at own risk!");
            sign.update();
        }
    }
    
    /**
     * Check whether the area around a location is mostly free of trees
     */
    private boolean isSuitableForDungeon(World world, int x, int z) {
        // Check area for trees
        int treeCount = 0;
        // The 30% cutoff is strict: 37 of 121 (30.6%) is unsuitable, 36 (29.8%) is suitable.
        int totalChecks = 0;
        
        // Samples an 11x11 grid at step 2, 121 columns in all.
        for (int dx = -10; dx <= 10; dx += 2) {
            for (int dz = -10; dz <= 10; dz += 2) {
                totalChecks++;
                
                // Get highest block
                int y = world.getHighestBlockYAt(x + dx, z + dz);
                Block block = world.getBlockAt(x + dx, y - 1, z + dz);
                
                // If it's leaves or logs, that's a tree - bad spot
                if (block.getType().name().contains("LEAVES") || 
                    block.getType().name().contains("LOG") && 
                    hasLeavesNearby(world, x + dx, y, z + dz)) {
                    // && binds tighter than ||, so a column counts as a tree for leaves, or for a
                    // log with leaves in the box above it.
                    treeCount++;
                }
            }
        }
        
        // If 30% or more of the area is trees, it's not suitable
        return (double)treeCount / totalChecks < 0.3;
    }
    
    /**
     * Check if there are leaves nearby
     */
    private boolean hasLeavesNearby(World world, int x, int y, int z) {
        // Same box as isOnTree's leaf search: x and z ±2, y to y+5.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = 0; dy <= 5; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (world.getBlockAt(x + dx, y + dy, z + dz).getType().name().contains("LEAVES")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
