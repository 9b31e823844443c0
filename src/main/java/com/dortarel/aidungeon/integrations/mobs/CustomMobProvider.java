package com.dortarel.aidungeon.integrations.mobs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A source of custom mobs from another plugin.
 */
public interface CustomMobProvider {
    
    /**
     * Gets the name of this custom mob provider plugin.
     * 
     * @return The plugin name
     */
    String getProviderName();
    
    /**
     * Checks if this provider is available and initialized.
     * 
     * @return true if the provider is available, false otherwise
     */
    boolean isAvailable();
    
    /**
     * Gets all available mobs from this provider.
     * 
     * @return A map of mob IDs to their display names
     */
    Map<String, String> getAvailableMobs();
    
    /**
     * Gets mobs that are appropriate for a specific dungeon theme and biome.
     * 
     * @param theme The dungeon theme
     * @param biome The biome
     * @return A list of appropriate mob IDs
     */
    List<String> getMobsForThemeAndBiome(String theme, String biome);
    
    /**
     * Spawns a mob from this provider at the specified location.
     * 
     * @param world The world name
     * @param x The X coordinate
     * @param y The Y coordinate
     * @param z The Z coordinate
     * @param mobId The mob ID from this provider
     * @param level The level/difficulty to set for the mob (may be ignored if not supported)
     * @return The UUID of the spawned entity, or null if spawn failed
     */
    UUID spawnMob(String world, double x, double y, double z, String mobId, int level);
    
    /**
     * Gets the priority of this mob provider.
     * 
     * @return The priority
     */
    int getPriority();
}
