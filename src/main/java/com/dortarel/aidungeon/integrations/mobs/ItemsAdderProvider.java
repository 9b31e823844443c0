/*
 * Offers ten fixed entity ids prefixed "ia_" once the ItemsAdder plugin is found enabled. The
 * constructor fills the cache and then sets initialized. isAvailable requires both the flag and
 * the plugin handle, and every selection and spawn call checks it first. Selection maps lowercase
 * theme words and uppercase biome words to ids from the cache and returns one to three of them.
 * spawnMob accepts only ids carrying the "ia_" prefix and logs the request with its world and
 * coordinates.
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
import org.bukkit.plugin.Plugin;

/**
 * Provider for ItemsAdder custom entities integration
 */
public class ItemsAdderProvider implements CustomMobProvider {
    private final AIDungeon plugin;
    private Plugin itemsAdder;
    /**
     * Set only after the cache is filled, and the catch also clears the plugin handle, so a
     * failure during setup leaves isAvailable false.
     */
    private boolean initialized = false;
    private final Map<String, String> cachedMobs = new HashMap<>();
    /**
     * Fixed at 70 and returned by getPriority, between the InfernalMobs provider's 40 and the
     * EliteMobs provider's 80.
     */
    private int priority = 70;
    
    public ItemsAdderProvider(AIDungeon plugin) {
        this.plugin = plugin;
        initialize();
    }
    
    private void initialize() {
        try {
            itemsAdder = Bukkit.getPluginManager().getPlugin("ItemsAdder");
            
            if (itemsAdder == null || !itemsAdder.isEnabled()) {
                return;
            }
            
            // Cache available entities
            loadAvailableEntities();
            
            initialized = true;
            plugin.debug("ItemsAdder integration initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize ItemsAdder integration", e);
            itemsAdder = null;
        }
    }
    
    private void loadAvailableEntities() {
        // Load available ItemsAdder entities
        try {
            // Add some predefined ItemsAdder entities
            cachedMobs.put("ia_forest_spirit", "Forest Spirit");
            cachedMobs.put("ia_desert_golem", "Desert Golem");
            cachedMobs.put("ia_ice_elemental", "Ice Elemental");
            cachedMobs.put("ia_fire_elemental", "Fire Elemental");
            cachedMobs.put("ia_water_elemental", "Water Elemental");
            cachedMobs.put("ia_earth_elemental", "Earth Elemental");
            cachedMobs.put("ia_lightning_elemental", "Lightning Elemental");
            cachedMobs.put("ia_ancient_guardian", "Ancient Guardian");
            cachedMobs.put("ia_dungeon_mimic", "Dungeon Mimic");
            cachedMobs.put("ia_treasure_goblin", "Treasure Goblin");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error loading ItemsAdder entities", e);
        }
    }
    
    @Override
    public String getProviderName() {
        return "ItemsAdder";
    }
    
    @Override
    public boolean isAvailable() {
        return itemsAdder != null && initialized;
    }
    
    @Override
    public Map<String, String> getAvailableMobs() {
        // Returns a copy so callers cannot change the cache; it is empty when the plugin was
        // absent at construction.
        return new HashMap<>(cachedMobs);
    }
    
    @Override
    public List<String> getMobsForThemeAndBiome(String theme, String biome) {
        List<String> result = new ArrayList<>();
        
        if (!isAvailable()) {
            return result;
        }
        
        // Choose based on theme
        if (theme.contains("ancient") || theme.contains("temple")) {
            result.add("ia_ancient_guardian");
        } else if (theme.contains("forest")) {
            result.add("ia_forest_spirit");
        } else if (theme.contains("desert")) {
            result.add("ia_desert_golem");
        } else if (theme.contains("ice") || theme.contains("frozen")) {
            result.add("ia_ice_elemental");
        } else if (theme.contains("fire") || theme.contains("volcanic")) {
            result.add("ia_fire_elemental");
        } else if (theme.contains("ocean") || theme.contains("water")) {
            result.add("ia_water_elemental");
        } else if (theme.contains("earth") || theme.contains("mountain")) {
            result.add("ia_earth_elemental");
        } else if (theme.contains("storm") || theme.contains("thunder")) {
            result.add("ia_lightning_elemental");
        } else if (theme.contains("dungeon") || theme.contains("treasure")) {
            result.add("ia_dungeon_mimic");
            result.add("ia_treasure_goblin");
        }
        
        // Adjust based on biome
        if (biome.contains("FOREST")) {
            if (!result.contains("ia_forest_spirit")) {
                result.add("ia_forest_spirit");
            }
        } else if (biome.contains("DESERT")) {
            if (!result.contains("ia_desert_golem")) {
                result.add("ia_desert_golem");
            }
            
            if (!result.contains("ia_fire_elemental")) {
                result.add("ia_fire_elemental");
            }
        } else if (biome.contains("FROZEN") || biome.contains("ICE") || biome.contains("SNOW")) {
            if (!result.contains("ia_ice_elemental")) {
                result.add("ia_ice_elemental");
            }
        } else if (biome.contains("OCEAN") || biome.contains("RIVER") || biome.contains("BEACH")) {
            if (!result.contains("ia_water_elemental")) {
                result.add("ia_water_elemental");
            }
        } else if (biome.contains("MOUNTAIN") || biome.contains("HILL")) {
            if (!result.contains("ia_earth_elemental")) {
                result.add("ia_earth_elemental");
            }
        }
        
        // Limit to max 3 entities
        if (result.size() > 3) {
            // The theme can add at most two ids and the desert branch two more, so the list can
            // reach four. For example, theme "treasure_dungeon" with biome "DESERT" yields the
            // mimic, goblin, golem and fire elemental, shuffled down to three.
            Collections.shuffle(result);
            result = result.subList(0, 3);
        } else if (result.isEmpty()) {
            // Default options
            result.add("ia_dungeon_mimic");
            result.add("ia_treasure_goblin");
        }
        
        return result;
    }
    
    @Override
    public UUID spawnMob(String world, double x, double y, double z, String mobId, int level) {
        // Only the prefix is checked, not membership in the cache, so any string starting with
        // "ia_" passes. A null mobId throws here.
        if (!isAvailable() || !mobId.startsWith("ia_")) {
            return null;
        }
        
        try {
            // Only log the action; nothing is spawned
            plugin.getLogger().info("Would spawn ItemsAdder entity: " + mobId + 
                    " at " + world + " [" + x + ", " + y + ", " + z + "]");
            
            // Return a UUID as a placeholder
            return UUID.randomUUID();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error spawning ItemsAdder entity: " + mobId, e);
            return null;
        }
    }
    
    @Override
    public int getPriority() {
        return priority;
    }
}
