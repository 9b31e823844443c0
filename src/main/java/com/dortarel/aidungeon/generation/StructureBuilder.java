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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Directional;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Builds one dungeon into a world: rooms and corridors as block volumes, then their contents and
 * mobs, then records every room in the database and in the world's dungeon.yml. One instance holds
 * the room list for one build. The Random is unseeded, so every build gives a different layout.
 */
public class StructureBuilder {
    
    private final AIDungeon plugin;
    private final World world;
    private final int dungeonId;
    private final Random random = new Random();
    private final YamlConfiguration dungeonConfig;
    private final File configFile;
    
    // Room size constants
    private static final int MIN_ROOM_SIZE = 5;
    private static final int MAX_ROOM_SIZE = 15;
    private static final int MIN_CORRIDOR_LENGTH = 3;
    private static final int MAX_CORRIDOR_LENGTH = 10;
    /**
     * Both widths give the same three-block cross span, because the bounds use width / 2 on each
     * side of the start.
     */
    private static final int MIN_CORRIDOR_WIDTH = 2;
    private static final int MAX_CORRIDOR_WIDTH = 3;
    
    // Dungeon features
    private int centerX = 0;
    /**
     * buildDungeon replaces this from the orientation. The X and Z centre stay 0, so the entrance
     * always sits around the world origin.
     */
    private int centerY = 64;
    private int centerZ = 0;
    /**
     * Every room and corridor built, in build order. createRoom and createCorridor add to it.
     * Connections, the database save and the YAML dump all read it, so anything built without
     * those two methods is neither connected nor saved.
     */
    private final List<Room> rooms = new ArrayList<>();
    private final Map<String, List<Material>> themePalettes = new HashMap<>();
    
    /**
     * Construction has side effects. It queries the database for the theme and writes a fresh
     * dungeon.yml into the world folder, replacing any earlier file with empty sections.
     */
    public StructureBuilder(AIDungeon plugin, World world, int dungeonId) {
        this.plugin = plugin;
        this.world = world;
        this.dungeonId = dungeonId;
        initPalettes();
        
        File configDir = world.getWorldFolder();
        configFile = new File(configDir, "dungeon.yml");
        dungeonConfig = new YamlConfiguration();
        initializeDungeonYaml();
    }
    
    /**
     * Seeds dungeon.yml with the id, a millisecond timestamp, the theme, and the empty
     * rooms/traps/chests/boss sections that the later log methods fill. A failed save is only
     * logged. The log methods then find no file and skip their writes.
     */
    private void initializeDungeonYaml() {
        try {
            dungeonConfig.createSection("rooms");
            dungeonConfig.createSection("traps");
            dungeonConfig.createSection("chests");
            dungeonConfig.createSection("boss");
            dungeonConfig.set("id", dungeonId);
            dungeonConfig.set("generation_time", System.currentTimeMillis());
            
            String theme = getDungeonTheme();
            // A null theme column is stored as "default".
            dungeonConfig.set("theme", theme != null ? theme : "default");
            
            dungeonConfig.save(configFile);
            plugin.debug("Building", "Created initial dungeon.yml for dungeon #" + dungeonId);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to create dungeon.yml for dungeon #" + dungeonId, e);
        }
    }
    
    /**
     * Initializes block palettes for different themes
     */
    private void initPalettes() {
        // Ancient Temple
        List<Material> ancientTemple = Arrays.asList(
            Material.SANDSTONE, Material.CHISELED_SANDSTONE, Material.CUT_SANDSTONE,
            Material.SANDSTONE_STAIRS, Material.SANDSTONE_SLAB, Material.SANDSTONE_WALL,
            Material.TERRACOTTA, Material.ORANGE_TERRACOTTA, Material.YELLOW_TERRACOTTA
        );
        // Every palette is read by index: 0 is the floor, 1 the ceiling and 2 the wall. Each list
        // therefore needs at least three entries, and only those first three are read by the
        // builders here.
        themePalettes.put("ancient_temple", ancientTemple);
        
        // Abandoned Mine
        List<Material> abandonedMine = Arrays.asList(
            Material.STONE, Material.COBBLESTONE, Material.MOSSY_COBBLESTONE,
            Material.OAK_PLANKS, Material.OAK_FENCE, Material.OAK_LOG,
            Material.COAL_BLOCK, Material.STONE_BRICKS, Material.CRACKED_STONE_BRICKS
        );
        themePalettes.put("abandoned_mine", abandonedMine);
        
        // Haunted Mansion
        List<Material> hauntedMansion = Arrays.asList(
            Material.DARK_OAK_PLANKS, Material.DARK_OAK_LOG, Material.BOOKSHELF,
            Material.COBWEB, Material.SPRUCE_PLANKS, Material.DARK_OAK_STAIRS,
            Material.DARK_OAK_SLAB, Material.SOUL_LANTERN, Material.RED_CARPET
        );
        themePalettes.put("haunted_mansion", hauntedMansion);
        
        // Forgotten Laboratory
        List<Material> forgottenLaboratory = Arrays.asList(
            Material.SMOOTH_STONE, Material.IRON_BLOCK, Material.WHITE_CONCRETE,
            Material.GLASS, Material.GLASS_PANE, Material.IRON_BARS,
            Material.QUARTZ_BLOCK, Material.QUARTZ_PILLAR, Material.SEA_LANTERN
        );
        themePalettes.put("forgotten_laboratory", forgottenLaboratory);
        
        // Cursed Crypt
        List<Material> cursedCrypt = Arrays.asList(
            Material.STONE_BRICKS, Material.CRACKED_STONE_BRICKS, Material.MOSSY_STONE_BRICKS,
            Material.CHISELED_STONE_BRICKS, Material.BONE_BLOCK, Material.COBWEB,
            Material.SOUL_SAND, Material.SOUL_SOIL, Material.WITHER_SKELETON_SKULL
        );
        themePalettes.put("cursed_crypt", cursedCrypt);
        
        // Ice Dungeon
        List<Material> iceDungeon = Arrays.asList(
            Material.PACKED_ICE, Material.BLUE_ICE, Material.ICE, Material.SNOW_BLOCK,
            Material.FROSTED_ICE, Material.POWDER_SNOW, Material.BLUE_CONCRETE,
            Material.LIGHT_BLUE_CONCRETE, Material.WHITE_CONCRETE
        );
        // The same list is stored under several keys, so the exact and partial lookups in
        // normalizeThemeKey find it under any of these words.
        themePalettes.put("ice", iceDungeon);
        themePalettes.put("frozen", iceDungeon);
        themePalettes.put("glacial", iceDungeon);
        
        // Cave Dungeon
        List<Material> caveDungeon = Arrays.asList(
            Material.STONE, Material.ANDESITE, Material.COBBLESTONE, 
            Material.MOSSY_COBBLESTONE, Material.TUFF, Material.DEEPSLATE,
            Material.DEEPSLATE_TILES, Material.DEEPSLATE_BRICKS, Material.COBBLED_DEEPSLATE
        );
        themePalettes.put("cave", caveDungeon);
        themePalettes.put("cavern", caveDungeon);
        
        // Forest Dungeon
        List<Material> forestDungeon = Arrays.asList(
            Material.OAK_PLANKS, Material.OAK_LOG, Material.SPRUCE_PLANKS,
            Material.SPRUCE_LOG, Material.DARK_OAK_PLANKS, Material.MOSS_BLOCK,
            Material.COBBLESTONE, Material.MOSSY_COBBLESTONE, Material.MOSSY_STONE_BRICKS
        );
        themePalettes.put("forest", forestDungeon);
        themePalettes.put("woods", forestDungeon);
        
        // Underwater Dungeon
        List<Material> underwaterDungeon = Arrays.asList(
            Material.PRISMARINE, Material.PRISMARINE_BRICKS, Material.DARK_PRISMARINE,
            Material.SEA_LANTERN, Material.BLUE_CONCRETE, Material.CYAN_CONCRETE,
            Material.BLUE_TERRACOTTA, Material.CYAN_TERRACOTTA, Material.LIGHT_BLUE_CONCRETE
        );
        themePalettes.put("underwater", underwaterDungeon);
        themePalettes.put("ocean", underwaterDungeon);
        
        // Volcanic Dungeon
        List<Material> volcanicDungeon = Arrays.asList(
            Material.BLACKSTONE, Material.BASALT, Material.POLISHED_BLACKSTONE_BRICKS,
            Material.CRACKED_POLISHED_BLACKSTONE_BRICKS, Material.MAGMA_BLOCK,
            Material.NETHERRACK, Material.NETHER_BRICKS, Material.RED_NETHER_BRICKS,
            Material.OBSIDIAN
        );
        themePalettes.put("volcanic", volcanicDungeon);
        themePalettes.put("lava", volcanicDungeon);
        
        // Monster Den
        List<Material> monsterDen = Arrays.asList(
            Material.STONE, Material.COBBLESTONE, Material.MOSSY_COBBLESTONE,
            Material.GRAVEL, Material.DIRT, Material.COARSE_DIRT,
            Material.BONE_BLOCK, Material.COBWEB, Material.PODZOL
        );
        themePalettes.put("monster_den", monsterDen);
        
        // Bandit Hideout
        List<Material> banditHideout = Arrays.asList(
            Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.OAK_LOG,
            Material.HAY_BLOCK, Material.CHEST, Material.FURNACE,
            Material.BARREL, Material.CRAFTING_TABLE, Material.SMOKER
        );
        themePalettes.put("bandit_hideout", banditHideout);
        
        // Wizard's Tower
        List<Material> wizardTower = Arrays.asList(
            Material.BOOKSHELF, Material.ENCHANTING_TABLE, Material.BREWING_STAND,
            Material.PURPLE_CARPET, Material.BLUE_CARPET, Material.LAPIS_BLOCK,
            Material.ENDER_CHEST, Material.END_STONE_BRICKS, Material.PURPUR_BLOCK
        );
        themePalettes.put("wizard_tower", wizardTower);
        
        // Default palette for themes not specifically defined
        List<Material> defaultPalette = Arrays.asList(
            Material.STONE, Material.COBBLESTONE, Material.STONE_BRICKS,
            Material.MOSSY_STONE_BRICKS, Material.CRACKED_STONE_BRICKS, 
            Material.CHISELED_STONE_BRICKS, Material.IRON_BARS, Material.LANTERN,
            Material.COBWEB
        );
        themePalettes.put("default", defaultPalette);
    }
    
