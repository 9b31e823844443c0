package com.dortarel.aidungeon.portals;

import com.dortarel.aidungeon.AIDungeon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Manages locations for dungeon portals.
 */
public class PortalManager {
    private final AIDungeon plugin;
    private final File portalDataFile;
    /**
     * Loaded in the constructor and replaced on every loadPortalData call. All reads and writes go
     * through this in-memory copy, and savePortalData writes it back whole.
     */
    private FileConfiguration portalData;
    // Map portal locations to dungeon IDs
    private final Map<String, Integer> portalToDungeonMap = new HashMap<>();

    /**
     * Constructor for the PortalManager.
     *
     * @param plugin The AIDungeon plugin instance.
     */
    public PortalManager(AIDungeon plugin) {
        this.plugin = plugin;
        this.portalDataFile = new File(plugin.getDataFolder(), "portal_data.yml");
        loadPortalData();
    }

    /**
     * Loads portal data from the configuration file.
     */
    public void loadPortalData() {
        // Create file if it doesn't exist
        if (!portalDataFile.exists()) {
            portalData = new YamlConfiguration();
            // Writes an empty configuration so the file exists on the next start. A failed save is
            // only logged, and loading continues with the empty data.
            savePortalData();
        } else {
            portalData = YamlConfiguration.loadConfiguration(portalDataFile);
        }

        // Load portal data
        if (portalData.contains("portals")) {
            for (String key : portalData.getConfigurationSection("portals").getKeys(false)) {
                String worldName = portalData.getString("portals." + key + ".world");
                int x = portalData.getInt("portals." + key + ".x");
                int y = portalData.getInt("portals." + key + ".y");
                int z = portalData.getInt("portals." + key + ".z");
                int dungeonId = portalData.getInt("portals." + key + ".dungeon_id");

                // Create the location key and map to dungeon ID
                String locationKey = worldName + ":" + x + ":" + y + ":" + z;
                // Keys take the form world:x:y:z, e.g. "world:10:64:-3". If two entries share a
                // location, the later one overwrites the dungeon ID.
                portalToDungeonMap.put(locationKey, dungeonId);
            }
        }

        plugin.getLogger().info("Loaded " + portalToDungeonMap.size() + " portal locations");
    }

