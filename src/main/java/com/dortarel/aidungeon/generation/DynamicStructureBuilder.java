package com.dortarel.aidungeon.generation;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.gemini.BuildingStructureResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Stairs;

/**
 * Builds structures dynamically based on a blueprint from Gemini AI.
 */
public class DynamicStructureBuilder {
    private final AIDungeon plugin;
    private final World world;
    private final Random random = new Random();

    // Material map for quick lookup
    private final Map<String, Material> materialMap = new HashMap<>();

    public DynamicStructureBuilder(AIDungeon plugin, World world) {
        this.plugin = plugin;
        this.world = world;
        initializeMaterialMap();
    }

    /**
     * Initialize the material map with common materials.
     */
    private void initializeMaterialMap() {
        // Wood types
        materialMap.put("wood", Material.OAK_PLANKS);
        materialMap.put("oak", Material.OAK_PLANKS);
        materialMap.put("oak_log", Material.OAK_LOG);
        materialMap.put("oak_wood", Material.OAK_PLANKS);
        materialMap.put("spruce", Material.SPRUCE_PLANKS);
        materialMap.put("spruce_log", Material.SPRUCE_LOG);
        materialMap.put("birch", Material.BIRCH_PLANKS);
        materialMap.put("birch_log", Material.BIRCH_LOG);
        materialMap.put("jungle", Material.JUNGLE_PLANKS);
        materialMap.put("jungle_log", Material.JUNGLE_LOG);
        materialMap.put("acacia", Material.ACACIA_PLANKS);
        materialMap.put("acacia_log", Material.ACACIA_LOG);
        materialMap.put("dark_oak", Material.DARK_OAK_PLANKS);
        materialMap.put("dark_oak_log", Material.DARK_OAK_LOG);
        materialMap.put("fence", Material.OAK_FENCE);

        // Stone types
        materialMap.put("stone", Material.STONE);
        materialMap.put("cobblestone", Material.COBBLESTONE);
        materialMap.put("stone_bricks", Material.STONE_BRICKS);
        materialMap.put("mossy_stone_bricks", Material.MOSSY_STONE_BRICKS);
        materialMap.put("cracked_stone_bricks", Material.CRACKED_STONE_BRICKS);
        materialMap.put("chiseled_stone_bricks", Material.CHISELED_STONE_BRICKS);
        materialMap.put("bricks", Material.BRICKS);
        materialMap.put("sandstone", Material.SANDSTONE);
        materialMap.put("red_sandstone", Material.RED_SANDSTONE);

        // Special types
        materialMap.put("quartz", Material.QUARTZ_BLOCK);
        materialMap.put("purpur", Material.PURPUR_BLOCK);
        materialMap.put("prismarine", Material.PRISMARINE);
        
        // Colored variants
        for (String color : Arrays.asList("white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black")) {
            materialMap.put(color + "_concrete", Material.valueOf(color.toUpperCase() + "_CONCRETE"));
            materialMap.put(color + "_terracotta", Material.valueOf(color.toUpperCase() + "_TERRACOTTA"));
            materialMap.put(color + "_wool", Material.valueOf(color.toUpperCase() + "_WOOL"));
        }
    }