    /**
     * Builds a dungeon structure based on the specified parameters
     */
    public void buildDungeon(String structureType, String orientation, 
                           String[] roomTypes, 
                           DungeonGenerationResponse.Boss boss) {
        
        // Build order is the entrance, then each remaining room behind its own corridor, then the
        // boss room, then doorways. Rooms are saved only after that, because the connection step
        // can add corridors. The database also assigns the ids that the YAML keys use.
        plugin.debug("Building", "Starting construction of " + structureType + " dungeon (" + orientation + ")");
        plugin.debug("Building", "Original roomTypes from Gemini: " + Arrays.toString(roomTypes));
        
        // Validate and process room types to match our internal enum
        if (roomTypes == null || roomTypes.length < 2) {
            // Fewer than two entries, including a single one, replaces the whole list with this
            // default set.
            plugin.getLogger().warning("Insufficient room types specified, using defaults");
            roomTypes = new String[] {"entrance", "hallway", "treasure_room", "monster_room", "boss_chamber"};
        }
        
        // Convert every room name to actual room type for consistency
        List<String> processedRoomTypes = new ArrayList<>();
        for (String roomName : roomTypes) {
            // Every name collapses to one of seven types. For example, "Hallway of Bones" becomes
            // corridor and "Boss Arena" becomes boss_chamber.
            String roomType = convertToRoomType(roomName);
            processedRoomTypes.add(roomType);
            plugin.debug("Building", "Converted room name '" + roomName + "' to type '" + roomType + "'");
        }
        
        // Add entrance if missing
        if (!processedRoomTypes.contains("entrance")) {
            // Index 0 keeps the entrance first. The build loop skips every entrance entry anyway,
            // since the entrance is built before the loop.
            processedRoomTypes.add(0, "entrance");
        }
        
        // Ensure boss room exists
        boolean hasBoss = processedRoomTypes.stream().anyMatch(type -> type.equals("boss_room") || type.contains("boss"));
        // Converted boss names come back as boss_chamber, so boss_room is appended only when no
        // entry mentions a boss.
        if (!hasBoss) {
            processedRoomTypes.add("boss_room");
        }
        
        // Add corridors between main rooms
        if (processedRoomTypes.size() > 2 && !processedRoomTypes.stream().anyMatch(type -> type.equals("corridor"))) {
            // Add at least one corridor for navigation
            processedRoomTypes.add(1, "corridor");
        }
        
        String[] finalRoomTypes = processedRoomTypes.toArray(new String[0]);
        plugin.debug("Building", "Processed roomTypes: " + Arrays.toString(finalRoomTypes));
        
        // Set initial center position based on orientation
        if (orientation.equalsIgnoreCase("underground")) {
            centerY = 40; // Lower for underground dungeons
        } else if (orientation.equalsIgnoreCase("aboveground")) {
            centerY = 100; // Higher for aboveground dungeons
        } else {
            centerY = 64; // Default level
        }
        
        // Get a theme for this dungeon (to use consistent materials)
        String theme = getDungeonTheme();
        if (theme == null) {
            theme = "default";
        }
        
        // Create entrance room
        Room entranceRoom = createRoom("entrance", theme, centerX, centerY, centerZ, 8, 5, 8);
        // With size 8, the entrance spans X and Z -4..4 around the origin. Its floor is at centreY
        // and its ceiling 5 above.
        createRoomStructure(entranceRoom, theme);
        
        // Generate other rooms in an organized layout
        List<Room> createdRooms = new ArrayList<>();
        // Only the main path goes in here, and it is the pool that parents are drawn from.
        // Corridors are in it too, so a new corridor can branch off an earlier corridor.
        createdRooms.add(entranceRoom);
        
        // Create main room path
        boolean hasBossRoom = false;
        for (String roomType : finalRoomTypes) {
            // Skip entrance
            if (roomType.equals("entrance")) continue;
            
            // Handle boss room specially
            if (roomType.contains("boss")) {
                // Only the first boss-type entry is deferred to the end. Any later boss-type entry
                // falls through and is built as an ordinary room, which createRoom still flags as
                // containing a boss.
                if (!hasBossRoom) {
                    hasBossRoom = true;
                    continue; // We'll handle boss room last
                }
            }
            
            // Create room with appropriate size
            int width = getRandomRoomSize();
            int height = getRandomRoomHeight();
            int depth = getRandomRoomSize();
            
            // For special room types, use custom sizing
            if (roomType.contains("hall") || roomType.contains("chamber")) {
                // After conversion, only boss_chamber contains either word. This enlargement
                // therefore applies only to extra boss entries that were not deferred.
                width += 4;
                height += 2;
                depth += 4;
            }
            
            // Find a position connected to existing rooms
            Room parentRoom = createdRooms.get(random.nextInt(createdRooms.size()));
            // The parent is any earlier room or corridor, picked at random, so the layout branches
            // instead of forming a chain.
            Room corridor = createCorridor(theme, parentRoom);
            
            createdRooms.add(corridor);
            
            // Create the room at the end of the corridor
            Vector endPoint = getCorridorEndpoint(corridor, parentRoom);
            // The room is centred on the corridor's far end, so the room's own span covers that
            // end of the corridor. Its floor is the corridor floor, which is one block above the
            // parent's floor.
            Room newRoom = createRoom(roomType, theme, 
                              endPoint.getBlockX(), endPoint.getBlockY(), endPoint.getBlockZ(), 
                              width, height, depth);
            
            // Structure first: it carves the box and adds decorations. Features then go into the
            // carved space.
            createRoomStructure(newRoom, theme);
            addRoomFeatures(newRoom, roomType, theme);
            
            createdRooms.add(newRoom);
        }
        
        // Handle boss room last to be the furthest from entrance
        if (hasBossRoom) {
            // The boss room hangs off whatever was built last. That is the entrance when no other
            // room was built.
            Room parentRoom = createdRooms.get(createdRooms.size() - 1); // Connect to the last room
            Room corridor = createCorridor(theme, parentRoom);
            
            createdRooms.add(corridor);
            
            // Create boss room at the end of the corridor
            Vector endPoint = getCorridorEndpoint(corridor, parentRoom);
            // Size 15 gives a span of -7..+7 around the endpoint. The platform and soul fires in
            // addBossRoomFeatures reach ±3 from the centre, so they fit inside.
            Room bossRoom = createRoom("boss_room", theme,
                              endPoint.getBlockX(), endPoint.getBlockY(), endPoint.getBlockZ(),
                              15, 8, 15); // Boss room is larger
            
            bossRoom.setContainsBoss(true);
            createRoomStructure(bossRoom, theme);
            addBossRoomFeatures(bossRoom, theme, boss);
            
            createdRooms.add(bossRoom);
        }
        
        // Create connections between rooms after all rooms are placed
        createRoomConnections();
        
        // Save all rooms to database
        saveRoomsToDatabase();
        
        // Set the spawn point inside the entrance room
        world.setSpawnLocation(entranceRoom.getCenter(world.getName()));
        
        // Update dungeon.yml with room information
        updateDungeonYamlRooms();
        
        plugin.debug("Building", "Completed dungeon construction with " + rooms.size() + " rooms");
    }
    
