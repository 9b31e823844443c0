/*
 * Offers EcoPets pets as dungeon mobs, using a fixed, in-code list of ten ep_-prefixed ids that is
 * loaded only when the EcoPets plugin is present and enabled. getMobsForThemeAndBiome picks pets
 * by theme keywords, then adds one pet by biome keyword. It then trims the result to two random
 * entries, or falls back to a single default when nothing matched. spawnMob accepts only ep_ ids
 * and only while the provider is available.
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
 * EcoPets integration for AIDungeon.
 * This provider connects to EcoPets to use pets as custom mobs.
 */
public class EcoPetsProvider implements CustomMobProvider {
    
    private final AIDungeon plugin;
    private Plugin ecoPets;
    private boolean initialized = false;
    /**
     * This map is filled only when EcoPets is found enabled, so getAvailableMobs returns an empty
     * map otherwise. Callers receive a copy, not this map.
     */
    private final Map<String, String> cachedPets = new HashMap<>();
    private int priority = 50; // Medium priority
    
    public EcoPetsProvider(AIDungeon plugin) {
        this.plugin = plugin;
        
        // Try to initialize
        initialize();
    }
    
    /**
     * Attempts to initialize the provider.
     * This will try to detect and set up EcoPets.
     */
    private void initialize() {
        try {
            // Try to find the EcoPets plugin
            ecoPets = Bukkit.getPluginManager().getPlugin("EcoPets");
            
            if (ecoPets == null || !ecoPets.isEnabled()) {
                return;
            }
            
            // Load available pets
            loadAvailablePets();
            
            // Set only after the pet list is loaded. isAvailable needs both this flag and ecoPets.
            initialized = true;
            plugin.debug("EcoPets integration initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize EcoPets integration", e);
            ecoPets = null;
        }
    }
    
    /**
     * Loads a fixed list of available pets.
     */
    private void loadAvailablePets() {
        cachedPets.put("ep_wolf", "Wolf Pet");
        cachedPets.put("ep_bat", "Bat Pet");
        cachedPets.put("ep_dragon", "Mini Dragon");
        cachedPets.put("ep_spider", "Spider Pet");
        cachedPets.put("ep_phoenix", "Phoenix");
        cachedPets.put("ep_golem", "Stone Golem");
        cachedPets.put("ep_familiar", "Magical Familiar");
        cachedPets.put("ep_ghost", "Ghost Pet");
        cachedPets.put("ep_slime", "Slime Pet");
        cachedPets.put("ep_snake", "Snake Pet");
    }
    
    @Override
    public String getProviderName() {
        return "EcoPets";
    }
    
    @Override
    public boolean isAvailable() {
        return ecoPets != null && initialized;
    }
    
    @Override
    public Map<String, String> getAvailableMobs() {
        return new HashMap<>(cachedPets);
    }
    
    @Override
    public List<String> getMobsForThemeAndBiome(String theme, String biome) {
        List<String> result = new ArrayList<>();
        
        if (!isAvailable()) {
            return result;
        }
        
        // Add appropriate pet mobs based on theme
        if (theme.contains("ancient") || theme.contains("temple")) {
            // Only the first matching theme branch applies. Matching is case-sensitive, and both
            // theme and biome must be non-null.
            result.add("ep_snake");
        } else if (theme.contains("magic") || theme.contains("wizard")) {
            result.add("ep_familiar");
            result.add("ep_phoenix");
        } else if (theme.contains("crypt") || theme.contains("tomb")) {
            result.add("ep_ghost");
            result.add("ep_bat");
        } else if (theme.contains("mine") || theme.contains("cave")) {
            result.add("ep_golem");
            result.add("ep_bat");
        } else if (theme.contains("forest") || theme.contains("wilderness")) {
            result.add("ep_wolf");
            result.add("ep_snake");
        }
        
        // Add biome-specific additions
        if (biome.contains("NETHER")) {
            // Biome checks look for uppercase substrings, so "SNOWY_FOREST" falls into the FOREST
            // branch. The contains checks keep a pet from being listed twice.
            if (!result.contains("ep_phoenix")) {
                result.add("ep_phoenix");
            }
        } else if (biome.contains("END")) {
            if (!result.contains("ep_dragon")) {
                result.add("ep_dragon");
            }
        } else if (biome.contains("SWAMP")) {
            if (!result.contains("ep_slime")) {
                result.add("ep_slime");
            }
        } else if (biome.contains("FOREST")) {
            if (!result.contains("ep_wolf")) {
                result.add("ep_wolf");
            }
        }
        
        // Keep at most two random picks, or fall back to a default
        if (result.size() > 2) {
            // Shuffle and limit
            Collections.shuffle(result);
            // subList returns a view backed by the shuffled list. Example: theme "crypt" with
            // biome "THE_END" gives ghost, bat and dragon, and two of the three are returned at
            // random.
            result = result.subList(0, 2);
        } else if (result.isEmpty()) {
            // Add a default if nothing was added
            result.add("ep_familiar");
        }
        
        // Example: theme "plains" with biome "DESERT" matches nothing and returns [ep_familiar].
        // Theme "magic" with "NETHER" keeps [ep_familiar, ep_phoenix] unchanged, because the
        // phoenix is already present.
        return result;
    }
    
    @Override
    public UUID spawnMob(String world, double x, double y, double z, String mobId, int level) {
        // An unavailable provider or an id without the ep_ prefix returns null without logging
        // anything.
        if (!isAvailable() || !mobId.startsWith("ep_")) {
            return null;
        }
        
        try {
            // Placeholder: only logs what would be spawned
            plugin.getLogger().info("Would spawn EcoPets pet: " + mobId + " at " + 
                                   world + " [" + x + ", " + y + ", " + z + "]");
            
            // Return a fake UUID for "success"
            return UUID.randomUUID();
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error spawning EcoPets pet: " + mobId, e);
            return null;
        }
    }
    
    @Override
    public int getPriority() {
        return priority;
    }
}
