/*
 * Offers a fixed catalogue of ten mob ids whenever the InfernalMobs plugin is installed and
 * enabled. Each id is "inf_" followed by a Bukkit entity type name. The constructor fills the
 * cache once and then sets initialized; isAvailable needs both that flag and the plugin handle.
 * Theme and biome selection picks ids through fixed keyword branches and, while the provider is
 * available, yields one or two ids. spawnMob turns an id back into an EntityType and logs the
 * request.
 */
package com.dortarel.aidungeon.integrations.mobs;

import com.dortarel.aidungeon.AIDungeon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.Plugin;

/**
 * Provider for InfernalMobs integration
 */
public class InfernalMobsProvider implements CustomMobProvider {
    private final AIDungeon plugin;
    private Plugin infernalMobs;
    /**
     * Set only after the cache is filled, and the catch also clears the plugin handle, so any
     * exception during setup leaves the provider unavailable.
     */
    private boolean initialized = false;
    private final Map<String, String> cachedMobs = new HashMap<>();
    /**
     * Fixed at 40 and returned by getPriority, below the 70 and 80 of the ItemsAdder and EliteMobs
     * providers.
     */
    private int priority = 40;
    
    public InfernalMobsProvider(AIDungeon plugin) {
        this.plugin = plugin;
        initialize();
    }
    
    private void initialize() {
        try {
            infernalMobs = Bukkit.getPluginManager().getPlugin("InfernalMobs");
            
            if (infernalMobs == null || !infernalMobs.isEnabled()) {
                return;
            }
            
            // Cache available mobs
            loadAvailableMobs();
            
            initialized = true;
            plugin.debug("InfernalMobs integration initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize InfernalMobs integration", e);
            infernalMobs = null;
        }
    }
    
    private void loadAvailableMobs() {
        // Fixed list of common infernal mob types, prefixed with "inf_" to identify them
        cachedMobs.put("inf_zombie", "Infernal Zombie");
        cachedMobs.put("inf_skeleton", "Infernal Skeleton");
        cachedMobs.put("inf_spider", "Infernal Spider");
        cachedMobs.put("inf_creeper", "Infernal Creeper");
        cachedMobs.put("inf_witch", "Infernal Witch");
        cachedMobs.put("inf_enderman", "Infernal Enderman");
        cachedMobs.put("inf_blaze", "Infernal Blaze");
        cachedMobs.put("inf_wither_skeleton", "Infernal Wither Skeleton");
        cachedMobs.put("inf_guardian", "Infernal Guardian");
        cachedMobs.put("inf_elder_guardian", "Infernal Elder Guardian");
    }
    
    @Override
    public String getProviderName() {
        return "InfernalMobs";
    }
    
    @Override
    public boolean isAvailable() {
        return infernalMobs != null && initialized;
    }
    
    @Override
    public Map<String, String> getAvailableMobs() {
        // Returns a copy, so callers cannot change the cache. When the plugin was absent the cache
        // was never filled and the copy is empty.
        return new HashMap<>(cachedMobs);
    }
    
    @Override
    public List<String> getMobsForThemeAndBiome(String theme, String biome) {
        List<String> result = new ArrayList<>();
        
        if (!isAvailable()) {
            return result;
        }
        
        // Choose mobs based on theme
        if (theme.contains("ancient") || theme.contains("temple")) {
            result.add("inf_guardian");
            result.add("inf_elder_guardian");
        } else if (theme.contains("crypt") || theme.contains("tomb")) {
            result.add("inf_skeleton");
            result.add("inf_wither_skeleton");
            result.add("inf_zombie");
        } else if (theme.contains("magic") || theme.contains("wizard")) {
            result.add("inf_witch");
            result.add("inf_enderman");
        } else if (theme.contains("mine") || theme.contains("cave")) {
            result.add("inf_spider");
            result.add("inf_creeper");
        }
        
        // Adjust based on biome
        if (biome.contains("NETHER")) {
            // Add fire-themed mobs
            if (!result.contains("inf_blaze")) {
                result.add("inf_blaze");
            }
            
            if (!result.contains("inf_wither_skeleton")) {
                result.add("inf_wither_skeleton");
            }
        } else if (biome.contains("END")) {
            // Ender-themed mobs
            if (!result.contains("inf_enderman")) {
                result.add("inf_enderman");
            }
        } else if (biome.contains("OCEAN")) {
            // Water-themed mobs
            if (!result.contains("inf_guardian")) {
                result.add("inf_guardian");
            }
        }
        
        // Limit to maximum of 2 mobs
        if (result.size() > 2) {
            Collections.shuffle(result);
            result = result.subList(0, 2);
        } else if (result.isEmpty()) {
            // Default to at least one mob
            result.add("inf_zombie");
        }
        
        return result;
    }
    
    @Override
    public UUID spawnMob(String world, double x, double y, double z, String mobId, int level) {
        // Ids from other providers fail the prefix check and get null; a null mobId throws here.
        if (!isAvailable() || !mobId.startsWith("inf_")) {
            return null;
        }
        
        try {
            World bukkitWorld = Bukkit.getWorld(world);
            if (bukkitWorld == null) {
                return null;
            }
            
            Location location = new Location(bukkitWorld, x, y, z);
            
            // Extract the base mob type from our custom ID
            String entityTypeName = mobId.substring(4).toUpperCase(); // Remove "inf_" prefix
            EntityType entityType = EntityType.valueOf(entityTypeName);
            
            // Only log the action; nothing is spawned
            plugin.getLogger().info("Would spawn InfernalMob of type " + entityType + 
                    " at " + world + " [" + x + ", " + y + ", " + z + "]");
            
            // Return a UUID as a placeholder
            return UUID.randomUUID();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error spawning InfernalMob: " + mobId, e);
            return null;
        }
    }
    
    @Override
    public int getPriority() {
        return priority;
    }
}