    /**
     * Get the theme for this dungeon from the database
     */
    private String getDungeonTheme() {
        // Runs a query on every call, and addLightSources calls it once per room or corridor. It
        // returns the column as stored, which is null if the row holds null. It returns "default"
        // only when no row matches or the query fails.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT theme FROM dungeons WHERE id = ?")) {
            
            stmt.setInt(1, dungeonId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("theme");
                }
            }
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error retrieving dungeon theme", e);
        }
        
        return "default";
    }
    
    /**
     * Creates a room object
     */
    private Room createRoom(String roomType, String theme, int x, int y, int z, int width, int height, int depth) {
        
        // Calculate room bounds
        int halfWidth = width / 2;
        int halfDepth = depth / 2;
        
        plugin.getLogger().info("Creating room of type " + roomType + " for dungeon #" + dungeonId);
        
        // Create room object
        Room room = new Room();
        room.setDungeonId(dungeonId);
        room.setRoomType(roomType);
        // Bounds are inclusive and always odd-sized. Width 8 gives half 4 and X from x-4 to x+4,
        // which is nine blocks. Width 7 gives x-3..x+3, seven blocks. Height is not halved: Y runs
        // from y to y+height, with the floor at y and the ceiling at y+height.
        room.setXMin(x - halfWidth);
        room.setXMax(x + halfWidth);
        room.setYMin(y);
        room.setYMax(y + height);
        room.setZMin(z - halfDepth);
        room.setZMax(z + halfDepth);
        room.setDiscovered(false);
        // Any type containing boss, treasure or loot sets the flags, not only the exact names.
        room.setContainsBoss(roomType.contains("boss"));
        room.setContainsLoot(roomType.contains("treasure") || roomType.contains("loot"));
        
        // Add to room list for connecting later
        rooms.add(room);
        
        return room;
    }
    
    /**
     * Creates a corridor connected to a parent room
     */
    private Room createCorridor(String theme, Room parentRoom) {
        
        // Determine which direction to extend the corridor
        int wall = random.nextInt(4); // 0=North, 1=East, 2=South, 3=West
        
        // Directions: 0 north (-Z), 1 east (+X), 2 south (+Z), 3 west (-X), the same numbering
        // used by createCorridorStructure and the connection code. The corridor floor is one block
        // above the parent's floor.
        int startX, startY, startZ;
        
        // Position corridor based on wall
        startY = parentRoom.getYMin() + 1;
        
        // Calculate parent room dimensions
        int parentWidth = parentRoom.getXMax() - parentRoom.getXMin();
        int parentDepth = parentRoom.getZMax() - parentRoom.getZMin();
        
        int direction;
        switch (wall) {
            case 0: // North
                // Math.max keeps the nextInt bound positive for a zero-span parent. The start
                // lands on the wall from min up to max - 1.
                startX = parentRoom.getXMin() + random.nextInt(Math.max(1, parentWidth));
                startZ = parentRoom.getZMin();
                direction = 0;
                break;
                
            case 1: // East
                startX = parentRoom.getXMax();
                startZ = parentRoom.getZMin() + random.nextInt(Math.max(1, parentDepth));
                direction = 1;
                break;
                
            case 2: // South
                startX = parentRoom.getXMin() + random.nextInt(Math.max(1, parentWidth));
                startZ = parentRoom.getZMax();
                direction = 2;
                break;
                
            case 3: // West
                startX = parentRoom.getXMin();
                startZ = parentRoom.getZMin() + random.nextInt(Math.max(1, parentDepth));
                direction = 3;
                break;
                
            default:
                startX = parentRoom.getXMin();
                startZ = parentRoom.getZMin();
                direction = 0;
                break;
        }
        
        // Set corridor dimensions
        int length = MIN_CORRIDOR_LENGTH + random.nextInt(MAX_CORRIDOR_LENGTH - MIN_CORRIDOR_LENGTH + 1);
        int width = MIN_CORRIDOR_WIDTH + random.nextInt(MAX_CORRIDOR_WIDTH - MIN_CORRIDOR_WIDTH + 1);
        // Height 3 gives the floor at startY, two air layers, and the ceiling at startY + 3.
        int height = 3;
        
        // Extend the corridor bounds from the start point in its direction
        int x1 = startX;
        int x2 = startX;
        int z1 = startZ;
        int z2 = startZ;
        switch (direction) {
            // Cross bounds are start ± width / 2, so widths 2 and 3 both give a span of 2, three
            // blocks across. The length runs away from the parent's wall. For example, north from
            // z = 10 with length 6 gives z 4..10 after the swap below.
            case 0:
                z2 = startZ - length;
                x1 = startX - width / 2;
                x2 = startX + width / 2;
                break;
            case 1:
                x2 = startX + length;
                z1 = startZ - width / 2;
                z2 = startZ + width / 2;
                break;
            case 2:
                z2 = startZ + length;
                x1 = startX - width / 2;
                x2 = startX + width / 2;
                break;
            case 3:
                x2 = startX - length;
                z1 = startZ - width / 2;
                z2 = startZ + width / 2;
                break;
            default:
                break;
        }
        
        // Ensure min values are not greater than max values
        if (x1 > x2) {
            // North and west corridors extend toward smaller values, so min and max are swapped to
            // keep the bounds ordered.
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }
        
        if (z1 > z2) {
            int temp = z1;
            z1 = z2;
            z2 = temp;
        }
        
        Room corridor = new Room();
        corridor.setDungeonId(dungeonId);
        corridor.setRoomType("corridor");
        corridor.setXMin(x1);
        corridor.setXMax(x2);
        corridor.setYMin(startY);
        corridor.setYMax(startY + height);
        corridor.setZMin(z1);
        corridor.setZMax(z2);
        corridor.setDiscovered(false);
        
        // Create corridor structure
        createCorridorStructure(corridor, theme, direction);
        
        // Add to rooms list for connecting later
        rooms.add(corridor);
        
        return corridor;
    }
    
    /**
     * Gets the endpoint of a corridor for connecting rooms
     */
    private Vector getCorridorEndpoint(Room corridor, Room parentRoom) {
        
        // Determine which axis is longer
        boolean isVertical = (corridor.getXMax() - corridor.getXMin()) < (corridor.getZMax() - corridor.getZMin());
        
        // The cross span is always 2 and the length at least 3, so the longer axis is always the
        // direction of travel. A north or south corridor therefore always counts as vertical.
        int endX, endY, endZ;
        
        // Return the endpoint based on orientation
        if (isVertical) {
            endX = (corridor.getXMin() + corridor.getXMax()) / 2; // Middle X
            endY = corridor.getYMin(); // Same Y
            
            // Determine if we should use min or max Z based on which is farther from the parent room's center
            int parentZ = (parentRoom.getZMin() + parentRoom.getZMax()) / 2;
            // The end farther from the parent's centre is the far end. The near end sits on the
            // parent's wall.
            if (Math.abs(corridor.getZMax() - parentZ) > Math.abs(corridor.getZMin() - parentZ)) {
                endZ = corridor.getZMax();
            } else {
                endZ = corridor.getZMin();
            }
        } else {
            endZ = (corridor.getZMin() + corridor.getZMax()) / 2; // Middle Z
            endY = corridor.getYMin(); // Same Y
            
            // Determine if we should use min or max X based on which is farther from the parent room's center
            int parentX = (parentRoom.getXMin() + parentRoom.getXMax()) / 2;
            if (Math.abs(corridor.getXMax() - parentX) > Math.abs(corridor.getXMin() - parentX)) {
                endX = corridor.getXMax();
            } else {
                endX = corridor.getXMin();
            }
        }
        
        return new Vector(endX, endY, endZ);
    }
    
    /**
     * Creates the actual structures for a room
     */
    private void createRoomStructure(Room room, String theme) {
        // Normalize theme key for consistent lookups
        String normalizedTheme = normalizeThemeKey(theme);
        plugin.getLogger().info("Building room structure with theme: '" + normalizedTheme + "'");
        
        // Get block palette
        List<Material> palette = themePalettes.getOrDefault(normalizedTheme, themePalettes.get("default"));
        plugin.getLogger().info("Using palette for theme: '" + normalizedTheme + "' (found: " +
                (themePalettes.containsKey(normalizedTheme) ? "yes" : "no") + ")");
        
        // Different themes can have different layouts/styles
        Material floorMaterial = palette.get(0);
        Material ceilingMaterial = palette.get(1);
        Material wallMaterial = palette.get(2);
        
        // Fill the whole room volume including its shell with wall material first
        for (int x = room.getXMin() - 1; x <= room.getXMax() + 1; x++) {
            // Pass one fills the box plus a one-block shell on every side with wall. Pass two
            // rewrites the inner box. Blocks shared with an earlier room or corridor are
            // overwritten by whichever is built later, so build order decides which walls survive.
            for (int y = room.getYMin() - 1; y <= room.getYMax() + 1; y++) {
                for (int z = room.getZMin() - 1; z <= room.getZMax() + 1; z++) {
                    // Skip if outside build limits
                    if (y < 0 || y > 255) continue;
                    
                    // Add wall
                    setPart(x, y, z, wallMaterial, "dungeon_wall");
                }
            }
        }
        
        // Now carve out the interior of the room (replace walls with air)
        for (int x = room.getXMin(); x <= room.getXMax(); x++) {
            // Inside the bounds, the bottom layer is floor, the top layer is ceiling, and only the
            // layers between are air. For example, yMin 64 and yMax 69 leave air at 65..68.
            for (int y = room.getYMin(); y <= room.getYMax(); y++) {
                for (int z = room.getZMin(); z <= room.getZMax(); z++) {
                    // Skip if outside build limits
                    if (y < 0 || y > 255) continue;
                    
                    // Set floor and ceiling
                    if (y == room.getYMin()) {
                        // Floor
                        setPart(x, y, z, floorMaterial, "dungeon_floor");
                    } else if (y == room.getYMax()) {
                        // Ceiling
                        setPart(x, y, z, ceilingMaterial, "dungeon_ceiling");
                    } else {
                        // Everything else is air
                        setPart(x, y, z, Material.AIR, null);
                    }
                }
            }
        }
        
        // Now add decorations and features based on theme
        addRoomDecorations(room, theme);
    }
    
    /**
     * Lays a block of a room or corridor, tagged with the part it is (dungeon_wall, dungeon_floor,
     * dungeon_ceiling, or null for none) for BlockProtectionListener.
     */
    private void setPart(int x, int y, int z, Material material, String part) {
        // All three part tags are removed first, so a block that changes role keeps no stale tag.
        // An example is a wall that a later, overlapping room carves to air. The stored value is
        // the dungeon id. Bukkit block metadata is held in memory only and is gone after a
        // restart.
        Block block = world.getBlockAt(x, y, z);
        block.setType(material);
        for (String tag : new String[]{"dungeon_wall", "dungeon_floor", "dungeon_ceiling"}) {
            block.removeMetadata(tag, plugin);
        }
        if (part != null) {
            block.setMetadata(part, new FixedMetadataValue(plugin, dungeonId));
        }
    }

    /**
     * Creates the structures for a corridor
     */
    private void createCorridorStructure(Room corridor, String theme, int direction) {
        // Get block palette
        List<Material> palette = themePalettes.getOrDefault(theme, themePalettes.get("default"));
        
        // Different themes can have different layouts/styles
        Material floorMaterial = palette.get(0);
        // The palette above is looked up with the theme exactly as given, without
        // normalizeThemeKey. Here only an exact key selects a themed palette; any other theme gets
        // the default.
        Material ceilingMaterial = palette.get(1);
        Material wallMaterial = palette.get(2);
        
        // Fill the whole corridor volume including its shell with wall material first
        for (int x = corridor.getXMin() - 1; x <= corridor.getXMax() + 1; x++) {
            for (int y = corridor.getYMin() - 1; y <= corridor.getYMax() + 1; y++) {
                for (int z = corridor.getZMin() - 1; z <= corridor.getZMax() + 1; z++) {
                    // Skip if outside build limits
                    if (y < 0 || y > 255) continue;
                    
                    // Add wall
                    setPart(x, y, z, wallMaterial, "dungeon_wall");
                }
            }
        }
        
        // Now carve out the interior of the corridor
        for (int x = corridor.getXMin(); x <= corridor.getXMax(); x++) {
            for (int y = corridor.getYMin(); y <= corridor.getYMax(); y++) {
                for (int z = corridor.getZMin(); z <= corridor.getZMax(); z++) {
                    // Skip if outside build limits
                    if (y < 0 || y > 255) continue;
                    
                    // Set floor and ceiling
                    if (y == corridor.getYMin()) {
                        // Floor
                        setPart(x, y, z, floorMaterial, "dungeon_floor");
                    } else if (y == corridor.getYMax()) {
                        // Ceiling
                        setPart(x, y, z, ceilingMaterial, "dungeon_ceiling");
                    } else {
                        // Air in the middle
                        // For corridors we need to leave the walls intact based on direction
                        if (direction == 0 || direction == 2) { // North or South - keep side walls
                            // Along a north or south corridor the X edges stay wall. With a
                            // three-block span, only the middle column is open, giving a walkway
                            // one wide and two tall.
                            if (x == corridor.getXMin() || x == corridor.getXMax()) {
                                setPart(x, y, z, wallMaterial, "dungeon_wall");
                            } else {
                                setPart(x, y, z, Material.AIR, null);
                            }
                        } else { // East or West - keep north/south walls
                            if (z == corridor.getZMin() || z == corridor.getZMax()) {
                                setPart(x, y, z, wallMaterial, "dungeon_wall");
                            } else {
                                setPart(x, y, z, Material.AIR, null);
                            }
                        }
                    }
                }
            }
        }
        
        // Add decorations based on theme
        addCorridorDecorations(corridor, theme, direction);
    }
    
    /**
     * Adds decorations and features to a room based on its type and theme
     */
    private void addRoomDecorations(Room room, String theme) {
        String roomType = room.getRoomType();
        // roomIndex is 0 only for the entrance, so every other room in the last branch gets at
        // least one monster.
        int roomIndex = getRoomIndex(room);
        
        // Add different features based on room type
        if (roomType.equals("entrance")) {
            // Welcoming entrance room
            addLightSources(room, 6); // More light sources
            
        } else if (roomType.contains("treasure") || roomType.contains("loot")) {
            // Treasure room - chests, valuables, and light sources
            addLightSources(room, 4);
            // Treasure rooms get 2-4 chests here and another 1-2 from addRoomFeatures. Each call
            // is subject to its own size cap.
            addChests(room, 2 + random.nextInt(3), theme);
            
            // Add guard monster if deeper in the dungeon
            if (roomIndex > 3) {
                // An index above 3 means the centre is at least 40 blocks from the entrance
                // centre.
                spawnGuardMonster(room, theme);
            }
            
        } else if (roomType.contains("boss")) {
            // Boss room - large open area with intimidating features
            addLightSources(room, 8); // Dramatic lighting
            
        } else {
            // Regular room - light sources and furnishings
            addLightSources(room, 3 + random.nextInt(3));
            
            // Add monster spawners only in rooms further from the entrance
            if (roomIndex > 3 && random.nextFloat() < 0.5f) {
                // Spawners need an index above 3 and a coin flip. This branch also serves
                // corridors built through createRoom, as well as puzzle, monster and generic
                // rooms.
                addMobSpawner(room, theme);
            }
            
            // Occasionally add a chest
            if (random.nextFloat() < 0.2f) {
                addChests(room, 1, theme);
            }
            
            // Spawn monsters based on depth (level in dungeon)
            int monsterCount = Math.min(roomIndex, 3);
            if (monsterCount > 0) {
                spawnRoomMonsters(room, theme, monsterCount);
            }
        }
    }
    
    /**
     * Gets a room's index (distance from entrance) for difficulty scaling
     */
    private int getRoomIndex(Room targetRoom) {
        // Depth is the straight-line XZ distance between centres divided by 10, clamped to 1..10.
        // For example, 25 blocks gives 2 and 3 blocks still gives 1. The entrance is 0, and 5 is
        // used when no entrance is in the list yet.
        if (targetRoom.getRoomType().equals("entrance")) {
            return 0;
        }
        
        // Find entrance room
        Room entranceRoom = null;
        for (Room room : rooms) {
            if (room.getRoomType().equals("entrance")) {
                entranceRoom = room;
                break;
            }
        }
        
        if (entranceRoom == null) {
            return 5; // Default depth if entrance not found
        }
        
        // Calculate center points
        int entranceX = (entranceRoom.getXMin() + entranceRoom.getXMax()) / 2;
        int entranceZ = (entranceRoom.getZMin() + entranceRoom.getZMax()) / 2;
        
        int roomX = (targetRoom.getXMin() + targetRoom.getXMax()) / 2;
        int roomZ = (targetRoom.getZMin() + targetRoom.getZMax()) / 2;
        
        // Return distance-based depth (1-10)
        double distance = Math.sqrt(Math.pow(roomX - entranceX, 2) + Math.pow(roomZ - entranceZ, 2));
        return Math.max(1, Math.min(10, (int)(distance / 10)));
    }
    
    /**
     * Spawns a guard monster for treasure rooms
     */
    private void spawnGuardMonster(Room room, String theme) {
        int x = (room.getXMin() + room.getXMax()) / 2;
        int y = room.getYMin() + 1;
        int z = (room.getZMin() + room.getZMax()) / 2;
        
        // Choose guard type based on theme
        EntityType entityType;
        if (theme.contains("ancient") || theme.contains("temple")) {
            entityType = EntityType.ILLUSIONER;
        } else if (theme.contains("crypt") || theme.contains("undead")) {
            entityType = EntityType.WITHER_SKELETON;
        } else {
            entityType = EntityType.VINDICATOR;
        }
        
        // Spawn the guard
        LivingEntity entity = (LivingEntity) world.spawnEntity(
            new Location(world, x, y, z), entityType);
        
        // Make it stronger
        entity.setMaxHealth(entity.getMaxHealth() * 1.5);
        // setHealth must follow setMaxHealth, since health above the current maximum is rejected.
        // For example, a base of 24 becomes 36.
        entity.setHealth(entity.getMaxHealth());
        // The name comes from the raw theme, so "cursed_crypt" gives "Cursed Crypt Guardian".
        entity.setCustomName("§c" + capitalizeWords(theme) + " Guardian");
        entity.setCustomNameVisible(true);
    }
    
    /**
     * Spawns monsters in a room based on room depth
     */
    private void spawnRoomMonsters(Room room, String theme, int maxCount) {
        // Spans above 2 are required, because positions use nextInt(span - 2), which needs a
        // positive bound.
        int width = room.getXMax() - room.getXMin();
        int depth = room.getZMax() - room.getZMin();
        
        // Don't spawn if room is too small
        if (width <= 2 || depth <= 2) {
            return;
        }
        
        // Determine appropriate number of monsters based on room size
        int area = width * depth;
        // One monster per 25 square blocks, at least one, capped by maxCount. A 10 x 10 span gives
        // 4, which is capped to 3.
        int monsterCount = Math.min(maxCount, Math.max(1, area / 25));
        
        for (int i = 0; i < monsterCount; i++) {
            // Positions stay one block in from each edge, one block above the floor.
            int x = room.getXMin() + 1 + random.nextInt(width - 2);
            int y = room.getYMin() + 1;
            int z = room.getZMin() + 1 + random.nextInt(depth - 2);
            
            EntityType entityType = getEntityTypeForTheme(theme);
            
            world.spawnEntity(new Location(world, x, y, z), entityType);
        }
    }
    
    /**
     * Spawns the boss entity in the boss room
     */
    private void spawnBossEntity(Room bossRoom, DungeonGenerationResponse.Boss boss) {
        // Get the center of the room
        int x = (bossRoom.getXMin() + bossRoom.getXMax()) / 2;
        // y is the first air layer above the floor. The spawn point adds 0.5 to X and Z to centre
        // the boss on the block.
        int y = bossRoom.getYMin() + 1;
        int z = (bossRoom.getZMin() + bossRoom.getZMax()) / 2;
        
        // Choose the entity type based on boss data
        EntityType entityType = getEntityTypeForBoss(boss);
        
        // Spawn the boss
        Location spawnLoc = new Location(world, x + 0.5, y, z + 0.5);
        // Whatever getEntityTypeForBoss returns is cast to LivingEntity here.
        LivingEntity bossEntity = (LivingEntity) world.spawnEntity(spawnLoc, entityType);
        
        // Set boss properties from configuration
        String bossName = boss != null && boss.getName() != null ? boss.getName() : "Dungeon Boss";
        bossEntity.setCustomName("§c" + bossName);
        bossEntity.setCustomNameVisible(true);
        
        // Get boss health multiplier from config
        double healthMultiplier = plugin.getConfigManager().getConfig().getDouble("bosses.healthMultiplier", 20.0);
        // Scales the health it spawned with, capped at 1024. For example, 20 x 20.0 = 400.
        double baseHealth = bossEntity.getHealth();
        
        // Set health with multiplier
        double newHealth = Math.min(1024.0, baseHealth * healthMultiplier);
        try {
            // Max health first, then health, because Bukkit rejects a health above the current
            // maximum.
            bossEntity.setMaxHealth(newHealth);
            bossEntity.setHealth(newHealth);
        } catch (IllegalArgumentException e) {
            // If value is too high, set to maximum allowed
            plugin.getLogger().warning("Boss health multiplier too high, setting to maximum allowed");
            // If the server refuses the value, 1024 is used instead.
            bossEntity.setMaxHealth(1024.0);
            bossEntity.setHealth(1024.0);
        }

        
        // Make the boss persistent (won't despawn over time)
        if (bossEntity instanceof Mob) {
            ((Mob) bossEntity).setPersistent(true);
        }
        
        // Enhance the boss with equipment
        enhanceBossEntity(bossEntity, boss);
        
        // Spawn boss minions
        spawnBossMinions(bossEntity, entityType, 4);
        
        // Store the boss UUID in the database
        saveBossUuid(bossRoom.getDungeonId(), bossEntity.getUniqueId());
        
        // Log the boss
        if (bossEntity != null) {
            // The UUID goes to the database first and to dungeon.yml here.
            logBossToYaml(bossEntity.getUniqueId(), bossName, entityType.toString(), bossEntity.getLocation());
        }
    }
    
   /**
     * Spawns minions around a boss entity
     */
