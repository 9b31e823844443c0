package com.dortarel.aidungeon.integrations;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.models.Dungeon;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Integration with the BlueMap plugin
 */
public class BlueMapIntegration implements PluginIntegration {
    private final AIDungeon plugin;
    private final String markerSetId = "aidungeon.dungeons";
    private final String markerSetLabel = "AI Dungeons";
    /**
     * Maps a dungeon id to its marker id; removeDungeonMarker looks up what to delete here.
     */
    private final Map<Integer, String> dungeonMarkers = new HashMap<>();
    private int updateTaskId = -1;
    private boolean blueMapAvailable = false;
    /**
     * Kept so that shutdown can unregister the same listener instances.
     */
    private Consumer<BlueMapAPI> enableListener, disableListener;
    
    public BlueMapIntegration(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean initialize() {
        if (!isBlueMapPluginInstalled()) {
            plugin.getLogger().info("BlueMap plugin not detected, integration disabled.");
            return false;
        }
        
        plugin.getLogger().info("Initializing BlueMap integration...");
        
        // Register for the BlueMap API onEnable event
        BlueMapAPI.onEnable(enableListener = api -> {
            // This flag gates every public marker method; while it is false they do nothing.
            blueMapAvailable = true;
            plugin.getLogger().info("BlueMap API available, setting up dungeon markers...");
            
            // Create the marker set
            setupMarkerSet(api);
            
            // Add all current dungeons
            registerExistingDungeons(api);
            
            // Start the update task
            startUpdateTask();
        });
        
        // Register for API disable
        BlueMapAPI.onDisable(disableListener = api -> {
            // Stopping the task prevents updateAllMarkers from running while the API is gone.
            blueMapAvailable = false;
            stopUpdateTask();
            plugin.getLogger().info("BlueMap was disabled, dungeon markers removed.");
        });
        
        // True only means the listeners were registered. isEnabled stays false until the API
        // actually enables.
        return true;
    }
    
    @Override
    public String getPluginName() {
        return "BlueMap";
    }
    
    @Override
    public boolean isEnabled() {
        return blueMapAvailable;
    }
    
    /**
     * Check if BlueMap plugin is installed
     */
    private boolean isBlueMapPluginInstalled() {
        return Bukkit.getPluginManager().getPlugin("BlueMap") != null;
    }
    
    /**
     * Set up the marker set for dungeons
     */
    private void setupMarkerSet(BlueMapAPI api) {
        // Create the marker set for each map
        api.getMaps().forEach(map -> {
            // Reuse an existing marker set or create a new one for the dungeons
            MarkerSet markerSet = map.getMarkerSets().getOrDefault(markerSetId, 
                MarkerSet.builder()
                .label(markerSetLabel)
                .toggleable(true)
                .defaultHidden(false)
                .build());
            
            // Putting an existing set back is a no-op. The default builder is evaluated every
            // time, and its set is discarded when one already exists.
            map.getMarkerSets().put(markerSetId, markerSet);
        });
    }
    
    /**
     * Register all existing dungeons
     */
    private void registerExistingDungeons(BlueMapAPI api) {
        // Get all dungeons
        List<Dungeon> dungeons = plugin.getDungeonGenerator().getAllDungeons();
        
        if (dungeons.isEmpty()) {
            plugin.getLogger().info("No active dungeons to register with BlueMap.");
            return;
        }
        
        // Register each dungeon
        for (Dungeon dungeon : dungeons) {
            if (!dungeon.isCollapsed()) {
                addDungeonMarker(api, dungeon);
            }
        }
        
        // This counts recorded ids. It includes dungeons whose world was not found, because
        // addDungeonMarker records the id before the world lookup.
        plugin.getLogger().info("Registered " + dungeonMarkers.size() + " dungeons with BlueMap.");
    }
    
    /**
     * Add a marker for a dungeon
     * @param dungeon The dungeon to add
     */
    public void addDungeonMarker(Dungeon dungeon) {
        if (!blueMapAvailable) return;
        
        BlueMapAPI.getInstance().ifPresent(api -> addDungeonMarker(api, dungeon));
    }
    
    /**
     * Add a marker for a dungeon
     */
    private void addDungeonMarker(BlueMapAPI api, Dungeon dungeon) {
        if (dungeon.isCollapsed()) return; // Skip collapsed dungeons
        
        String markerId = "dungeon_" + dungeon.getId();
        // Recorded before the world lookup, so removal still runs for dungeons whose world is not
        // loaded.
        dungeonMarkers.put(dungeon.getId(), markerId);
        
        World world = Bukkit.getWorld(dungeon.getLocationWorld());
        if (world == null) {
            plugin.getLogger().warning("World not found for dungeon #" + dungeon.getId() + ": " + dungeon.getLocationWorld());
            return;
        }
        
        api.getWorld(world).ifPresent(blueWorld -> {
            // Get all maps for this world
            blueWorld.getMaps().forEach(map -> {
                // Get the marker set
                MarkerSet markerSet = map.getMarkerSets().getOrDefault(markerSetId, null);
                // Maps created after setupMarkerSet have no set and get no marker until the API
                // enables again.
                if (markerSet == null) return;
                
                // Marker position from the dungeon's coordinates
                double x = dungeon.getX();
                double y = dungeon.getY();
                double z = dungeon.getZ();
                
                
                // Create detail HTML with dungeon info
                String markerHtml = createMarkerHtml(dungeon);
                
                // If the loaded BlueMap API has no position(x, y, z) builder method, this map gets
                // no marker. Other errors are not caught.
                try {
                    // Try to create marker using coordinates directly
                    POIMarker marker = POIMarker.builder()
                        .position(x, y, z)
                        .label(formatThemeName(dungeon.getTheme()) + " Dungeon")
                        .icon("assets/poi.svg", 16, 16)
                        .detail(markerHtml)
                        .build();
                    
                    // Add the marker to the marker set
                    markerSet.getMarkers().put(markerId, marker);
                } catch (NoSuchMethodError e) {
                    plugin.getLogger().warning("Failed to create marker with direct coordinates. " + 
                                              "BlueMap API might require a vector class.");
                }
            });
        });
    }
    
    /**
     * Update a dungeon's marker
     * @param dungeon The dungeon to update
     */
    public void updateDungeonMarker(Dungeon dungeon) {
        if (!blueMapAvailable) return;
        
        // Remove the existing marker first
        removeDungeonMarker(dungeon.getId());
        
        // Add the updated marker if dungeon is not collapsed
        if (!dungeon.isCollapsed()) {
            addDungeonMarker(dungeon);
        }
    }
    
    /**
     * Remove a dungeon from the map
     * @param dungeonId The ID of the dungeon to remove
     */
    public void removeDungeonMarker(int dungeonId) {
        if (!blueMapAvailable) return;
        
        String markerId = dungeonMarkers.get(dungeonId);
        // Ids that were never registered, or were already removed, are ignored.
        if (markerId == null) return; // No marker for this dungeon
        
        BlueMapAPI.getInstance().ifPresent(api -> {
            // Remove the marker from all maps
            api.getMaps().forEach(map -> {
                MarkerSet markerSet = map.getMarkerSets().getOrDefault(markerSetId, null);
                if (markerSet != null) {
                    markerSet.getMarkers().remove(markerId);
                }
            });
        });
        
        // The entry is dropped even when no API instance was present to remove the markers from.
        dungeonMarkers.remove(dungeonId);
    }
    
    /**
     * Create HTML content for the marker details
     */
    private String createMarkerHtml(Dungeon dungeon) {
        StringBuilder html = new StringBuilder();
        html.append("<div style='font-family: Arial, sans-serif; padding: 10px;'>");
        html.append("<h3 style='color: #663300; margin-top: 0;'>").append(formatThemeName(dungeon.getTheme())).append(" Dungeon</h3>");
        html.append("<hr style='border: 1px solid #cc9966;'>");
        
        html.append("<p><strong>Biome:</strong> ").append(dungeon.getFormattedBiome()).append("</p>");
        html.append("<p><strong>Status:</strong> ").append(dungeon.getStatus()).append("</p>");
        
        float explorationProgress = dungeon.getExplorationProgress();
        // The value is printed as-is with one decimal, for example 42.35 gives "42.4%". A fraction
        // of 0.5 would show as "0.5%".
        html.append("<p><strong>Exploration:</strong> ").append(String.format("%.1f%%", explorationProgress)).append("</p>");
        
        if (dungeon.isBossDefeated()) {
            html.append("<p><strong>Boss:</strong> <span style='color: #cc0000;'>Defeated</span></p>");
        } else {
            html.append("<p><strong>Boss:</strong> <span style='color: #0066cc;'>Awaits challengers</span></p>");
        }
        
        html.append("<div style='margin-top: 10px; padding: 5px; background-color: #eee; border-radius: 4px;'>");
        html.append("<code>/aidungeon info ").append(dungeon.getId()).append("</code>");
        html.append("</div>");
        
        html.append("<p style='font-size: 0.8em; color: #999; margin-top: 10px;'>");
        html.append("Generated by AIDungeon plugin");
        html.append("</p>");
        
        html.append("</div>");
        return html.toString();
    }
    
    /**
     * Format a theme name for display
     */
    private String formatThemeName(String theme) {
        if (theme == null || theme.isEmpty()) return "Unknown";
        
        String[] words = theme.split("_");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        
        return formatted.toString().trim();
    }
    
    /**
     * Start the update task that refreshes markers periodically
     */
    private void startUpdateTask() {
        stopUpdateTask(); // Make sure any existing task is stopped
        
        // Update every 5 minutes (6000 ticks)
        updateTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::updateAllMarkers, 6000L, 6000L);
        plugin.getLogger().info("Started BlueMap marker update task.");
    }
    