    /**
     * Saves portal data to the configuration file.
     */
    public void savePortalData() {
        try {
            portalData.save(portalDataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save portal data", e);
        }
    }

    /**
     * Register a portal location for a dungeon.
     *
     * @param world     The world.
     * @param x         The x-coordinate.
     * @param y         The y-coordinate.
     * @param z         The z-coordinate.
     * @param dungeonId The ID of the associated dungeon.
     */
    public void registerPortal(World world, int x, int y, int z, int dungeonId) {
        // There is one stored entry per dungeon. Registering the same ID again overwrites its
        // world and coordinates rather than adding a second portal.
        String portalId = "portal_" + dungeonId;
        portalData.set("portals." + portalId + ".world", world.getName());
        portalData.set("portals." + portalId + ".x", x);
        portalData.set("portals." + portalId + ".y", y);
        portalData.set("portals." + portalId + ".z", z);
        portalData.set("portals." + portalId + ".dungeon_id", dungeonId);

        savePortalData();

        // Add to map, in place of the dungeon's former location
        String locationKey = world.getName() + ":" + x + ":" + y + ":" + z;
        // Drops any earlier location for this dungeon, so the map holds at most one key per
        // dungeon, matching the single portal_<id> entry on disk. This must run before put, or the
        // new key would be removed too.
        portalToDungeonMap.values().removeIf(id -> id == dungeonId);
        portalToDungeonMap.put(locationKey, dungeonId);

        plugin.getLogger().info("Registered portal for dungeon #" + dungeonId +
                " at " + world.getName() + " (" + x + ", " + y + ", " + z + ")");
    }

    /**
     * Restore metadata for all registered portals.
     * Call this method after server restarts to ensure blocks are properly linked
     * to their portal data.
     */
    public void restorePortalMetadata() {
        // No portals section means getConfigurationSection below would return null.
        if (!portalData.contains("portals")) {
            return;
        }

        int restoredCount = 0;
        for (String key : portalData.getConfigurationSection("portals").getKeys(false)) {
            String worldName = portalData.getString("portals." + key + ".world");
            int x = portalData.getInt("portals." + key + ".x");
            int y = portalData.getInt("portals." + key + ".y");
            int z = portalData.getInt("portals." + key + ".z");
            int dungeonId = portalData.getInt("portals." + key + ".dungeon_id");

            World world = plugin.getServer().getWorld(worldName);
            // Portals in worlds that are not loaded are skipped. Their blocks get no metadata
            // until this runs again.
            if (world == null) {
                plugin.getLogger().warning("Could not find world: " + worldName + " for portal restoration");
                continue;
            }

            // Re-attach metadata to portal glass blocks around the stored location
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = 0; dy <= 4; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                        if (block.getType() == Material.PURPLE_STAINED_GLASS) {
                            block.setMetadata("dungeon_portal", new FixedMetadataValue(plugin, dungeonId));
                            // Counts tagged glass blocks, not portals.
                            restoredCount++;
                        }
                    }
                }
            }
        }

        plugin.getLogger().info("Restored metadata for " + restoredCount + " portal blocks");
    }

    /**
     * Get the dungeon ID associated with a portal location.
     *
     * @param location The location to check.
     * @return The dungeon ID, or -1 if not found.
     */
    public int getDungeonIdForLocation(Location location) {
        // First check if the block has metadata
        Block block = location.getBlock();
        // The quickest path is when the block itself carries the tag set by restorePortalMetadata.
        if (block.hasMetadata("dungeon_portal")) {
            return block.getMetadata("dungeon_portal").get(0).asInt();
        }

        // Check in a small radius for portal blocks
        for (int dx = -2; dx <= 2; dx++) {
            // Searches two blocks below to four above, so a location just under or beside the
            // glass still matches. Only tagged purple stained glass counts.
            for (int dy = -2; dy <= 4; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block nearbyBlock = location.getWorld().getBlockAt(
                            location.getBlockX() + dx,
                            location.getBlockY() + dy,
                            location.getBlockZ() + dz);

                    if (nearbyBlock.getType() == Material.PURPLE_STAINED_GLASS &&
                            nearbyBlock.hasMetadata("dungeon_portal")) {
                        return nearbyBlock.getMetadata("dungeon_portal").get(0).asInt();
                    }
                }
            }
        }

        // Fall back to the stored location map
        String worldName = location.getWorld().getName();
        // Block coordinates, so fractional positions are floored before comparing with the stored
        // integers.
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();

        // Check registered portals in the same world by distance
        for (Map.Entry<String, Integer> entry : portalToDungeonMap.entrySet()) {
            String[] parts = entry.getKey().split(":");
            // A world name containing ':' splits into more than four parts, and that entry is
            // skipped.
            if (parts.length != 4 || !parts[0].equals(worldName)) {
                continue;
            }

            try {
                int portalX = Integer.parseInt(parts[1]);
                int portalY = Integer.parseInt(parts[2]);
                int portalZ = Integer.parseInt(parts[3]);

                // Straight-line distance. For example, an offset of (3, 0, 4) gives 5.0, which
                // still matches. The first entry in range wins in HashMap iteration order, so
                // overlapping portals have no fixed priority.
                double distance = Math.sqrt(
                        Math.pow(x - portalX, 2) +
                                Math.pow(y - portalY, 2) +
                                Math.pow(z - portalZ, 2));

                // Consider it on the portal if it's close enough
                if (distance <= 5) { // Within 5 blocks
                    return entry.getValue();
                }
            } catch (NumberFormatException e) {
                // Skip invalid entries
            }
        }

        // None of the three checks (block, nearby glass, stored locations) found a portal.
        return -1;
    }

    /**
     * Remove the portal associated with a dungeon.
     *
     * @param dungeonId The ID of the dungeon to remove the portal for.
     */
    public void removePortal(int dungeonId) {
        String portalId = "portal_" + dungeonId;

        // An unknown dungeon ID does nothing.
        if (portalData.contains("portals." + portalId)) {
            String worldName = portalData.getString("portals." + portalId + ".world");
            int x = portalData.getInt("portals." + portalId + ".x");
            int y = portalData.getInt("portals." + portalId + ".y");
            int z = portalData.getInt("portals." + portalId + ".z");

            portalData.set("portals." + portalId, null);
            savePortalData();

            // Remove from map
            String locationKey = worldName + ":" + x + ":" + y + ":" + z;
            // Rebuilds the same world:x:y:z key that registerPortal stored, from the coordinates
            // read before the entry was cleared.
            portalToDungeonMap.remove(locationKey);

            plugin.getLogger().info("Removed portal for dungeon #" + dungeonId);
        }
    }

    /**
     * Get all portal locations in loaded worlds.
     *
     * @return List of all portal locations.
     */
    public List<Location> getAllPortalLocations() {
        List<Location> locations = new ArrayList<>();

        if (!portalData.contains("portals")) {
            return locations;
        }

        for (String key : portalData.getConfigurationSection("portals").getKeys(false)) {
            String worldName = portalData.getString("portals." + key + ".world");
            int x = portalData.getInt("portals." + key + ".x");
            int y = portalData.getInt("portals." + key + ".y");
            int z = portalData.getInt("portals." + key + ".z");

            // Portals in unloaded worlds are left out, so the list can be shorter than the stored
            // entries.
            World world = plugin.getServer().getWorld(worldName);
            if (world != null) {
                locations.add(new Location(world, x, y, z));
            }
        }

        return locations;
    }
}