private void spawnBossMinions(LivingEntity boss, EntityType bossType, int count) {
    // Choose appropriate minion type based on boss
    EntityType minionType;
    // Minion type follows the boss type; anything unlisted gets zombies.
    if (bossType == EntityType.WITHER_SKELETON || bossType == EntityType.SKELETON) {
        minionType = EntityType.SKELETON;
    } else if (bossType == EntityType.ZOMBIE || bossType == EntityType.HUSK) {
        minionType = EntityType.ZOMBIE;
    } else if (bossType == EntityType.WITCH) {
        minionType = EntityType.SPIDER;
    } else if (bossType == EntityType.EVOKER) {
        minionType = EntityType.VEX;
    } else {
        minionType = EntityType.ZOMBIE; // Default minion type
    }
    
    // Find the boss room
    Room bossRoom = null;
    // Takes the first room in build order that is flagged or typed as a boss. With several
    // boss-type rooms, that may not be the room the boss stands in.
    for (Room room : rooms) {
        if (room.isContainsBoss() || room.getRoomType().contains("boss")) {
            bossRoom = room;
            break;
        }
    }
    
    if (bossRoom == null) {
        return;
    }
    
    // Calculate spawn points around boss
    int y = bossRoom.getYMin() + 1;
    
    Location bossLoc = boss.getLocation();
    
    // Spawn minions in a circle around the boss
    for (int i = 0; i < count; i++) {
        double angle = 2 * Math.PI * i / count;
        // Minions are spread evenly on a circle: with count 4, at 0°, 90°, 180° and 270°. The
        // radius is at most 3. A 15-wide boss room has span 14, and 14 / 3 = 4, so the radius is
        // 3.
        double radius = Math.min(3, Math.min((bossRoom.getXMax() - bossRoom.getXMin()) / 3, 
                                           (bossRoom.getZMax() - bossRoom.getZMin()) / 3));
        
        double x = bossLoc.getX() + radius * Math.cos(angle);
        double z = bossLoc.getZ() + radius * Math.sin(angle);
        
        // Ensure minions aren't spawned outside the room
        x = Math.max(bossRoom.getXMin() + 1, Math.min(bossRoom.getXMax() - 1, x));
        // Clamped to one block inside the bounds on each side.
        z = Math.max(bossRoom.getZMin() + 1, Math.min(bossRoom.getZMax() - 1, z));
        
        Location minionLoc = new Location(bossLoc.getWorld(), x, y, z);
        LivingEntity minion = (LivingEntity) bossLoc.getWorld().spawnEntity(minionLoc, minionType);
        
        // Leash the minion to the boss
        if (minion instanceof Mob) {
            ((Mob)minion).setLeashHolder(boss);
        }
        
        // Make minion stronger
        minion.setCustomName("§6Minion of " + boss.getCustomName());
        minion.setCustomNameVisible(true);
        // Doubles health, then refills it. The same order rule applies as for the boss.
        minion.setMaxHealth(minion.getMaxHealth() * 2.0);
        minion.setHealth(minion.getMaxHealth());
        
        // Prevent despawning
        if (minion instanceof Mob) {
            ((Mob)minion).setRemoveWhenFarAway(false);
        }

    }
}
    
    /**
     * Adds decorations to a corridor based on theme
     */
    private void addCorridorDecorations(Room corridor, String theme, int direction) {
        // Calculate length of corridor
        int length = Math.max(
            corridor.getXMax() - corridor.getXMin(), 
            corridor.getZMax() - corridor.getZMin()
        );
        
        // Add light sources depending on corridor length
        int lights = Math.max(1, length / 5);
        // Length is the longer span. One light is requested per 5 blocks, at least one, so span 10
        // asks for 2.
        addLightSources(corridor, lights);
        
        // Add occasional cobwebs
        if (random.nextFloat() < 0.2f) {
            addCobwebs(corridor, 2 + random.nextInt(3));
        }
    }
    
    /**
     * Adds light sources to a room
     */
    private void addLightSources(Room room, int count) {
        // Choose light type based on theme preference (retrieve from current dungeon)
        String theme = getDungeonTheme();
        // The light type comes from the stored dungeon theme, not from the theme the caller builds
        // with. The two differ for the connection corridors built with "default".
        Material lightMaterial;
        
        // Check if theme contains certain keywords
        if (theme.contains("ancient") || theme.contains("temple")) {
            lightMaterial = Material.TORCH;
        } else if (theme.contains("laboratory") || theme.contains("wizard")) {
            lightMaterial = Material.SEA_LANTERN;
        } else if (theme.contains("cursed") || theme.contains("crypt")) {
            lightMaterial = Material.SOUL_LANTERN;
        } else {
            lightMaterial = Material.LANTERN;
        }
        
        // Room dimensions for light placement
        int width = room.getXMax() - room.getXMin();
        int height = room.getYMax() - room.getYMin();
        int depth = room.getZMax() - room.getZMin();
        
        // Don't place lights if the room is too small
        if (width < 3 || height < 3 || depth < 3) {
            return;
        }
        
        // Limit the number of lights based on room size
        count = Math.min(count, (width * depth) / 9); // At most 1 light per 9 square blocks
        // At most one light per 9 square blocks, and at least one. An 8 x 8 span gives 64 / 9 = 7.
        count = Math.max(1, count); // At least 1 light
        
        // Place light sources - ensuring uniqueness
        Set<String> placedPositions = new HashSet<>();
        
        // Up to three attempts per light. A repeated position still spends an attempt, so fewer
        // than count lights can be placed.
        for (int attempts = 0; attempts < count * 3 && placedPositions.size() < count; attempts++) {
            int placement = random.nextInt(3);
            
            // Floor and ceiling lights replace the floor or ceiling block at that spot. Wall
            // lights go on the outermost air column inside the bounds. A torch never goes on the
            // ceiling, because for torches placement 1 falls through to the wall branch.
            if (placement == 0) {
                // Floor light - no height needed
                int xRange = Math.max(1, width - 2);
                int zRange = Math.max(1, depth - 2);
                int x = room.getXMin() + 1 + random.nextInt(xRange);
                int y = room.getYMin();
                int z = room.getZMin() + 1 + random.nextInt(zRange);
                
                // Create unique position key (floor only needs x,z)
                String posKey = x + "," + z + ",floor";
                
                // Check if this position is already used
                if (!placedPositions.contains(posKey)) {
                    // Placed with setType alone, so the part tag that setPart left at this
                    // position is not cleared.
                    world.getBlockAt(x, y, z).setType(lightMaterial);
                    placedPositions.add(posKey);
                }
            } 
            else if (placement == 1 && lightMaterial != Material.TORCH) {
                // Ceiling light (not for torches)
                int xRange = Math.max(1, width - 2);
                int zRange = Math.max(1, depth - 2);
                int x = room.getXMin() + 1 + random.nextInt(xRange);
                int y = room.getYMax();
                int z = room.getZMin() + 1 + random.nextInt(zRange);
                
                // Create unique position key (ceiling only needs x,z)
                String posKey = x + "," + z + ",ceiling";
                
                // Check if this position is already used
                if (!placedPositions.contains(posKey)) {
                    Block block = world.getBlockAt(x, y, z);
                    block.setType(lightMaterial);
                    placedPositions.add(posKey);
                }
            } 
            else {
                // Wall light
                int x, y, z;
                boolean xWall = random.nextBoolean();
                
                if (xWall) {
                    // X-axis wall (on east or west side)
                    x = random.nextBoolean() ? 
                        room.getXMin() : 
                        room.getXMax();
                    // Wall lights sit between one block above the floor and one block below the
                    // ceiling.
                    int heightRange = Math.max(1, height - 2);
                    y = room.getYMin() + 1 + random.nextInt(heightRange);
                    int zRange = Math.max(1, depth - 2);
                    z = room.getZMin() + 1 + random.nextInt(zRange);
                } else {
                    // Z-axis wall (on north or south side)
                    int xRange = Math.max(1, width - 2);
                    x = room.getXMin() + 1 + random.nextInt(xRange);
                    int heightRange = Math.max(1, height - 2);
                    y = room.getYMin() + 1 + random.nextInt(heightRange);
                    z = random.nextBoolean() ? 
                        room.getZMin() : 
                        room.getZMax();
                }
                
                // Create unique position key
                String posKey = x + "," + y + "," + z;
                
                // Check if this position is already used
                if (!placedPositions.contains(posKey)) {
                    world.getBlockAt(x, y, z).setType(lightMaterial);
                    placedPositions.add(posKey);
                }
            }
        }
    }
    
    /**
     * Adds chests to a room
     */
    private void addChests(Room room, int count, String theme) {
        // Room dimensions for chest placement
        int width = room.getXMax() - room.getXMin();
        int depth = room.getZMax() - room.getZMin();
        
        // Don't place chests if the room is too small
        if (width <= 2 || depth <= 2) {
            return;
        }
        
        // Limit the number of chests based on room size
        count = Math.min(count, ((width - 2) * (depth - 2)) / 4); // At most 1 chest per 4 square blocks
        // The cap is (width - 2)(depth - 2) / 4, at least 1. An 8 x 8 span gives 36 / 4 = 9.
        count = Math.max(1, count); // At least 1 chest
        
        // Track placed chest positions to avoid duplicates
        Set<String> placedPositions = new HashSet<>();
        
        // Place chests
        for (int attempts = 0; attempts < count * 3 && placedPositions.size() < count; attempts++) {
            // Position away from walls
            int xRange = Math.max(1, width - 2);
            int zRange = Math.max(1, depth - 2);
            int x = room.getXMin() + 1 + random.nextInt(xRange);
            // Chests replace the floor block, at least one block in from each edge. Their key is
            // x,z only because they all share the floor layer.
            int y = room.getYMin();
            int z = room.getZMin() + 1 + random.nextInt(zRange);
            
            // Create unique position key (chests only need x,z since floor level)
            String posKey = x + "," + z;
            
            // Check if this position is already used
            if (!placedPositions.contains(posKey)) {
                Block block = world.getBlockAt(x, y, z);
                block.setType(Material.CHEST);
                placedPositions.add(posKey);
                
                // Fill the chest with loot based on theme
                if (block.getState() instanceof Chest) {
                    // The state is read after the block has become a chest. Any other outcome
                    // leaves it unfilled and unlogged.
                    Chest chest = (Chest) block.getState();
                    fillChestWithLoot(chest, theme);
                }
            }
        }
    }
    
    /**
     * Fills a chest with theme appropriate loot
     */
    private void fillChestWithLoot(Chest chest, String theme) {
        // Three base stacks are always added, plus three for a matched theme. Then 3-7 picks are
        // drawn with replacement, so the same stack can go in more than once. Unmatched themes
        // draw only from the base three.
        List<ItemStack> lootTable = new ArrayList<>();
        
        // Basic loot available in all chests
        lootTable.add(new ItemStack(Material.IRON_INGOT, 1 + random.nextInt(5)));
        lootTable.add(new ItemStack(Material.GOLD_INGOT, 1 + random.nextInt(3)));
        lootTable.add(new ItemStack(Material.BREAD, 1 + random.nextInt(4)));
        
        // Theme specific loot
        if (theme.contains("ancient") || theme.contains("temple")) {
            lootTable.add(new ItemStack(Material.GOLDEN_APPLE, 1));
            lootTable.add(new ItemStack(Material.EMERALD, 1 + random.nextInt(3)));
            lootTable.add(new ItemStack(Material.BONE, 2 + random.nextInt(5)));
            
        } else if (theme.contains("abandoned") || theme.contains("mine")) {
            lootTable.add(new ItemStack(Material.COAL, 3 + random.nextInt(10)));
            lootTable.add(new ItemStack(Material.IRON_PICKAXE, 1));
            lootTable.add(new ItemStack(Material.MINECART, 1));
            
        } else if (theme.contains("haunted") || theme.contains("mansion")) {
            lootTable.add(new ItemStack(Material.BOOK, 1 + random.nextInt(3)));
            lootTable.add(new ItemStack(Material.MUSIC_DISC_13, 1));
            lootTable.add(new ItemStack(Material.PAINTING, 1));
            
        } else if (theme.contains("laboratory")) {
            lootTable.add(new ItemStack(Material.REDSTONE, 5 + random.nextInt(10)));
            lootTable.add(new ItemStack(Material.GLASS_BOTTLE, 2 + random.nextInt(3)));
            lootTable.add(new ItemStack(Material.GLOWSTONE_DUST, 3 + random.nextInt(5)));
            
        } else if (theme.contains("crypt")) {
            lootTable.add(new ItemStack(Material.BONE, 5 + random.nextInt(10)));
            lootTable.add(new ItemStack(Material.ROTTEN_FLESH, 3 + random.nextInt(6)));
            lootTable.add(new ItemStack(Material.SKELETON_SKULL, 1));
        }
        
        // Add some random items
        int itemCount = 3 + random.nextInt(5);
        for (int i = 0; i < itemCount; i++) {
            if (!lootTable.isEmpty()) {
                ItemStack item = lootTable.get(random.nextInt(lootTable.size()));
                chest.getInventory().addItem(item);
            }
        }
        
        // Log chest location to the YAML file
        logChestToYaml(chest.getLocation().getBlockX(), chest.getLocation().getBlockY(), 
                      chest.getLocation().getBlockZ(), chest);
    }
    
    /**
     * Adds a monster spawner to a room
     */
    private void addMobSpawner(Room room, String theme) {
        // Place spawner in the center of the room
        int x = (room.getXMin() + room.getXMax()) / 2;
        // The spawner sits one block above the floor at the room centre.
        int y = room.getYMin() + 1;
        int z = (room.getZMin() + room.getZMax()) / 2;
        
        Block block = world.getBlockAt(x, y, z);
        block.setType(Material.SPAWNER);
        
        // Choose mob type based on theme
        EntityType entityType = getEntityTypeForTheme(theme);
        
        // Any failure is logged and building continues. The block stays a spawner with default
        // settings.
        try {
            // Set spawner properties
            BlockState state = block.getState();
            if (state instanceof CreatureSpawner) {
                CreatureSpawner spawner = (CreatureSpawner) state;
                spawner.setSpawnedType(entityType);
                // Delays are in ticks: 200-800 is 10-40 seconds at 20 ticks per second.
                spawner.setMinSpawnDelay(200);
                spawner.setMaxSpawnDelay(800);
                spawner.setSpawnCount(2);
                spawner.setMaxNearbyEntities(4);
                spawner.setRequiredPlayerRange(8);
                // update() writes the changed state back to the block; until then the settings
                // live only on the snapshot.
                spawner.update();
                
                // Spawn a mob immediately
                world.spawnEntity(new Location(world, x, y, z), entityType);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to set spawner type: " + e.getMessage());
        }
    }
    
    /**
     * Gets an entity type appropriate for a theme
     */
    private EntityType getEntityTypeForTheme(String theme) {
        // Substring checks run in order and the first match wins. Themes matching none get a
        // random zombie, skeleton or spider.
        if (theme.contains("ancient") || theme.contains("temple")) {
            return EntityType.HUSK;
            
        } else if (theme.contains("abandoned") || theme.contains("mine")) {
            return random.nextBoolean() ? EntityType.SPIDER : EntityType.ZOMBIE;
            
        } else if (theme.contains("haunted") || theme.contains("mansion")) {
            return EntityType.WITCH;
            
        } else if (theme.contains("laboratory")) {
            return EntityType.CREEPER;
            
        } else if (theme.contains("crypt")) {
            return random.nextBoolean() ? EntityType.SKELETON : EntityType.ZOMBIE;
            
        } else if (theme.contains("shipwreck") || theme.contains("pirate")) {
            return random.nextBoolean() ? EntityType.DROWNED : EntityType.SKELETON;
            
        } else {
            // Random basic monster
            EntityType[] types = {EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER};
            return types[random.nextInt(types.length)];
        }
    }
    
    /**
     * Adds cobwebs to a room
     */
    private void addCobwebs(Room room, int count) {
        for (int i = 0; i < count; i++) {
            // Each coordinate uses nextInt(span - 1), so every span must be at least 2. In a
            // corridor with span 2 across, X lands on xMin + 1, the middle column, and height 3
            // gives Y of yMin + 1 or yMin + 2.
            int x = room.getXMin() + 1 + random.nextInt(room.getXMax() - room.getXMin() - 1);
            int y = room.getYMin() + 1 + random.nextInt(room.getYMax() - room.getYMin() - 1);
            int z = room.getZMin() + 1 + random.nextInt(room.getZMax() - room.getZMin() - 1);
            
            Block block = world.getBlockAt(x, y, z);
            // Only air is replaced, so walls, lights and other placed blocks are left as they are.
            if (block.getType() == Material.AIR) {
                block.setType(Material.COBWEB);
            }
        }
    }
    
    /**
     * Adds special features to a room based on its type
     */
    private void addRoomFeatures(Room room, String roomType, String theme) {
        // Ensure room is large enough for features
        int width = room.getXMax() - room.getXMin();
        int height = room.getYMax() - room.getYMin();
        int depth = room.getZMax() - room.getZMin();
        
        // A span below 3 on any axis skips all features.
        if (width < 3 || height < 3 || depth < 3) {
            plugin.debug("Building", "Room too small for features, skipping feature placement");
            return;
        }
        
        // Add different features based on room type
        if (roomType.contains("treasure") || roomType.contains("loot")) {
            // Add more chests
            int chestCount = 1 + random.nextInt(2);
            addChests(room, chestCount, theme);
            
            // Add a pedestal with unique item
            if (width >= 5 && depth >= 5) {
                addPedestal(room, theme);
            }
            
            // Add traps
            if (width >= 5 && depth >= 5 && random.nextFloat() < 0.5f) {
                addTrap(room, theme);
            }
            
        } else if (roomType.contains("library") || roomType.contains("study")) {
            // Add bookshelves
            int bookshelfCount = Math.min(6, Math.min(width, depth) - 1);
            // Up to 6 shelves, one fewer than the shorter span. Positions are one block in from an
            // edge and may repeat; a repeat just sets the same block again.
            if (bookshelfCount > 0) {
                for (int i = 0; i < bookshelfCount; i++) {
                    // Find wall positions
                    int x, y, z;
                    boolean xWall = random.nextBoolean();
                    
                    if (xWall) {
                        x = random.nextBoolean() ? room.getXMin() + 1 : room.getXMax() - 1;
                        y = room.getYMin() + 1;
                        z = room.getZMin() + 1 + random.nextInt(Math.max(1, depth - 2));
                    } else {
                        x = room.getXMin() + 1 + random.nextInt(Math.max(1, width - 2));
                        y = room.getYMin() + 1;
                        z = random.nextBoolean() ? room.getZMin() + 1 : room.getZMax() - 1;
                    }
                    
                    Block block = world.getBlockAt(x, y, z);
                    block.setType(Material.BOOKSHELF);
                    
                    // Make bookshelves 2 high in taller rooms
                    if (height > 3) {
                        // Rooms taller than 3 get a second shelf on top.
                        block = world.getBlockAt(x, y + 1, z);
                        block.setType(Material.BOOKSHELF);
                    }
                }
            }
            
        } else if (roomType.contains("ritual") || roomType.contains("altar")) {
            // Add a ritual altar in the center
            if (width >= 5 && depth >= 5) {
                addAltar(room, theme);
            }
        }
    }
    
    /**
     * Adds a pedestal to display an important item
     */
    private void addPedestal(Room room, String theme) {
        int x = (room.getXMin() + room.getXMax()) / 2;
        int y = room.getYMin();
        int z = (room.getZMin() + room.getZMax()) / 2;
        
        // Create pedestal base
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Replaces the centre 3 x 3 of the floor. The special block stands on its centre.
                world.getBlockAt(x + dx, y, z + dz).setType(Material.POLISHED_BLACKSTONE);
            }
        }
        
        // Special block on top based on theme
        Material specialBlock;
        if (theme.contains("ancient") || theme.contains("temple")) {
            specialBlock = Material.GOLD_BLOCK;
        } else if (theme.contains("wizard") || theme.contains("magic")) {
            specialBlock = Material.ENCHANTING_TABLE;
        } else if (theme.contains("laboratory")) {
            specialBlock = Material.BREWING_STAND;
        } else {
            specialBlock = Material.NETHERITE_BLOCK;
        }
        
        world.getBlockAt(x, y + 1, z).setType(specialBlock);
    }
    
    /**
     * Adds a trap to a room
     */
    private void addTrap(Room room, String theme) {
        // Ensure room is large enough for a trap
        int width = room.getXMax() - room.getXMin();
        int depth = room.getZMax() - room.getZMin();
        
        if (width < 5 || depth < 5) {
            plugin.debug("Building", "Room too small for trap, skipping trap placement");
            return;
        }
        
        // Trap components
        Material triggerBlock;
        Material hazardBlock;
        
        // Find a valid position for the trap
        int xRange = Math.max(1, width - 4);
        int zRange = Math.max(1, depth - 4);
        // X and Z start 2 in from the edge. For example, a span of 8 gives X from xMin + 2 to xMin
        // + 5.
        int x = room.getXMin() + 2 + random.nextInt(xRange);
        int y = room.getYMin();
        int z = room.getZMin() + 2 + random.nextInt(zRange);
        
        // Simple pressure plate trap
        triggerBlock = Material.STONE_PRESSURE_PLATE;
        hazardBlock = Material.TNT;
        
        // Place trap components
        world.getBlockAt(x, y + 1, z).setType(triggerBlock);
        // The plate sits on the floor, and the TNT replaces the shell block one below yMin.
        world.getBlockAt(x, y - 1, z).setType(hazardBlock); // Hidden beneath
        
        // Log the trap to the YAML file
        logTrapToYaml(x, y, z, "pressure_plate_tnt");
        
        plugin.debug("Building", "Added trap at " + x + ", " + y + ", " + z);
    }
    
    /**
     * Adds a ritual altar to a room
     */
    private void addAltar(Room room, String theme) {
        int x = (room.getXMin() + room.getXMax()) / 2;
        int y = room.getYMin();
        int z = (room.getZMin() + room.getZMax()) / 2;
        
        // Choose materials based on theme
        Material altarMaterial;
        
        if (theme.contains("ancient") || theme.contains("temple")) {
            altarMaterial = Material.CHISELED_SANDSTONE;
        } else if (theme.contains("crypt") || theme.contains("cursed")) {
            altarMaterial = Material.POLISHED_BLACKSTONE;
        } else {
            altarMaterial = Material.POLISHED_ANDESITE;
        }
        
        // Build the altar
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Base
                world.getBlockAt(x + dx, y, z + dz).setType(altarMaterial);
                
                // Center column
                if (dx == 0 && dz == 0) {
                    world.getBlockAt(x, y + 1, z).setType(Material.ENCHANTING_TABLE);
                }
            }
        }
        
        // Add some atmosphere
        world.getBlockAt(x - 2, y + 1, z - 2).setType(Material.TORCH);
        // Torches stand on the floor at the diagonals ±2 from the centre, just outside the 3 x 3
        // base.
        world.getBlockAt(x - 2, y + 1, z + 2).setType(Material.TORCH);
        world.getBlockAt(x + 2, y + 1, z - 2).setType(Material.TORCH);
        world.getBlockAt(x + 2, y + 1, z + 2).setType(Material.TORCH);
    }
    
    /**
     * Adds special features to the boss room
     */
    private void addBossRoomFeatures(Room bossRoom, String theme, DungeonGenerationResponse.Boss boss) {
        // Center of boss room
        int x = (bossRoom.getXMin() + bossRoom.getXMax()) / 2;
        int y = bossRoom.getYMin();
        int z = (bossRoom.getZMin() + bossRoom.getZMax()) / 2;
        
        // Choose materials based on theme
        Material platformMaterial;
        
        if (theme.contains("ancient") || theme.contains("temple")) {
            platformMaterial = Material.CHISELED_SANDSTONE;
        } else if (theme.contains("crypt") || theme.contains("cursed")) {
            platformMaterial = Material.POLISHED_BLACKSTONE;
        } else if (theme.contains("wizard") || theme.contains("magic")) {
            platformMaterial = Material.PURPUR_BLOCK;
        } else {
            platformMaterial = Material.POLISHED_ANDESITE;
        }
        
        // Build a platform
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The 5 x 5 platform replaces floor blocks. The soul fires at ±3 stand on the
                // floor just outside it.
                world.getBlockAt(x + dx, y, z + dz).setType(platformMaterial);
            }
        }
        
        // Add corner decorations
        world.getBlockAt(x - 3, y + 1, z - 3).setType(Material.SOUL_FIRE);
        world.getBlockAt(x - 3, y + 1, z + 3).setType(Material.SOUL_FIRE);
        world.getBlockAt(x + 3, y + 1, z - 3).setType(Material.SOUL_FIRE);
        world.getBlockAt(x + 3, y + 1, z + 3).setType(Material.SOUL_FIRE);
        
        // Spawn the boss entity
        spawnBossEntity(bossRoom, boss);
    }
    
    /**
     * Choose an appropriate entity type for the boss
     */
    private EntityType getEntityTypeForBoss(DungeonGenerationResponse.Boss boss) {
        // Default boss type
        EntityType defaultType = EntityType.ZOMBIE;
        
        // Check if boss and its type are not null
        if (boss != null && boss.getType() != null) {
            // Upper-cased first, so "wither_skeleton" maps straight to WITHER_SKELETON. A name
            // that is not a constant, such as "Zombie King", falls back to the keyword checks in
            // order, so a name with two keywords takes the earlier one. A null boss, a null type
            // or no match gives ZOMBIE.
            String bossType = boss.getType().toUpperCase();
            
            try {
                // Try to map to an actual entity type
                return EntityType.valueOf(bossType);
            } catch (IllegalArgumentException e) {
                // If not a direct match, try to interpret it
                if (bossType.contains("ZOMBIE")) {
                    return EntityType.ZOMBIE;
                } else if (bossType.contains("SKELETON")) {
                    return EntityType.SKELETON;
                } else if (bossType.contains("SPIDER")) {
                    return EntityType.SPIDER;
                } else if (bossType.contains("WITCH")) {
                    return EntityType.WITCH;
                } else if (bossType.contains("CREEPER")) {
                    return EntityType.CREEPER;
                } else if (bossType.contains("ENDER")) {
                    return EntityType.ENDERMAN;
                } else if (bossType.contains("GUARD")) {
                    return EntityType.VINDICATOR;
                } else if (bossType.contains("MAGE") || bossType.contains("WIZARD")) {
                    return EntityType.EVOKER;
                }
            }
        }
        
        // Return default if no match
        return defaultType;
    }
    
    /**
     * Enhance a boss entity with equipment and abilities
     */