    /**
     * Stop the update task
     */
    private void stopUpdateTask() {
        // A value of -1 means no task is scheduled.
        if (updateTaskId != -1) {
            Bukkit.getScheduler().cancelTask(updateTaskId);
            updateTaskId = -1;
        }
    }
    
    /**
     * Update all markers from current dungeon data
     */
    private void updateAllMarkers() {
        // A full clear and re-add drops markers of dungeons that collapsed or were removed since
        // the last run.
        if (!blueMapAvailable) return;
        
        BlueMapAPI.getInstance().ifPresent(api -> {
            // Clear existing markers
            clearAllMarkers(api);
            
            // Re-add all dungeons
            registerExistingDungeons(api);
        });
    }
    
    /**
     * Clear all dungeon markers
     */
    private void clearAllMarkers(BlueMapAPI api) {
        // Clear markers from all maps
        api.getMaps().forEach(map -> {
            MarkerSet markerSet = map.getMarkerSets().getOrDefault(markerSetId, null);
            if (markerSet != null) {
                // Clears the whole set, not just the ids tracked in dungeonMarkers.
                markerSet.getMarkers().clear();
            }
        });
        
        dungeonMarkers.clear();
    }
    
    /**
     * Called when the plugin is disabled
     */
    public void shutdown() {
        stopUpdateTask();
        BlueMapAPI.unregisterListener(enableListener);
        BlueMapAPI.unregisterListener(disableListener);
        
        // Markers are only cleared if the API was available; the listeners were unregistered above
        // either way.
        if (blueMapAvailable) {
            BlueMapAPI.getInstance().ifPresent(this::clearAllMarkers);
        }
    }
}