    /**
     * Build a structure based on an AI-generated design.
     *
     * @param x The center X coordinate
     * @param y The base Y coordinate (ground level)
     * @param z The center Z coordinate
     * @param design The structure design from AI
     * @param theme The theme (currently unused)
     * @return True if successful
     */
    public boolean buildStructure(int x, int y, int z, BuildingStructureResponse design, String theme) {
        // Blocks are placed one by one straight into the world, so an exception from any step
        // leaves everything placed so far standing; nothing is undone, and the method only reports
        // false.
        try {
            // Convert the ground Y to actual ground level
            int groundLevel = y;
            // A y of zero or below means "find the ground here", so a structure can never be
            // requested at y 0 or lower.
            if (y <= 0) {
                groundLevel = findGroundLevel(x, z);
            }

            plugin.debug("Building", "Building structure at " + x + ", " + groundLevel + ", " + z);

            // Build foundation
            buildFoundation(x, groundLevel, z, design);

            // Build main structure based on shape
            String shape = design.getShape().toLowerCase();
            // Order matters: a "circular" keyword wins over "tower", and a footprint width of 8 or
            // less with height 15 or more becomes a tower even with a plain shape, e.g. width 7
            // and height 20 labelled "rectangular". A null shape throws here and ends in the catch
            // below.
            if (shape.contains("circular") || shape.contains("round") || shape.contains("cylinder")) {
                buildCircularStructure(x, groundLevel, z, design);
            } else if (shape.contains("tower") || (design.getFootprint().getWidth() <= 8 && design.getHeight() >= 15)) {
                buildTowerStructure(x, groundLevel, z, design);
            } else if (shape.contains("irregular") || shape.contains("organic")) {
                buildIrregularStructure(x, groundLevel, z, design);
            } else {
                // Default to rectangular
                buildRectangularStructure(x, groundLevel, z, design);
            }

            // Add features
            addFeatures(x, groundLevel, z, design);

            // Add interior elements
            addInteriorElements(x, groundLevel, z, design);

            return true;
        } catch (Exception e) {
            // Only the message is logged at severe level; the full trace goes to standard error.
            plugin.getLogger().severe("Error building structure: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Find the ground level at the given coordinates.
     */
    private int findGroundLevel(int x, int z) {
        // The result is the integer average of 25 column heights, rounded toward zero, e.g. a sum
        // of 1610 gives 64.
        int totalHeight = 0;
        int count = 0;

        // Check a 5x5 area around the point
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int height = getHighestGroundBlock(x + dx, z + dz);
                totalHeight += height;
                count++;
            }
        }

        // Return the average height, or default if calculation fails
        return count > 0 ? totalHeight / count : 64;
    }

    /**
     * Get the highest ground block at the given coordinates.
     */
    private int getHighestGroundBlock(int x, int z) {
        // Scans down from the top of the world, so the cost per column is the world height.
        // Leaves, any material whose name contains LOG, and water are skipped, so trees and ponds
        // do not raise the ground. A column with nothing else yields 64.
        for (int y = world.getMaxHeight() - 1; y >= 0; y--) {
            Block block = world.getBlockAt(x, y, z);
            if (!block.getType().isAir() && 
                !block.getType().toString().contains("LEAVES") && 
                !block.getType().toString().contains("LOG") &&
                block.getType() != Material.WATER) {
                return y;
            }
        }
        return 64; // Default if nothing found
    }

    /**
     * Build foundation based on AI blueprint.
     */
    private void buildFoundation(int x, int groundLevel, int z, BuildingStructureResponse design) {
        // Footprint spans use width/2 on both sides, so an even width of 10 covers dx -5..5, 11
        // columns, and an odd width of 9 covers -4..4, 9 columns. The same rule applies to every
        // wall and roof below.
        int width = design.getFootprint().getWidth();
        int depth = design.getFootprint().getDepth();
        
        Material foundationMaterial = getMaterial(design.getFoundation());
        
        // Find the lowest ground level in the footprint
        int minY = groundLevel;
        // minY starts at groundLevel, so it is never above it. The raised level computed next is
        // groundLevel + 1 when no column lies lower, e.g. 64 and minY 64 give 65. That level only
        // applies inside this method; the walls still start at the caller's groundLevel.
        for (int dx = -width/2; dx <= width/2; dx++) {
            for (int dz = -depth/2; dz <= depth/2; dz++) {
                int y = getHighestGroundBlock(x + dx, z + dz);
                if (y < minY) {
                    minY = y;
                }
            }
        }
        
        // Fill up to the level the walls start on, at least just above the lowest ground
        groundLevel = Math.max(groundLevel, minY + 1);
        
        // Place foundation blocks based on the lowest ground level
        for (int dx = -width/2 - 1; dx <= width/2 + 1; dx++) {
            // The foundation reaches one column past the footprint on every side, giving a ring
            // under the walls.
            for (int dz = -depth/2 - 1; dz <= depth/2 + 1; dz++) {
                // Get the local ground level
                int localGround = getHighestGroundBlock(x + dx, z + dz);
                
                // Fill from the lowest level up to the local ground
                for (int y = minY; y <= localGround; y++) {
                    // Existing terrain from minY up to the local surface is replaced, so the
                    // foundation material shows on slopes instead of dirt.
                    world.getBlockAt(x + dx, y, z + dz).setType(foundationMaterial);
                }
                
                // Then fill up to our standard foundation level if needed
                if (localGround < groundLevel) {
                    // Columns lower than the fill level are topped up. Columns already higher than
                    // it are left at their own height.
                    for (int y = localGround + 1; y <= groundLevel; y++) {
                        world.getBlockAt(x + dx, y, z + dz).setType(foundationMaterial);
                    }
                }
            }
        }
    }

    /**
     * Build a rectangular structure.
     */
    private void buildRectangularStructure(int x, int groundLevel, int z, BuildingStructureResponse design) {
        int width = design.getFootprint().getWidth();
        int depth = design.getFootprint().getDepth();
        int height = design.getHeight();
        
        Material primaryMaterial = getMaterial(design.getPrimaryMaterial());
        Material secondaryMaterial = getMaterial(design.getSecondaryMaterial());
        Material roofMaterial = getMaterial(design.getRoofMaterial());
        
        // Build walls
        for (int y = 0; y < height; y++) {
            // A cell belongs to the wall when it lies on any outer row or column, so the interior
            // stays hollow and the top is left open for the roof.
            for (int dx = -width/2; dx <= width/2; dx++) {
                for (int dz = -depth/2; dz <= depth/2; dz++) {
                    // Only build the perimeter walls
                    if (dx <= -width/2 || dx >= width/2 || dz <= -depth/2 || dz >= depth/2) {
                        // Determine material based on position
                        Material material = primaryMaterial;
                        
                        // Use secondary material for corners and every 4th block
                        if ((dx == -width/2 || dx == width/2) && (dz == -depth/2 || dz == depth/2)) {
                            material = secondaryMaterial;
                        } else if ((dx + dz) % 4 == 0 && y % 4 == 0) {
                            // Java's % keeps the sign, so -4 % 4 is 0 and -2 % 4 is -2. The
                            // pattern still hits every fourth diagonal on both sides of the
                            // centre, on layers 0, 4, 8 and so on.
                            material = secondaryMaterial;
                        }
                        
                        world.getBlockAt(x + dx, groundLevel + y, z + dz).setType(material);
                    }
                }
            }
        }
        
        // Build roof - simplified gabled roof
        buildGabledRoof(x, groundLevel + height, z, width, depth, roofMaterial);
    }

    /**
     * Build a tower structure.
     */
    private void buildTowerStructure(int x, int groundLevel, int z, BuildingStructureResponse design) {
        int width = design.getFootprint().getWidth();
        int depth = design.getFootprint().getDepth();
        int height = design.getHeight();
        
        Material primaryMaterial = getMaterial(design.getPrimaryMaterial());
        Material secondaryMaterial = getMaterial(design.getSecondaryMaterial());
        Material roofMaterial = getMaterial(design.getRoofMaterial());
        
        // Tapering starts halfway up the tower
        int taperStart = height / 2;
        
        for (int y = 0; y < height; y++) {
            // Taper the tower as it gets higher
            int taper = 0;
            if (y > taperStart) {
                // Above the halfway point the tower loses one block per side every 4 layers. For
                // height 20 and width 8, taper starts after y 10; y 14 gives width 6 and y 18
                // gives width 4. Widths never go below 3.
                taper = (y - taperStart) / 4;
            }
            // Clamping at 3 keeps at least a one-block hollow core, so the top of a tall tower
            // turns into a straight shaft.
            int currentWidth = Math.max(3, width - taper * 2);
            int currentDepth = Math.max(3, depth - taper * 2);
            
            for (int dx = -currentWidth/2; dx <= currentWidth/2; dx++) {
                for (int dz = -currentDepth/2; dz <= currentDepth/2; dz++) {
                    // Only build the perimeter walls
                    if (dx <= -currentWidth/2 || dx >= currentWidth/2 || dz <= -currentDepth/2 || dz >= currentDepth/2) {
                        // Use a pattern of materials
                        Material material = primaryMaterial;
                        
                        // Use secondary material for corners and every 3rd level
                        if ((dx == -currentWidth/2 || dx == currentWidth/2) && 
                            (dz == -currentDepth/2 || dz == currentDepth/2)) {
                            material = secondaryMaterial;
                        } else if (y % 3 == 0) {
                            material = secondaryMaterial;
                        }
                        
                        world.getBlockAt(x + dx, groundLevel + y, z + dz).setType(material);
                    }
                }
            }
        }
        
        // Build pointed roof
        buildConicalRoof(x, groundLevel + height, z, Math.max(3, width - 4), Math.max(3, depth - 4), roofMaterial);
    }

    /**
     * Build a circular structure.
     */
    private void buildCircularStructure(int x, int groundLevel, int z, BuildingStructureResponse design) {
        // A non-square footprint becomes a circle of the larger side, e.g. 8 by 12 gives radius 6.
        int radius = Math.max(design.getFootprint().getWidth(), design.getFootprint().getDepth()) / 2;
        int height = design.getHeight();
        
        Material primaryMaterial = getMaterial(design.getPrimaryMaterial());
        Material secondaryMaterial = getMaterial(design.getSecondaryMaterial());
        Material roofMaterial = getMaterial(design.getRoofMaterial());
        
        // Build walls in a circular pattern
        for (int y = 0; y < height; y++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Calculate distance from center
                    double distance = Math.sqrt(dx*dx + dz*dz);
                    
                    // Build wall in a ring pattern
                    if (distance < radius + 0.5 && distance > radius - 0.8) {
                        // The ring accepts distances above radius - 0.8 and below radius + 0.5.
                        // For radius 5, cell (3, 4) at 5.0 is wall and (4, 4) at 5.66 is not.
                        // Every fourth layer uses the secondary material.
                        Material material = primaryMaterial;
                        
                        // Use secondary material for reinforcements
                        if (y % 4 == 0) {
                            material = secondaryMaterial;
                        }
                        
                        world.getBlockAt(x + dx, groundLevel + y, z + dz).setType(material);
                    }
                }
            }
        }
        