private void enhanceBossEntity(LivingEntity boss, DungeonGenerationResponse.Boss bossData) {
    // Add equipment based on boss type
    if (boss instanceof Zombie || 
        boss instanceof Skeleton ||
        boss instanceof PigZombie) {
        
        // Give the boss diamond armor
        boss.getEquipment().setHelmet(new ItemStack(Material.DIAMOND_HELMET));
        boss.getEquipment().setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
        boss.getEquipment().setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
        boss.getEquipment().setBoots(new ItemStack(Material.DIAMOND_BOOTS));
        
        // Give the boss a weapon
        ItemStack weapon = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = weapon.getItemMeta();
        if (meta != null) {
            // Sharpness V and Fire Aspect II. The true flag ignores level limits.
            meta.addEnchant(Enchantment.SHARPNESS, 5, true);
            meta.addEnchant(Enchantment.FIRE_ASPECT, 2, true);
            weapon.setItemMeta(meta);
        }
        boss.getEquipment().setItemInMainHand(weapon);
        
        // Make drop chances low
        boss.getEquipment().setHelmetDropChance(0.1f);
        // 10% drop chance for each piece and the weapon.
        boss.getEquipment().setChestplateDropChance(0.1f);
        boss.getEquipment().setLeggingsDropChance(0.1f);
        boss.getEquipment().setBootsDropChance(0.1f);
        boss.getEquipment().setItemInMainHandDropChance(0.1f);
    }
    
    // Add potion effects
    boss.addPotionEffect(new PotionEffect(
        PotionEffectType.STRENGTH, Integer.MAX_VALUE, 1));
    // Amplifier 1 is level II. A duration of Integer.MAX_VALUE ticks keeps each effect on for the
    // boss's lifetime in practice.
    boss.addPotionEffect(new PotionEffect(
        PotionEffectType.RESISTANCE, Integer.MAX_VALUE, 1));
    boss.addPotionEffect(new PotionEffect(
        PotionEffectType.SPEED, Integer.MAX_VALUE, 1));
    
    plugin.debug("Building", "Enhanced boss entity: " + boss.getCustomName());
}
    
    /**
     * Capitalize each word in a string
     */
    private String capitalizeWords(String text) {
        if (text == null || text.isEmpty()) {
            return "Unknown";
        }
        
        StringBuilder result = new StringBuilder();
        
        // Underscores count as spaces, and empty pieces from repeated separators are skipped, so
        // "cursed__crypt" gives "Cursed Crypt". Null or empty input gives "Unknown".
        String[] words = text.replace("_", " ").split("\\s");
        for (String word : words) {
            if (word.isEmpty()) continue;
            result.append(Character.toUpperCase(word.charAt(0)))
                  .append(word.substring(1).toLowerCase())
                  .append(" ");
        }
        
        return result.toString().trim();
    }
    
    /**
     * Save the boss entity UUID to the database
     */
    private void saveBossUuid(int dungeonId, UUID bossUuid) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "UPDATE dungeons SET boss_uuid = ? WHERE id = ?")) {
            
            stmt.setString(1, bossUuid.toString());
            stmt.setInt(2, dungeonId);
            stmt.executeUpdate();
            // Also updates the in-memory dungeon so it matches the row. This runs only when
            // executeUpdate returned without throwing.
            plugin.getDungeonGenerator().getDungeonById(dungeonId).setBossUuid(bossUuid);
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error saving boss UUID", e);
        }
    }
    
    /**
     * Gets a random room size within specified limits
     */
    private int getRandomRoomSize() {
        // 5..15 inclusive.
        return MIN_ROOM_SIZE + random.nextInt(MAX_ROOM_SIZE - MIN_ROOM_SIZE + 1);
    }
    
    /**
     * Gets a random room height within specified limits
     */
    private int getRandomRoomHeight() {
        // 3..6 inclusive.
        return 3 + random.nextInt(4);
    }
    
   /**
     * Save room data to the database
     */
    private void saveRoomsToDatabase() {
        plugin.getLogger().info("Attempting to save " + rooms.size() + " rooms to database for dungeon #" + dungeonId);
        
        // Check if rooms list is empty
        if (rooms.isEmpty()) {
            plugin.getLogger().warning("No rooms to save for dungeon #" + dungeonId);
            return;
        }
        
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            int successCount = 0;
            
            // Each room has its own try, so a failed insert is logged and the rest are still
            // saved. All inserts share the one connection.
            for (Room room : rooms) {
                try {
                    plugin.getLogger().info("Saving room: type=" + room.getRoomType() + 
                        ", dungeonId=" + room.getDungeonId() +
                        ", bounds=(" + room.getXMin() + "," + room.getYMin() + "," + room.getZMin() + ") to (" +
                        room.getXMax() + "," + room.getYMax() + "," + room.getZMax() + ")");
                    
                    PreparedStatement stmt = conn.prepareStatement(
                            "INSERT INTO rooms (dungeon_id, room_type, x_min, y_min, z_min, x_max, y_max, z_max, is_discovered, contains_boss, contains_loot) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            java.sql.Statement.RETURN_GENERATED_KEYS);
    
                    stmt.setInt(1, room.getDungeonId());
                    stmt.setString(2, room.getRoomType());
                    stmt.setInt(3, room.getXMin());
                    stmt.setInt(4, room.getYMin());
                    stmt.setInt(5, room.getZMin());
                    stmt.setInt(6, room.getXMax());
                    stmt.setInt(7, room.getYMax());
                    stmt.setInt(8, room.getZMax());
                    // Rooms always start undiscovered in the table.
                    stmt.setBoolean(9, false);
                    stmt.setBoolean(10, room.isContainsBoss());
                    stmt.setBoolean(11, room.isContainsLoot());
    
                    int affected = stmt.executeUpdate();
                    if (affected > 0) {
                        successCount++;
                        ResultSet keys = stmt.getGeneratedKeys();
                        if (keys.next()) {
                            // The generated key becomes the room id, which updateDungeonYamlRooms
                            // uses as the YAML key.
                            room.setId(keys.getInt(1));
                            plugin.getLogger().info("Room saved with ID: " + room.getId());
                        }
                    } else {
                        plugin.getLogger().warning("Failed to save room: " + room.getRoomType());
                    }
                    
                    stmt.close();
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Error saving individual room", e);
                }
            }
            
            plugin.getLogger().info("Successfully saved " + successCount + " out of " + rooms.size() + " rooms");
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error saving rooms", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Updates the dungeon.yml file with room information
     */
    private void updateDungeonYamlRooms() {
        try {
            // Get the dungeon.yml file
            File configDir = world.getWorldFolder();
            File configFile = new File(configDir, "dungeon.yml");
            
            if (!configFile.exists()) {
                plugin.getLogger().warning("Could not find dungeon.yml to update room information");
                return;
            }
            
            // Loads the file fresh instead of using the dungeonConfig field. Chest and trap
            // entries written since construction are therefore kept.
            YamlConfiguration config = 
                YamlConfiguration.loadConfiguration(configFile);
            
            // Add room information
            for (Room room : rooms) {
                // Keyed by the database id set in saveRoomsToDatabase. Two rooms with the same id
                // write the same key, and the later one wins.
                String path = "rooms." + room.getId();
                config.set(path + ".type", room.getRoomType());
                config.set(path + ".xMin", room.getXMin());
                config.set(path + ".yMin", room.getYMin());
                config.set(path + ".zMin", room.getZMin());
                config.set(path + ".xMax", room.getXMax());
                config.set(path + ".yMax", room.getYMax());
                config.set(path + ".zMax", room.getZMax());
                config.set(path + ".containsBoss", room.isContainsBoss());
                config.set(path + ".containsLoot", room.isContainsLoot());
            }
            
            // Save the config file
            config.save(configFile);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update dungeon.yml with room information", e);
        }
    }
    
    /**
     * Logs a trap to the dungeon.yml file
     */
    private void logTrapToYaml(int x, int y, int z, String type) {
        try {
            File configDir = world.getWorldFolder();
            File configFile = new File(configDir, "dungeon.yml");
            
            if (!configFile.exists()) return;
            
            YamlConfiguration config = 
                YamlConfiguration.loadConfiguration(configFile);
            
            // Generate a unique ID for the trap
            String trapId = "trap_" + x + "_" + y + "_" + z;
            String path = "traps." + trapId;
            
            config.set(path + ".x", x);
            config.set(path + ".y", y);
            config.set(path + ".z", z);
            config.set(path + ".type", type);
            
            config.save(configFile);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update dungeon.yml with trap information", e);
        }
    }
    
    /**
     * Logs a chest to the dungeon.yml file
     */
    private void logChestToYaml(int x, int y, int z, Chest chest) {
        try {
            File configDir = world.getWorldFolder();
            File configFile = new File(configDir, "dungeon.yml");
            
            if (!configFile.exists()) return;
            
            YamlConfiguration config = 
                YamlConfiguration.loadConfiguration(configFile);
            
            // Generate a unique ID for the chest
            String chestId = "chest_" + x + "_" + y + "_" + z;
            String path = "chests." + chestId;
            
            config.set(path + ".x", x);
            config.set(path + ".y", y);
            config.set(path + ".z", z);
            
            // Log the chest contents
            List<Map<String, Object>> items = new ArrayList<>();
            // Empty slots come back as null and are skipped. "name" is written only for items with
            // meta, falling back to the type name.
            for (ItemStack item : chest.getInventory().getContents()) {
                if (item != null) {
                    Map<String, Object> itemMap = new HashMap<>();
                    itemMap.put("type", item.getType().toString());
                    itemMap.put("amount", item.getAmount());
                    if (item.hasItemMeta()) {
                        itemMap.put("name", 
                        item.getItemMeta().hasDisplayName() ? item.getItemMeta().getDisplayName() : item.getType().toString());
                    }
                    items.add(itemMap);
                }
            }
            
            config.set(path + ".contents", items);
            config.save(configFile);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update dungeon.yml with chest information", e);
        }
    }
    
    /**
     * Logs boss information to the dungeon.yml file
     */
    public void logBossToYaml(UUID bossUuid, String bossName, String bossType, Location location) {
        try {
            File configDir = world.getWorldFolder();
            File configFile = new File(configDir, "dungeon.yml");
            
            if (!configFile.exists()) return;
            
            YamlConfiguration config = 
                YamlConfiguration.loadConfiguration(configFile);
            
            // Overwrites the single boss section of the file.
            config.set("boss.uuid", bossUuid.toString());
            config.set("boss.spawn_location.x", location.getX());
            config.set("boss.spawn_location.y", location.getY());
            config.set("boss.spawn_location.z", location.getZ());
            config.set("boss.spawn_time", System.currentTimeMillis());
            
            config.save(configFile);
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to update dungeon.yml with boss information", e);
        }
    }

/**
 * Cuts a doorway in roomA's wall on the side facing roomB. Does nothing when either room is a
 * corridor.
 */
private void createConnectionBetweenRooms(Room roomA, Room roomB) {
    // Don't create connections involving corridors
    if (roomA.getRoomType().equals("corridor") || roomB.getRoomType().equals("corridor")) {
        return;
    }
    
    // Calculate center points
    int ax = (roomA.getXMin() + roomA.getXMax()) / 2;
    int az = (roomA.getZMin() + roomA.getZMax()) / 2;
    
    int bx = (roomB.getXMin() + roomB.getXMax()) / 2;
    int bz = (roomB.getZMin() + roomB.getZMax()) / 2;
    
    // Determine the primary direction of connection
    int direction = determineConnectionDirection(ax, az, bx, bz);
    
    // Create a wider, more navigable passage between rooms
    createPassageBetweenRooms(roomA, roomB, direction);
}

/**
 * Ties between |dx| and |dz| go to the Z axis. Equal centres give 0 (north).
 */
private int determineConnectionDirection(int ax, int az, int bx, int bz) {
    int dx = bx - ax;
    int dz = bz - az;
    
    // Determine primary axis
    if (Math.abs(dx) > Math.abs(dz)) {
        // X-axis is primary direction
        return dx > 0 ? 1 : 3; // 1=East, 3=West
    } else {
        // Z-axis is primary direction
        return dz > 0 ? 2 : 0; // 2=South, 0=North
    }
}

/**
 * Create a wider, more navigable passage between two rooms
 */
private void createPassageBetweenRooms(Room roomA, Room roomB, int direction) {
    // Passage parameters
    int doorWidth = 2;
    int doorHeight = 3; // 3 blocks high
    // The doorway starts at the higher of the two floors.
    int startY = Math.max(roomA.getYMin(), roomB.getYMin());
    
    // Where to place doorway depends on direction
    switch (direction) {
        case 0: // North (-Z direction)
            // wallX and wallZ are declared in this case. The switch body is one scope, so later
            // cases reuse them and assign both before the call. A direction outside 0..3 builds
            // nothing.
            int wallX = (roomA.getXMin() + roomA.getXMax()) / 2;
            int wallZ = roomA.getZMin();
            createDoorway(wallX, startY, wallZ, doorWidth, doorHeight, direction);
            break;
        
        case 1: // East (+X direction)
            wallX = roomA.getXMax();
            wallZ = (roomA.getZMin() + roomA.getZMax()) / 2;
            createDoorway(wallX, startY, wallZ, doorWidth, doorHeight, direction);
            break;
        
        case 2: // South (+Z direction)
            wallX = (roomA.getXMin() + roomA.getXMax()) / 2;
            wallZ = roomA.getZMax();
            createDoorway(wallX, startY, wallZ, doorWidth, doorHeight, direction);
            break;
        
        case 3: // West (-X direction)
            wallX = roomA.getXMin();
            wallZ = (roomA.getZMin() + roomA.getZMax()) / 2;
            createDoorway(wallX, startY, wallZ, doorWidth, doorHeight, direction);
            break;
    }
}

private void createDoorway(int x, int y, int z, int width, int height, int direction) {
    // Width 2 gives halfWidth 1 and a three-block opening (-1..1). It is cut three deep through
    // the wall (-1..1 on the other axis) and height blocks tall. Above it are a frame row, then
    // air, with frame pillars at ±(halfWidth + 1).
    int halfWidth = width / 2;
    Material frameMaterial = Material.POLISHED_ANDESITE;
    
    // Create the doorway based on direction
    if (direction == 0 || direction == 2) { // North-South passage
        // Create doorway in X axis
        for (int dx = -halfWidth; dx <= halfWidth; dx++) {
            // Create opening
            for (int dy = 0; dy < height; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
            
            // Add top frame
            world.getBlockAt(x + dx, y + height, z).setType(frameMaterial);
            
            // Add air gap
            world.getBlockAt(x + dx, y + height + 1, z).setType(Material.AIR);
        }
        
        // Add frame pillars
        for (int dy = 0; dy < height; dy++) {
            world.getBlockAt(x - halfWidth - 1, y + dy, z).setType(frameMaterial);
            world.getBlockAt(x + halfWidth + 1, y + dy, z).setType(frameMaterial);
        }
    } 
    else { // East-West passage
        // Create doorway in Z axis
        for (int dz = -halfWidth; dz <= halfWidth; dz++) {
            // Create opening
            for (int dy = 0; dy < height; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    world.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
                }
            }
            
            // Add top frame
            world.getBlockAt(x, y + height, z + dz).setType(frameMaterial);
            
            // Add air gap
            world.getBlockAt(x, y + height + 1, z + dz).setType(Material.AIR);
        }
        
        // Add frame pillars
        for (int dy = 0; dy < height; dy++) {
            world.getBlockAt(x, y + dy, z - halfWidth - 1).setType(frameMaterial);
            world.getBlockAt(x, y + dy, z + halfWidth + 1).setType(frameMaterial);
        }
    }
    
    // Add a light source to make it more navigable
    world.getBlockAt(x, y + height - 1, z).setType(Material.LANTERN);
    
    plugin.debug("Building", "Created doorway at " + x + ", " + y + ", " + z + " with direction " + direction);

}

public void createReturnPortal(World dungeonWorld, Location spawnLocation, 
    Dungeon dungeon) {
// Place portal near the spawn point
int x = spawnLocation.getBlockX();
int y = spawnLocation.getBlockY();
// North is -Z, so the portal stands 5 blocks north of spawn.
int z = spawnLocation.getBlockZ() - 5; // 5 blocks north of spawn

Material frameMaterial = Material.OBSIDIAN;
Material accentMaterial = Material.CRYING_OBSIDIAN;
Material portalMaterial = Material.NETHER_PORTAL;

plugin.getLogger().info("Creating return portal at " + x + ", " + y + ", " + z + " in dungeon world");

// Clear the area first
for (int dx = -2; dx <= 2; dx++) {
    // Clears a 5 x 5 area from the spawn level up four blocks before anything is placed.
    for (int dy = 0; dy <= 4; dy++) {
        for (int dz = -2; dz <= 2; dz++) {
            dungeonWorld.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR);
        }
    }
}

// Floor platform for the portal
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

// Create portal shape
for (int dy = 0; dy <= 3; dy++) {
    // Side pillars
    dungeonWorld.getBlockAt(x - 1, y + dy, z).setType(frameMaterial);
    // The frame is 3 wide and 4 tall around a one-wide opening at x, y+1..y+2.
    dungeonWorld.getBlockAt(x + 1, y + dy, z).setType(frameMaterial);
    
    // Top and bottom
    if (dy == 0 || dy == 3) {
        dungeonWorld.getBlockAt(x, y + dy, z).setType(frameMaterial);
    }
}

// Create portal blocks
for (int dy = 1; dy <= 2; dy++) {
    Block portalBlock = dungeonWorld.getBlockAt(x, y + dy, z);
    // Portal blocks are set directly rather than lit. The return target is stored on them as
    // metadata, which is held in memory only.
    portalBlock.setType(portalMaterial);
    
    // Set metadata to identify the portal and where it should return to
    portalBlock.setMetadata("return_portal", new FixedMetadataValue(plugin, dungeon.getId()));
    portalBlock.setMetadata("return_world", new FixedMetadataValue(plugin, dungeon.getLocationWorld()));
    portalBlock.setMetadata("return_x", new FixedMetadataValue(plugin, dungeon.getX()));
    portalBlock.setMetadata("return_y", new FixedMetadataValue(plugin, dungeon.getY()));
    portalBlock.setMetadata("return_z", new FixedMetadataValue(plugin, dungeon.getZ()));
}

// Place a sign explaining the return portal
Block signBlock = dungeonWorld.getBlockAt(x, y + 1, z + 1);
// The sign hangs on the south side of the frame at z + 1, facing south toward spawn.
signBlock.setType(Material.OAK_WALL_SIGN);

if (signBlock.getBlockData() instanceof Directional) {
    Directional directional = 
        (Directional) signBlock.getBlockData();
    directional.setFacing(BlockFace.SOUTH);
    signBlock.setBlockData(directional);
}

if (signBlock.getState() instanceof Sign) {
    Sign sign = (Sign) signBlock.getState();
    sign.setLine(0, "§6[Rückweg]");
    sign.setLine(1, "§eZurück zur");
    sign.setLine(2, "§eHauptwelt");
    sign.setLine(3, "");
    // update() writes the text from the snapshot to the block.
    sign.update();
}

// Add a soft light source
dungeonWorld.getBlockAt(x - 2, y + 2, z - 2).setType(Material.GLOWSTONE);
dungeonWorld.getBlockAt(x + 2, y + 2, z - 2).setType(Material.GLOWSTONE);
dungeonWorld.getBlockAt(x - 2, y + 2, z + 2).setType(Material.GLOWSTONE);
dungeonWorld.getBlockAt(x + 2, y + 2, z + 2).setType(Material.GLOWSTONE);
}


private void createRoomConnections() {
    plugin.debug("Building", "Creating doorways between " + rooms.size() + " rooms");
    
    // Need at least 2 rooms to connect
    if (rooms.size() < 2) return;
    
    // Find entrance room and boss room specifically
    Room entranceRoom = null;
    Room bossRoom = null;
    List<Room> standardRooms = new ArrayList<>();
    List<Room> corridors = new ArrayList<>();
    
    // Classification runs in this order, so the entrance is never treated as a boss or standard
    // room. With several boss-type rooms, only the last one in the list is kept as bossRoom.
    for (Room room : rooms) {
        if (room.getRoomType().equals("entrance")) {
            entranceRoom = room;
        } else if (room.isContainsBoss() || room.getRoomType().contains("boss")) {
            bossRoom = room;
        } else if (room.getRoomType().equals("corridor")) {
            corridors.add(room);
        } else {
            standardRooms.add(room);
        }
    }
    
    // First connect all standard rooms that are adjacent (not separated by corridors)
    for (int i = 0; i < standardRooms.size(); i++) {
        // Adjacent means the bounds touch with no gap on one axis and overlap on the other. For
        // example, X 0..8 and 9..15, where xMax + 1 == the other's xMin. Overlapping rooms do not
        // count as adjacent.
        for (int j = i+1; j < standardRooms.size(); j++) {
            Room room1 = standardRooms.get(i);
            Room room2 = standardRooms.get(j);
            
            // Check if they are already neighbors (directly adjacent)
            if (areRoomsAdjacent(room1, room2)) {
                plugin.debug("Building", "Connecting adjacent standard rooms: " + 
                    room1.getRoomType() + " and " + room2.getRoomType());
                createWideOpeningBetweenRooms(room1, room2);
            }
        }
    }
    
    // Connect corridors to adjacent rooms
    for (Room corridor : corridors) {
        boolean foundConnection = false;
        
        // Find rooms adjacent to this corridor
        for (Room room : rooms) {
            // Every room in the list, corridors included, is tested against each corridor.
            if (room != corridor && areRoomsAdjacent(corridor, room)) {
                plugin.debug("Building", "Connecting corridor to adjacent room: " + 
                    room.getRoomType());
                createWideOpeningBetweenRooms(corridor, room);
                foundConnection = true;
            }
        }
        
        // Report corridors that aren't connected to anything
        if (!foundConnection) {
            plugin.debug("Building", "WARNING: Corridor not connected to any room");
        }
    }
    
    // Check boss room connectivity
    if (bossRoom != null) {
        boolean bossConnected = false;
        
        // Check if boss room is connected directly to any room
        for (Room room : rooms) {
            if (room != bossRoom && areRoomsAdjacent(bossRoom, room)) {
                bossConnected = true;
                break;
            }
        }
        
        // If not connected, create a connection
        if (!bossConnected) {
            plugin.debug("Building", "Boss room not connected - creating connection");
            
            // Find the closest standard room
            Room closestRoom = null;
            double minDistance = Double.MAX_VALUE;
            
            for (Room room : standardRooms) {
                double distance = getRoomDistance(bossRoom, room);
                if (distance < minDistance) {
                    minDistance = distance;
                    closestRoom = room;
                }
            }
            
            if (closestRoom != null) {
                // Create a corridor to connect the rooms
                plugin.debug("Building", "Creating corridor from boss room to " + 
                    closestRoom.getRoomType());
                    
                // Calculate direction and create corridor path across the gap between the rooms' walls
                int x1 = Math.min(bossRoom.getXMax(), closestRoom.getXMax()) + 1;
                int y1 = bossRoom.getYMin() + 1;
                int z1 = Math.min(bossRoom.getZMax(), closestRoom.getZMax()) + 1;
                
                // x1..x2 is the gap between the two rooms along X, and z1..z2 the gap along Z. For
                // example, boss X 20..34 and other X 0..10 give x1 = 11 and x2 = 19. With Z -7..7
                // and -4..4 the ranges overlap: z1 = 5 and z2 = -5, so z2 - z1 = -10 and the depth
                // falls back to 2 around z 0.
                int x2 = Math.max(bossRoom.getXMin(), closestRoom.getXMin()) - 1;
                int y2 = closestRoom.getYMin() + 1;
                int z2 = Math.max(bossRoom.getZMin(), closestRoom.getZMin()) - 1;
                
                // Create path between rooms (narrow where their ranges overlap; none where they overlap on both axes)
                if (x2 - x1 >= -1 || z2 - z1 >= -1) {
                    // When the ranges overlap on both axes, both differences are below -1 and no
                    // bridge is built. The bridge goes through createRoom, so it joins the rooms
                    // list and is saved with the rest. Its floor is the average of both rooms'
                    // floors plus 1.
                    Room corridor = createRoom("corridor", "default", 
                        (x1 + x2) / 2, (y1 + y2) / 2, (z1 + z2) / 2,
                        Math.max(x2 - x1, 2), 3, Math.max(z2 - z1, 2));
                    
                    createRoomStructure(corridor, "default");
                    
                    // Connect boss room to corridor and corridor to other room
                    createWideOpeningBetweenRooms(bossRoom, corridor);
                    createWideOpeningBetweenRooms(corridor, closestRoom);
                }
            }
        }
    }
    
    // Check entrance room connectivity
    if (entranceRoom != null) {
        boolean entranceConnected = false;
        
        // Check if entrance connected
        for (Room room : rooms) {
            if (room != entranceRoom && areRoomsAdjacent(entranceRoom, room)) {
                entranceConnected = true;
                break;
            }
        }
        
        // If entrance isn't connected, create a connection
        if (!entranceConnected && !standardRooms.isEmpty()) {
            plugin.debug("Building", "Entrance room not connected - creating connection");
            
            // Find the closest room
            Room closestRoom = standardRooms.get(0);
            double minDistance = Double.MAX_VALUE;
            
            for (Room room : standardRooms) {
                double distance = getRoomDistance(entranceRoom, room);
                if (distance < minDistance) {
                    minDistance = distance;
                    closestRoom = room;
                }
            }
            
            // Create a path between entrance and closest room, across the gap between their walls
            int x1 = Math.min(entranceRoom.getXMax(), closestRoom.getXMax()) + 1;
            int y1 = entranceRoom.getYMin() + 1;
            int z1 = Math.min(entranceRoom.getZMax(), closestRoom.getZMax()) + 1;
            
            int x2 = Math.max(entranceRoom.getXMin(), closestRoom.getXMin()) - 1;
            int y2 = closestRoom.getYMin() + 1;
            int z2 = Math.max(entranceRoom.getZMin(), closestRoom.getZMin()) - 1;
            
            // Create path between rooms (narrow where their ranges overlap; none where they overlap on both axes)
            if (x2 - x1 >= -1 || z2 - z1 >= -1) {
                Room corridor = createRoom("corridor", "default", 
                    (x1 + x2) / 2, (y1 + y2) / 2, (z1 + z2) / 2,
                    Math.max(x2 - x1, 2), 3, Math.max(z2 - z1, 2));
                
                createRoomStructure(corridor, "default");
                
                // Connect entrance to corridor and corridor to room
                createWideOpeningBetweenRooms(entranceRoom, corridor);
                createWideOpeningBetweenRooms(corridor, closestRoom);
            }
        }
    }
}

/**
 * Check if two rooms are directly adjacent (sharing a wall)
 */
private boolean areRoomsAdjacent(Room room1, Room room2) {
    // Check X-axis adjacency (east-west)
    boolean adjacentX = (room1.getXMax() + 1 == room2.getXMin() || room2.getXMax() + 1 == room1.getXMin()) &&
                       overlapsRange(room1.getZMin(), room1.getZMax(), room2.getZMin(), room2.getZMax());
    
    // Check Z-axis adjacency (north-south)
    boolean adjacentZ = (room1.getZMax() + 1 == room2.getZMin() || room2.getZMax() + 1 == room1.getZMin()) &&
                       overlapsRange(room1.getXMin(), room1.getXMax(), room2.getXMin(), room2.getXMax());
    
    // Rooms must overlap in either X or Z range to be considered adjacent
    return adjacentX || adjacentZ;
}

/**
 * Checks if two ranges overlap (at least partially)
 */
private boolean overlapsRange(int min1, int max1, int min2, int max2) {
    // Inclusive on both ends: 0..5 and 5..9 overlap, while 0..4 and 5..9 do not.
    return min1 <= max2 && min2 <= max1;
}
    
    /**
     * Creates a wide, navigable passage between two rooms
     */
    private void createPathBetweenRooms(Room start, Room end) {
        // Find a direct wall connection if rooms are adjacent
        if (areRoomsAdjacent(start, end)) {
            // Adjacent rooms get a doorway directly. Otherwise a corridor box covering both
            // centres plus 2 on each side is built.
            createConnectionBetweenRooms(start, end);
            return;
        }
        
        // Calculate center points
        int startX = (start.getXMin() + start.getXMax()) / 2;
        int startZ = (start.getZMin() + start.getZMax()) / 2;
        
        int endX = (end.getXMin() + end.getXMax()) / 2;
        // For example, centres at X 0 and 20 give width 24, half 12, and X from -2 to 22 around
        // centre 10.
        int endZ = (end.getZMin() + end.getZMax()) / 2;
        
        // Create a short corridor for non-adjacent rooms
        int y = Math.min(start.getYMin(), end.getYMin());
        
        // Create a corridor connecting the rooms directly
        Room corridor = createRoom("corridor", "default", 
            (startX + endX) / 2, y, (startZ + endZ) / 2,  // Center of the path
            Math.abs(startX - endX) + 4,  // Width 
            3,                           // Height
            Math.abs(startZ - endZ) + 4); // Depth
        
        // Build the structure
        createRoomStructure(corridor, "default");
        
        // Create doorways in both rooms
        createConnectionBetweenRooms(start, corridor);
        createConnectionBetweenRooms(corridor, end);
    }
    
    /**
     * Finds the closest rooms to the ends of a corridor
     */
    private Room[] findClosestRoomsToCorridorEnds(Room corridor) {
        // Determine corridor direction
        boolean isHorizontal = (corridor.getXMax() - corridor.getXMin()) > 
                               (corridor.getZMax() - corridor.getZMin());
        
        // Get corridor end points
        int[] endPoints = new int[4]; // x1, z1, x2, z2
        
        // Horizontal means longer along X. Ties count as running along Z.
        if (isHorizontal) {
            endPoints[0] = corridor.getXMin(); // West end
            endPoints[1] = (corridor.getZMin() + corridor.getZMax()) / 2;
            endPoints[2] = corridor.getXMax(); // East end
            endPoints[3] = endPoints[1];
        } else {
            endPoints[0] = (corridor.getXMin() + corridor.getXMax()) / 2;
            endPoints[1] = corridor.getZMin(); // North end
            endPoints[2] = endPoints[0];
            endPoints[3] = corridor.getZMax(); // South end
        }
        
        // Find closest rooms to both ends
        Room[] closestRooms = new Room[2];
        for (int i = 0; i < 2; i++) {
            int x = endPoints[i*2];
            int z = endPoints[i*2 + 1];
            
            Room closest = null;
            double closestDist = Double.MAX_VALUE;
            
            for (Room room : rooms) {
                // Skip corridors and the corridor being evaluated
                if (room == corridor || room.getRoomType().equals("corridor")) {
                    continue;
                }
                
                int roomX = (room.getXMin() + room.getXMax()) / 2;
                int roomZ = (room.getZMin() + room.getZMax()) / 2;
                
                double dist = Math.sqrt(Math.pow(roomX - x, 2) + Math.pow(roomZ - z, 2));
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = room;
                }
            }
            
            // Null when the list holds no room that is not a corridor.
            closestRooms[i] = closest;
        }
        
        return closestRooms;
    }
    
    /**
     * Creates a wider opening between two adjacent rooms
     */
private void createWideOpeningBetweenRooms(Room room1, Room room2) {
    // Get center points of both rooms
    int room1X = (room1.getXMin() + room1.getXMax()) / 2;
    int room1Z = (room1.getZMin() + room1.getZMax()) / 2;
    int room2X = (room2.getXMin() + room2.getXMax()) / 2;
    int room2Z = (room2.getZMin() + room2.getZMax()) / 2;
    
    // Determine primary axis of connection
    boolean connectOnXAxis = Math.abs(room1X - room2X) > Math.abs(room1Z - room2Z);
    
    // Find best Y level for doorway (use higher floor + 1 for walking clearance)
    int doorwayY = Math.max(room1.getYMin(), room2.getYMin()) + 1;
    // The opening starts one block above the higher floor and is 3 tall and 3 wide (-1..+1 around
    // its centre). The axis comes from the centres, and ties go to north-south.
    int doorwayHeight = 3; // Three blocks high doorway for good ceiling clearance
    int doorwayWidth = 3;  // 3 blocks wide doorway
    
    if (connectOnXAxis) {
        // Rooms are on east-west axis
        
        // Determine where to create doorway based on relative positions
        int doorwayX;
        // The cut is made at room1's bound on the side facing room2.
        if (room1X < room2X) {
            // Room1 is west of Room2 - create doorway at room1's east wall
            doorwayX = room1.getXMax();
        } else {
            // Room1 is east of Room2 - create doorway at room1's west wall
            doorwayX = room1.getXMin();
        }
        
        // Find Z-coordinate where both rooms overlap
        int doorwayZ = room1Z; // Start with room1's Z
        
        // Ensure doorway Z position is within BOTH rooms' Z-range
        if (doorwayZ < Math.max(room1.getZMin(), room2.getZMin()) || 
            doorwayZ > Math.min(room1.getZMax(), room2.getZMax())) {
            // Calculate the middle of the overlapping Z range
            doorwayZ = (Math.max(room1.getZMin(), room2.getZMin()) + 
                        Math.min(room1.getZMax(), room2.getZMax())) / 2;
        }
        
        // Create wide doorway - center it on the calculated Z position
        for (int dz = -doorwayWidth/2; dz <= doorwayWidth/2; dz++) {
            // Clear air space for walking through
            for (int dy = 0; dy < doorwayHeight; dy++) {
                // doorwayZ is kept inside both Z ranges. Room1 Z 0..8 (centre 4) and room2 Z 6..20
                // overlap on 6..8, so 4 moves to (6 + 8) / 2 = 7.
                world.getBlockAt(doorwayX, doorwayY + dy, doorwayZ + dz).setType(Material.AIR);
            }
        }
        
        // Add a lantern for visibility in the doorway
        world.getBlockAt(doorwayX, doorwayY + doorwayHeight - 1, doorwayZ).setType(Material.LANTERN);
        
        plugin.debug("Building", "Created E-W doorway at X:" + doorwayX + ", Y:" + doorwayY + 
            ", Z:" + doorwayZ);
            
    } else {
        // Rooms are on north-south axis - similar logic as above but for N-S connection
        
        // Determine where to create doorway based on relative positions
        int doorwayZ;
        // Same rule as the east-west case, with the axes swapped.
        if (room1Z < room2Z) {
            // Room1 is north of Room2 - create doorway at room1's south wall
            doorwayZ = room1.getZMax();
        } else {
            // Room1 is south of Room2 - create doorway at room1's north wall
            doorwayZ = room1.getZMin();
        }
        
        // Find X-coordinate where both rooms overlap
        int doorwayX = room1X; // Start with room1's X
        
        // Ensure doorway X position is within BOTH rooms' X-range
        if (doorwayX < Math.max(room1.getXMin(), room2.getXMin()) || 
            doorwayX > Math.min(room1.getXMax(), room2.getXMax())) {
            // Calculate the middle of the overlapping X range
            doorwayX = (Math.max(room1.getXMin(), room2.getXMin()) + 
                        Math.min(room1.getXMax(), room2.getXMax())) / 2;
        }
        
        // Create wide doorway
        for (int dx = -doorwayWidth/2; dx <= doorwayWidth/2; dx++) {
            // Clear air space for walking through
            for (int dy = 0; dy < doorwayHeight; dy++) {
                world.getBlockAt(doorwayX + dx, doorwayY + dy, doorwayZ).setType(Material.AIR);
            }
        }
        
        // Add a lantern for visibility in the doorway
        world.getBlockAt(doorwayX, doorwayY + doorwayHeight - 1, doorwayZ).setType(Material.LANTERN);
        
        plugin.debug("Building", "Created N-S doorway at X:" + doorwayX + ", Y:" + doorwayY + 
            ", Z:" + doorwayZ);
    }
}
    
    /**
     * Normalize theme key for consistent palette lookup
     */
    private String normalizeThemeKey(String theme) {
        // Lookup order: exact key, then spaces turned into underscores, then any key contained in
        // the theme, then the keywords below, then "default".
        if (theme == null || theme.isEmpty()) {
            return "default";
        }
        
        // Convert to lowercase and trim
        String normalizedTheme = theme.toLowerCase().trim();
        
        // First, check for exact matches
        if (themePalettes.containsKey(normalizedTheme)) {
            return normalizedTheme;
        }
        
        // Replace spaces with underscores for multi-word themes
        normalizedTheme = normalizedTheme.replace(" ", "_");
        if (themePalettes.containsKey(normalizedTheme)) {
            return normalizedTheme;
        }
        
        // Try to match with partial keywords in more complex dungeon names
        for (String key : themePalettes.keySet()) {
            // HashMap iteration order is unspecified. A theme holding two keys, such as
            // "ice_cave", can map to either palette.
            if (normalizedTheme.contains(key)) {
                plugin.getLogger().info("Found partial theme match: '" + normalizedTheme + "' contains '" + key + "'");
                return key;
            }
        }
        
        // If nothing matches, check for related keywords
        if (normalizedTheme.contains("ice") || normalizedTheme.contains("frozen") || 
            normalizedTheme.contains("glacial") || normalizedTheme.contains("snow")) {
            // Words that are themselves keys were caught above. This branch only adds snow,
            // labyrinth, wood, sea and fire.
            return "glacial";
        } else if (normalizedTheme.contains("cave") || normalizedTheme.contains("labyrinth")) {
            return "cave";
        } else if (normalizedTheme.contains("forest") || normalizedTheme.contains("wood")) {
            return "forest";
        } else if (normalizedTheme.contains("underwater") || normalizedTheme.contains("ocean") || normalizedTheme.contains("sea")) {
            return "underwater";
        } else if (normalizedTheme.contains("volcanic") || normalizedTheme.contains("lava") || normalizedTheme.contains("fire")) {
            return "volcanic";
        }
        
        // If still no match, use default
        plugin.getLogger().info("Could not find a matching theme for '" + normalizedTheme + "', using default");
        return "default";
    }
    
    /**
     * Converts Gemini's room names to our internal room types
     */
    private String convertToRoomType(String roomName) {
        roomName = roomName.toLowerCase();
        
        // Checks run in order and the first match wins. "Boss Treasure Vault" becomes
        // boss_chamber, and "Trap Monster Pit" becomes puzzle_room.
        if (roomName.contains("entrance") || roomName.contains("entry")) {
            return "entrance";
        } else if (roomName.contains("boss") || roomName.contains("arena")) {
            return "boss_chamber";
        } else if (roomName.contains("treasure") || roomName.contains("loot") || roomName.contains("chest")) {
            return "treasure_room";
        } else if (roomName.contains("puzzle") || roomName.contains("trap")) {
            return "puzzle_room";
        } else if (roomName.contains("monster") || roomName.contains("enemy") || roomName.contains("mob")) {
            return "monster_room";
        } else if (roomName.contains("corridor") || roomName.contains("hallway") || roomName.contains("tunnel")) {
            return "corridor";
        } else {
            return "room"; // Default generic room type
        }
    }
    
    /**
     * Get the Euclidean distance between two rooms
     */
    private double getRoomDistance(Room room1, Room room2) {
        // Uses Y as well, unlike getRoomIndex. Centres use integer division, which truncates
        // toward zero: (-9 + 0) / 2 = -4.
        int x1 = (room1.getXMin() + room1.getXMax()) / 2;
        int y1 = (room1.getYMin() + room1.getYMax()) / 2;
        int z1 = (room1.getZMin() + room1.getZMax()) / 2;
        
        int x2 = (room2.getXMin() + room2.getXMax()) / 2;
        int y2 = (room2.getYMin() + room2.getYMax()) / 2;
        int z2 = (room2.getZMin() + room2.getZMax()) / 2;
        
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2) + Math.pow(z2 - z1, 2));
    }
}