        // Build dome roof
        buildDomeRoof(x, groundLevel + height, z, radius, roofMaterial);
    }

    /**
     * Build an irregular structure.
     */
    private void buildIrregularStructure(int x, int groundLevel, int z, BuildingStructureResponse design) {
        int width = design.getFootprint().getWidth();
        int depth = design.getFootprint().getDepth();
        int height = design.getHeight();
        
        Material primaryMaterial = getMaterial(design.getPrimaryMaterial());
        Material secondaryMaterial = getMaterial(design.getSecondaryMaterial());
        Material roofMaterial = getMaterial(design.getRoofMaterial());
        
        // Use a simple noise function to create an irregular perimeter
        for (int y = 0; y < height; y++) {
            // The scan runs two blocks past the footprint, but only cells within one block of an
            // edge line can pass the test below.
            for (int dx = -width/2 - 2; dx <= width/2 + 2; dx++) {
                for (int dz = -depth/2 - 2; dz <= depth/2 + 2; dz++) {
                    // Use a simple noise function to create irregular shapes
                    double noise = (Math.sin(dx * 0.5 + y * 0.2) + Math.cos(dz * 0.5 + y * 0.3)) * 0.5;
                    
                    // Calculate distance from the edge of a rectangle
                    double edgeDistance = Math.min(
                        Math.min(Math.abs(dx - (-width/2)), Math.abs(dx - (width/2))),
                        Math.min(Math.abs(dz - (-depth/2)), Math.abs(dz - (depth/2)))
                    );
                    
                    // Add blocks based on noise and distance to edge
                    if ((dx <= -width/2 + 1 || dx >= width/2 - 1 || 
                         dz <= -depth/2 + 1 || dz >= depth/2 - 1)) {
                        
                        // edgeDistance is the distance to the nearest of the four edge lines, and
                        // noise lies in [-1, 1], so the band is between 0.5 and 2.5 blocks thick
                        // and shifts with height.
                        if (edgeDistance < 1.5 + noise) {
                            Material material = primaryMaterial;
                            
                            // Use secondary material occasionally
                            if ((noise > 0.7) || ((dx + dz + y) % 5 == 0)) {
                                // Either strong noise or a diagonal stripe every 5 blocks picks
                                // the secondary material. Negative sums hit 0 only at multiples of
                                // 5.
                                material = secondaryMaterial;
                            }
                            
                            world.getBlockAt(x + dx, groundLevel + y, z + dz).setType(material);
                        }
                    }
                }
            }
        }
        
        // Build irregular roof
        buildIrregularRoof(x, groundLevel + height, z, width, depth, roofMaterial);
    }

    /**
     * Build a gabled roof.
     */
    private void buildGabledRoof(int x, int baseY, int z, int width, int depth, Material roofMaterial) {
        // Stair variant of the roof material for the slope edges
        Material stairMaterial = getStairMaterialFor(roofMaterial);

        // Height is based on the width
        int roofHeight = Math.max(3, width / 2);

        // Build the roof slopes
        for (int y = 0; y < roofHeight; y++) {
            // The ridge runs along Z, and each layer is a solid slab two blocks narrower than the
            // one below. For width 9 the roof is 4 high with spans 9, 7, 5, 3. For width 4 it is 3
            // high, but the third span is 0 and is skipped.
            for (int dz = -depth/2; dz <= depth/2; dz++) {
                // Calculate the width at this height
                int roofWidth = width - 2 * y; // Gradually decrease width as we go up
                
                // Once roofWidth reaches 0 or less, the remaining layers place nothing. This
                // happens when width/2 is below 3 or width is even.
                if (roofWidth > 0) {
                    for (int dx = -roofWidth/2; dx <= roofWidth/2; dx++) {
                        // Place blocks on the edges of the roof slopes
                        if (dx == -roofWidth/2 || dx == roofWidth/2) {
                            // Edge block - use stairs if available
                            Block block = world.getBlockAt(x + dx, baseY + y, z + dz);
                            if (stairMaterial != null) {
                                block.setType(stairMaterial);
                                
                                // Orient the stairs
                                if (block.getBlockData() instanceof Stairs) {
                                    // The instanceof check guards against a stair material whose
                                    // block data is not Stairs. Facing east on the west edge and
                                    // west on the east edge turns the steps toward the ridge.
                                    Stairs stairs = (Stairs) block.getBlockData();
                                    
                                    // Set the facing direction - stairs should face toward the center
                                    if (dx < 0) {
                                        stairs.setFacing(BlockFace.EAST);
                                    } else {
                                        stairs.setFacing(BlockFace.WEST);
                                    }
                                    
                                    // Stairs sit in the bottom half of the block
                                    stairs.setHalf(Bisected.Half.BOTTOM);
                                    
                                    block.setBlockData(stairs);
                                }
                            } else {
                                block.setType(roofMaterial);
                            }
                        } else {
                            // Top of the roof or interior - use full blocks
                            world.getBlockAt(x + dx, baseY + y, z + dz).setType(roofMaterial);
                        }
                    }
                }
            }
        }
    }

    /**
     * Build a dome roof.
     */
    private void buildDomeRoof(int x, int baseY, int z, int radius, Material roofMaterial) {
        // Stair variant of the roof material for the dome edges
        Material stairMaterial = getStairMaterialFor(roofMaterial);
        
        // The dome is as tall as its radius. Its top layer sits at y radius - 1, so it never
        // closes to a single point.
        int domeHeight = radius;
        
        // Build the dome
        for (int y = 0; y < domeHeight; y++) {
            // Calculate the radius at this height (circle formula)
            int currentRadius = (int)(radius * Math.sqrt(1.0 - ((double)y/domeHeight) * ((double)y/domeHeight)));
            
            // Layer radii follow a quarter circle, truncated. For radius 5 they are 5, 4, 4, 4, 3
            // for y 0 to 4.
            for (int dx = -currentRadius; dx <= currentRadius; dx++) {
                for (int dz = -currentRadius; dz <= currentRadius; dz++) {
                    // Fill the disc at this height
                    double distance = Math.sqrt(dx*dx + dz*dz);
                    if (distance <= currentRadius) {
                        // If on the edge, use stairs if available
                        if (distance > currentRadius - 1.2) {
                            // Cells within 1.2 of the layer's rim count as edge. Their stairs face
                            // inward along whichever axis dominates, and a diagonal tie goes to
                            // the Z axis.
                            Block block = world.getBlockAt(x + dx, baseY + y, z + dz);
                            if (stairMaterial != null) {
                                block.setType(stairMaterial);
                                
                                if (block.getBlockData() instanceof Stairs) {
                                    Stairs stairs = (Stairs) block.getBlockData();
                                    
                                    // Set stair direction based on position
                                    if (Math.abs(dx) > Math.abs(dz)) {
                                        if (dx < 0) {
                                            stairs.setFacing(BlockFace.EAST);
                                        } else {
                                            stairs.setFacing(BlockFace.WEST);
                                        }
                                    } else {
                                        if (dz < 0) {
                                            stairs.setFacing(BlockFace.SOUTH);
                                        } else {
                                            stairs.setFacing(BlockFace.NORTH);
                                        }
                                    }
                                    
                                    // Stairs sit in the bottom half of the block
                                    stairs.setHalf(Bisected.Half.BOTTOM);
                                    
                                    block.setBlockData(stairs);
                                }
                            } else {
                                block.setType(roofMaterial);
                            }
                        } else {
                            // Interior of the dome - use full blocks
                            world.getBlockAt(x + dx, baseY + y, z + dz).setType(roofMaterial);
                        }
                    }
                }
            }
        }
    }

    /**
     * Build a conical roof.
     */
    private void buildConicalRoof(int x, int baseY, int z, int width, int depth, Material roofMaterial) {
        // The spire is twice as tall as its radius. The radius is at least 1 here, because the
        // tower passes widths of at least 3.
        int radius = Math.max(width, depth) / 2;
        int spireHeight = radius * 2;
        
        for (int y = 0; y < spireHeight; y++) {
            // Because y * radius / spireHeight is integer division, this equals radius - y / 2.
            // For radius 2 the layer radii are 2, 2, 1, 1 over 4 layers.
            int currentRadius = radius - (y * radius / spireHeight);
            if (currentRadius < 0) currentRadius = 0;
            
            // Place blocks in a circle at this height
            for (int dx = -currentRadius; dx <= currentRadius; dx++) {
                for (int dz = -currentRadius; dz <= currentRadius; dz++) {
                    // Fill the disc at this height
                    double distance = Math.sqrt(dx*dx + dz*dz);
                    if (distance <= currentRadius) {
                        world.getBlockAt(x + dx, baseY + y, z + dz).setType(roofMaterial);
                    }
                }
            }
        }
        
        // Add a finial at the top
        for (int y = 0; y < 3; y++) {
            // A three-block post sits directly above the last layer. If "FENCE" is not a Material
            // name, the "fence" map entry supplies OAK_FENCE.
            world.getBlockAt(x, baseY + spireHeight + y, z).setType(getMaterial("FENCE"));
        }
    }

    /**
     * Build an irregular roof.
     */
    private void buildIrregularRoof(int x, int baseY, int z, int width, int depth, Material roofMaterial) {
        // Create an irregular roof with random-looking peaks
        int maxHeight = Math.max(3, Math.min(width, depth) / 2);
        
        for (int y = 0; y < maxHeight; y++) {
            // Shrink the top layers
            for (int dx = -width/2; dx <= width/2; dx++) {
                for (int dz = -depth/2; dz <= depth/2; dz++) {
                    // Use a noise function to create irregular shapes
                    double distance = Math.sqrt((dx*dx)*4.0/(width*width) + (dz*dz)*4.0/(depth*depth));
                    double noise = (Math.sin(dx*0.7) + Math.cos(dz*0.5)) * 0.3;
                    
                    // Vary the threshold based on height
                    double threshold = 1.0 - ((double)y / maxHeight) - noise;
                    
                    if (distance < threshold) {
                        world.getBlockAt(x + dx, baseY + y, z + dz).setType(roofMaterial);
                    }
                }
            }
        }
    }

    /**
     * Add features based on the AI blueprint.
     */
    private void addFeatures(int x, int groundLevel, int z, BuildingStructureResponse design) {
        int width = design.getFootprint().getWidth();
        int depth = design.getFootprint().getDepth();
        int height = design.getHeight();
        
        // Add door
        addDoorway(x, groundLevel, z, width, depth);
        
        // Add windows
        addWindows(x, groundLevel, z, width, depth, height, design);
        
        // Add other features based on the AI's features list
        String[] features = design.getFeatures();
        // Matching is case-sensitive substring search. One entry can trigger several builders, and
        // repeated entries rebuild the same spot. A null entry throws.
        if (features != null) {
            for (String feature : features) {
                // The balcony sits at half the design height, measured from the ground.
                if (feature.contains("balcony") || feature.contains("porch")) {
                    addBalcony(x, groundLevel + height/2, z, width, depth, design);
                }
                if (feature.contains("chimney")) {
                    // The chimney stands a quarter of the footprint toward +X and -Z from the
                    // centre, so it rises through the roof.
                    addChimney(x + width/4, groundLevel, z - depth/4, height, design);
                }
                if (feature.contains("banner") || feature.contains("flag")) {
                    addBanners(x, groundLevel, z, width, depth, height, design);
                }
            }
        }
    }

    /**
     * Add a doorway to the structure.
     */
    private void addDoorway(int x, int groundLevel, int z, int width, int depth) {
        // Add door on the front (positive Z side)
        int doorX = x;
        // The door always goes in the middle of the +Z wall.
        int doorZ = z + depth/2;
        
        Material doorMaterial = Material.OAK_DOOR;
        
        // Both halves get the same facing and are set one by one. The bottom half goes first, and
        // then the top half is placed above it.
        BlockFace doorFacing = BlockFace.NORTH;
        
        // Clear the area for the door
        world.getBlockAt(doorX, groundLevel, doorZ).setType(Material.AIR);
        world.getBlockAt(doorX, groundLevel + 1, doorZ).setType(Material.AIR);
        
        // Place the door
        Block doorBlock = world.getBlockAt(doorX, groundLevel, doorZ);
        doorBlock.setType(doorMaterial);
        
        // If the placed block's data is not a directional Bisected, the cast fails. The door is
        // then left with default data, and the build carries on.
        try {
            Bisected doorData = (Bisected) doorBlock.getBlockData();
            ((Directional)doorData).setFacing(doorFacing);
            doorData.setHalf(Bisected.Half.BOTTOM);
            doorBlock.setBlockData(doorData);
            
            // Top half
            Block upperDoorBlock = world.getBlockAt(doorX, groundLevel + 1, doorZ);
            upperDoorBlock.setType(doorMaterial);
            Bisected upperDoorData = (Bisected) upperDoorBlock.getBlockData();
            ((Directional)upperDoorData).setFacing(doorFacing);
            upperDoorData.setHalf(Bisected.Half.TOP);
            upperDoorBlock.setBlockData(upperDoorData);
        } catch (Exception e) {
            // If there's an error with setting the door properties, log but continue
            plugin.debug("Building", "Failed to set door direction: " + e.getMessage());
        }
    }

    /**
     * Add windows to the structure.
     */
    private void addWindows(int x, int groundLevel, int z, int width, int depth, int height, BuildingStructureResponse design) {
        Material windowMaterial = Material.GLASS_PANE;
        
        // Add windows on each floor
        for (int floor = 0; floor < design.getFloors().length; floor++) {
            int floorHeight = calculateFloorBaseY(design.getFloors(), floor);
            int windowY = groundLevel + floorHeight + 2;
            
            // Negative Z wall
            for (int dx = -width/2 + 2; dx <= width/2 - 2; dx += 3) {
                // Windows sit 2 blocks above each floor's base, every 3 blocks, starting 2 in from
                // the corners. For width 10 that gives dx -3, 0 and 3. The door at dx 0 stays
                // below this row.
                world.getBlockAt(x + dx, windowY, z - depth/2).setType(windowMaterial);
            }
            
            // Positive Z wall
            for (int dx = -width/2 + 2; dx <= width/2 - 2; dx += 3) {
                world.getBlockAt(x + dx, windowY, z + depth/2).setType(windowMaterial);
            }
            
            // Side windows
            for (int dz = -depth/2 + 2; dz <= depth/2 - 2; dz += 3) {
                world.getBlockAt(x + width/2, windowY, z + dz).setType(windowMaterial);
            }
            
            for (int dz = -depth/2 + 2; dz <= depth/2 - 2; dz += 3) {
                world.getBlockAt(x - width/2, windowY, z + dz).setType(windowMaterial);
            }
        }
    }

    /**
     * Add a simple balcony.
     */
    private void addBalcony(int x, int y, int z, int width, int depth, BuildingStructureResponse design) {
        Material railingMaterial = getMaterial("FENCE");
        Material floorMaterial = getMaterial(design.getSecondaryMaterial());
        
        // Position balcony on the front
        int balconyX = x;
        // The balcony starts one block outside the front wall. It is 3 wide and 2 deep, with rails
        // on its outer row and both sides.
        int balconyZ = z + depth/2 + 1;
        int balconyWidth = 3;
        int balconyDepth = 2;
        
        // Construct balcony floor
        for (int dx = -balconyWidth/2; dx <= balconyWidth/2; dx++) {
            for (int dz = 0; dz < balconyDepth; dz++) {
                world.getBlockAt(balconyX + dx, y, balconyZ + dz).setType(floorMaterial);
            }
        }
        
        // Construct railing
        for (int dx = -balconyWidth/2; dx <= balconyWidth/2; dx++) {
            world.getBlockAt(balconyX + dx, y + 1, balconyZ + balconyDepth - 1).setType(railingMaterial);
        }
        
        for (int dz = 0; dz < balconyDepth; dz++) {
            world.getBlockAt(balconyX - balconyWidth/2, y + 1, balconyZ + dz).setType(railingMaterial);
            world.getBlockAt(balconyX + balconyWidth/2, y + 1, balconyZ + dz).setType(railingMaterial);
        }
        
        // Open the path from the main structure
        world.getBlockAt(balconyX, y, balconyZ - 1).setType(Material.AIR);
        // These two blocks are the front wall itself, cut open so the interior reaches the
        // balcony.
        world.getBlockAt(balconyX, y + 1, balconyZ - 1).setType(Material.AIR);
    }

    /**
     * Add a chimney.
     */
    private void addChimney(int x, int groundLevel, int z, int height, BuildingStructureResponse design) {
        Material chimneyMaterial = getMaterial("BRICKS");
        
        // Build chimney
        for (int y = 0; y < height + 3; y++) {
            // The column rises 3 blocks above the wall top, and the cap sits on top of it at
            // groundLevel + height + 3.
            world.getBlockAt(x, groundLevel + y, z).setType(chimneyMaterial);
        }
        
        // Add a cap
        world.getBlockAt(x, groundLevel + height + 3, z).setType(Material.STONE_BRICK_WALL);
    }

    /**
     * Add banners to the structure. Currently places nothing.
     */
    private void addBanners(int x, int groundLevel, int z, int width, int depth, int height, BuildingStructureResponse design) {
    }

    /**
     * Add interior elements: floor dividers, stairs and room walls.
     */
    private void addInteriorElements(int x, int groundLevel, int z, BuildingStructureResponse design) {
        int width = design.getFootprint().getWidth();
        int depth = design.getFootprint().getDepth();
        
        // Add floor dividers
        if (design.getFloors() != null && design.getFloors().length > 0) {
            int currentHeight = 0;
            
            // Floor material - wood is common
            Material floorMaterial = getMaterial("PLANKS");
            
            for (int i = 0; i < design.getFloors().length; i++) {
                // currentHeight is the cumulative height, so each slab lies on the top layer of
                // its floor. For floors {5, 4} one slab is placed at groundLevel + 5, and the top
                // floor gets none.
                currentHeight += design.getFloors()[i];
                
                // Don't need a floor on the top level
                if (i < design.getFloors().length - 1) {
                    // Build the floor
                    for (int dx = -width/2 + 1; dx < width/2; dx++) {
                        for (int dz = -depth/2 + 1; dz < depth/2; dz++) {
                            // The slab covers only cells strictly inside the walls, so the walls
                            // keep their own material.
                            world.getBlockAt(x + dx, groundLevel + currentHeight, z + dz).setType(floorMaterial);
                        }
                    }
                }
            }
        }
        
        // Add stairs between floors
        if (design.getFloors() != null && design.getFloors().length > 1) {
            addStairs(x, groundLevel, z, width, depth, design);
        }
        
        // Add rooms if AI specified them
        if (design.getRooms() != null && design.getRooms().length > 0) {
            addInteriorRooms(x, groundLevel, z, width, depth, design);
        }
    }

    /**
     * Add stairs between floors.
     */
    private void addStairs(int x, int groundLevel, int z, int width, int depth, BuildingStructureResponse design) {
        Material stairMaterial = Material.OAK_STAIRS;
        
        // Place stairs in a corner
        int stairX = x - width/2 + 2;
        // The stairs start two blocks in from the -X, -Z corner and climb toward +Z.
        int stairZ = z - depth/2 + 2;
        
        for (int floor = 0; floor < design.getFloors().length - 1; floor++) {
            int floorHeight = design.getFloors()[floor];
            int floorBaseY = calculateFloorBaseY(design.getFloors(), floor);
            
            // Place stairs
            for (int step = 0; step < floorHeight - 1; step++) {
                // Each step rises one and moves one forward, and there are floorHeight - 1 steps.
                // For a floor 5 high, 4 steps reach base + 3, and the top step's headroom cuts
                // through the next slab at base + 5.
                Block block = world.getBlockAt(stairX, groundLevel + floorBaseY + step, stairZ + step);
                block.setType(stairMaterial);
                
                if (block.getBlockData() instanceof Stairs) {
                    Stairs stairs = (Stairs) block.getBlockData();
                    // The stairs should face toward the direction of ascent
                    stairs.setFacing(BlockFace.SOUTH);
                    block.setBlockData(stairs);
                }
                
                // Clear space above the stairs
                world.getBlockAt(stairX, groundLevel + floorBaseY + step + 1, stairZ + step).setType(Material.AIR);
                // Two cleared blocks above every step give walking headroom. This also removes
                // anything a wall or window placed there.
                world.getBlockAt(stairX, groundLevel + floorBaseY + step + 2, stairZ + step).setType(Material.AIR);
            }
        }
    }

    /**
     * Add interior walls to divide rooms.
     */
    private void addInteriorRooms(int x, int groundLevel, int z, int width, int depth, BuildingStructureResponse design) {
        if (design.getRooms() == null) return;
        
        Material wallMaterial = getMaterial(design.getSecondaryMaterial());
        
        // Group rooms by floor
        Map<Integer, List<BuildingStructureResponse.Room>> roomsByFloor = new HashMap<>();
        // Rooms are grouped by their floor index. An index past the end of getFloors() throws in
        // calculateFloorBaseY, and the catch in buildStructure handles it.
        for (BuildingStructureResponse.Room room : design.getRooms()) {
            if (!roomsByFloor.containsKey(room.getFloor())) {
                roomsByFloor.put(room.getFloor(), new ArrayList<>());
            }
            roomsByFloor.get(room.getFloor()).add(room);
        }
        
        // For each floor, divide into appropriate rooms
        for (int floor : roomsByFloor.keySet()) {
            int floorBaseY = calculateFloorBaseY(design.getFloors(), floor);
            List<BuildingStructureResponse.Room> rooms = roomsByFloor.get(floor);
            
            // Divide the space based on number of rooms
            if (rooms.size() > 0) {
                // n rooms on a floor go into a square grid ceil(sqrt(n)) wide, filled row by row,
                // e.g. 5 rooms make 3 per row in 2 rows.
                int roomsPerRow = (int)Math.ceil(Math.sqrt(rooms.size()));
                // For width 12 and depth 10 with 3 per row, each room is 3 by 2 cells. Integer
                // division can leave a strip unused at the far side.
                int roomWidth = (width - 2) / roomsPerRow;
                int roomDepth = (depth - 2) / roomsPerRow;
                
                // Build room walls
                for (int i = 0; i < rooms.size(); i++) {
                    int row = i / roomsPerRow;
                    int col = i % roomsPerRow;
                    
                    // Neighbouring rooms share a wall, because one room's X2 is the next room's
                    // X1.
                    int roomX1 = x - width/2 + 1 + col * roomWidth;
                    int roomZ1 = z - depth/2 + 1 + row * roomDepth;
                    int roomX2 = roomX1 + roomWidth;
                    int roomZ2 = roomZ1 + roomDepth;
                    
                    // Build walls around this room, as high as its doorway
                    for (int wy = 1; wy <= 2; wy++) {
                        for (int dx = roomX1; dx <= roomX2; dx++) {
                            world.getBlockAt(dx, groundLevel + floorBaseY + wy, roomZ1).setType(wallMaterial);
                            world.getBlockAt(dx, groundLevel + floorBaseY + wy, roomZ2).setType(wallMaterial);
                        }
                        
                        for (int dz = roomZ1; dz <= roomZ2; dz++) {
                            world.getBlockAt(roomX1, groundLevel + floorBaseY + wy, dz).setType(wallMaterial);
                            world.getBlockAt(roomX2, groundLevel + floorBaseY + wy, dz).setType(wallMaterial);
                        }
                    }
                    
                    // Add a doorway
                    world.getBlockAt(roomX1, groundLevel + floorBaseY + 1, roomZ1 + 1).setType(Material.AIR);
                    // The doorway is cut two blocks high in the room's -X wall, one block in from
                    // its -Z corner. A shared wall therefore also opens into the neighbouring
                    // room.
                    world.getBlockAt(roomX1, groundLevel + floorBaseY + 2, roomZ1 + 1).setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Calculate the base Y coordinate for a floor.
     */
    private int calculateFloorBaseY(int[] floors, int floor) {
        // Returns the sum of the heights of all floors below the given index, e.g. {4, 5, 3} at
        // index 2 gives 9. An index of 0 or less gives 0.
        int baseY = 0;
        for (int i = 0; i < floor; i++) {
            baseY += floors[i];
        }
        return baseY;
    }

    /**
     * Get a Material from a string name.
     */
    private Material getMaterial(String materialName) {
        // Lookup order is exact Material name, then exact map key, then substring match, then
        // keyword fallbacks, and STONE last. Null or empty input returns STONE.
        if (materialName == null || materialName.isEmpty()) {
            return Material.STONE;
        }
        
        // Enum valueOf throws instead of returning null, so an unknown name falls through to the
        // catch.
        try {
            // Try direct match first
            return Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Try in our material map
            String key = materialName.toLowerCase();
            if (materialMap.containsKey(key)) {
                return materialMap.get(key);
            }
            
            // Try a partial match against the map keys
            for (String mapKey : materialMap.keySet()) {
                // The first matching key wins, and HashMap iteration order is unspecified. "dark
                // oak planks" contains "oak" and gives OAK_PLANKS. Because short inputs are
                // contained in many keys, a single letter can match almost anything.
                if (key.contains(mapKey) || mapKey.contains(key)) {
                    return materialMap.get(mapKey);
                }
            }
            
            // Try some common fallbacks
            if (key.contains("wood") || key.contains("plank")) {
                // "PLANKS" from the interior floors reaches this branch and gives OAK_PLANKS.
                return Material.OAK_PLANKS;
            } else if (key.contains("stone")) {
                return Material.STONE;
            } else if (key.contains("brick")) {
                return Material.BRICKS;
            }
            
            // Default fallback
            return Material.STONE;
        }
    }
    
    /**
     * Get the matching stair material for a given material, or null if none exists.
     */
    private Material getStairMaterialFor(Material material) {
        // Try to determine the appropriate stair material
        String materialName = material.name();
        
        // Every plank name maps straight to its stair name. This valueOf is not caught here, so a
        // name without a stair form would throw.
        if (materialName.contains("PLANKS")) {
            // Convert OAK_PLANKS to OAK_STAIRS, etc.
            return Material.valueOf(materialName.replace("PLANKS", "STAIRS"));
        } else if (material == Material.STONE) {
            return Material.STONE_STAIRS;
        } else if (material == Material.STONE_BRICKS) {
            return Material.STONE_BRICK_STAIRS;
        } else if (material == Material.SANDSTONE) {
            return Material.SANDSTONE_STAIRS;
        } else if (material == Material.BRICKS) {
            return Material.BRICK_STAIRS;
        } else if (material == Material.QUARTZ_BLOCK) {
            return Material.QUARTZ_STAIRS;
        } else if (material == Material.NETHERRACK) {
            return Material.NETHER_BRICK_STAIRS;
        }
        
        // Try generic approach - append _STAIRS to name
        try {
            // Names such as COBBLESTONE turn into COBBLESTONE_STAIRS. For a material without a
            // stair form, such as GLASS, this returns null, and callers then place full blocks.
            return Material.valueOf(materialName + "_STAIRS");
        } catch (IllegalArgumentException e) {
            // If no stair version exists, return null
            return null;
        }
    }
}
