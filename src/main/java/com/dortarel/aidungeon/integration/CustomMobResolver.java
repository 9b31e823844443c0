package com.dortarel.aidungeon.integration;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.model.Dungeon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/**
 * Resolves and spawns custom mobs from other plugins based on biome and theme
 */
public class CustomMobResolver {
    private final AIDungeon plugin;
    
    // Map of plugin names (in any letter case) to their spawner classes
    private final Map<String, CustomMobSpawner> mobSpawners = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    public CustomMobResolver(AIDungeon plugin) {
        this.plugin = plugin;
        initializeSpawners();
    }
    
    /**
     * Initialize mob spawners for different plugin integrations
     */
    private void initializeSpawners() {
        // Initialize spawner for MythicMobs
        mobSpawners.put("MythicMobs", new MythicMobsSpawner());
        
        // Initialize spawner for CustomMobs
        mobSpawners.put("CustomMobs", new CustomMobsSpawner());
        
        // Initialize spawner for ItemsAdder
        mobSpawners.put("ItemsAdder", new ItemsAdderSpawner());
        
        // Initialize spawner for EcoPets
        mobSpawners.put("EcoPets", new EcoPetsSpawner());
        
        // Initialize spawner for Citizens
        mobSpawners.put("Citizens", new CitizensSpawner());
    }
    
    /**
     * Attempt to resolve and spawn a custom mob based on biome and theme
     */
    public LivingEntity resolveAndSpawnCustomMob(World world, Dungeon dungeon, Location spawnLocation) {
        // Check if custom mob integration is enabled
        boolean customMobsEnabled = plugin.getConfigManager().getConfig().getBoolean("custom_mobs.enabled", false);
        // The feature is off by default, and the resolver then always returns null.
        if (!customMobsEnabled) {
            return null;
        }
        
        // Find compatible mobs for this biome and theme
        List<CustomMobConfig> compatibleMobs = findCompatibleMobs(dungeon.getBiomeType(), dungeon.getTheme());
        
        // If no compatible mobs found, try fallback mobs
        if (compatibleMobs.isEmpty()) {
            // Fallback mobs are used only when no biome mob matches the theme, and they are not
            // filtered by theme.
            compatibleMobs = getFallbackMobs();
        }
        
        // Try the mobs in a weighted random order: the higher its weight, the likelier a mob comes first
        Map<CustomMobConfig, Double> draws = new HashMap<>();
        // Each mob gets the key u^(1/weight), with u from Math.random(), and sorting the keys in
        // descending order gives a weighted random order. With weights 2 and 1, the heavier mob
        // comes first two times in three. For u = 0.25 the keys are 0.5 and 0.25. A weight of 0
        // gives a key of 0 for every u below 1, so that mob sorts last.
        compatibleMobs.forEach(mob -> draws.put(mob, Math.pow(Math.random(), 1.0 / mob.weight)));
        // This sorts in place, which works because both list sources build a fresh ArrayList.
        compatibleMobs.sort(Comparator.comparingDouble(draws::get).reversed());
        
        // Try each plugin in priority order to spawn a mob
        List<String> pluginPriority = plugin.getConfigManager().getConfig().getStringList("custom_mobs.plugin_priority");
        
        // The priority list is the outer loop, so plugin priority always beats weight, and weight
        // only orders mobs of the same plugin. A mob whose plugin is not named in
        // custom_mobs.plugin_priority is never tried. An empty or missing priority list means null
        // is returned.
        for (String pluginName : pluginPriority) {
            // Find mob configs for this plugin
            for (CustomMobConfig mobConfig : compatibleMobs) {
                if (mobConfig.plugin.equalsIgnoreCase(pluginName)) {
                    // mobSpawners ignores letter case, as equalsIgnoreCase above does, so any
                    // casing in the config reaches the same spawner.
                    CustomMobSpawner spawner = mobSpawners.get(pluginName);
                    if (spawner != null && spawner.isPluginAvailable()) {
                        try {
                            // Attempt to spawn the custom mob
                            LivingEntity mob = spawner.spawnMob(world, spawnLocation, mobConfig.id, mobConfig.name);
                            // A null result, like a thrown exception, moves on to the next
                            // candidate instead of ending the search.
                            if (mob != null) {
                                return mob;
                            }
                        } catch (Exception e) {
                            // Each spawner wraps reflection failures, including a missing class or
                            // method, in IllegalStateException. Logging here keeps one bad entry
                            // from stopping the remaining candidates.
                            plugin.getLogger().log(Level.WARNING, "Error spawning custom mob from " + pluginName, e);
                        }
                    }
                }
            }
        }
        
        // Reached when nothing could be spawned, so callers must handle null, as they must when
        // the feature is off.
        return null;
    }
    
    /**
     * Find compatible mobs for a specific biome and theme
     */
    private List<CustomMobConfig> findCompatibleMobs(String biomeType, String theme) {
        List<CustomMobConfig> compatibleMobs = new ArrayList<>();
        
        // Get config section for this biome
        ConfigurationSection biomeMobsSection = plugin.getConfigManager().getConfig()
            .getConfigurationSection("custom_mobs.biome_mobs." + biomeType);
        
        // A biome with no section under custom_mobs.biome_mobs yields an empty list, which sends
        // the caller to the fallback mobs.
        if (biomeMobsSection == null) {
            return compatibleMobs;
        }
        
        // Check each mob in the biome section
        for (String mobKey : biomeMobsSection.getKeys(false)) {
            // Keys that hold a plain value instead of a section are skipped.
            ConfigurationSection mobSection = biomeMobsSection.getConfigurationSection(mobKey);
            if (mobSection == null) {
                continue;
            }
            
            // Check if this mob is compatible with the theme
            List<String> compatibleThemes = mobSection.getStringList("themes");
            // This is an exact, case-sensitive match against the dungeon theme. A mob without a
            // themes list gets an empty list and never matches.
            if (compatibleThemes.contains(theme)) {
                // This mob is compatible with the dungeon theme
                CustomMobConfig mobConfig = new CustomMobConfig(
                    mobSection.getString("name", "Unknown Mob"),
                    mobSection.getString("plugin", "Unknown"),
                    mobSection.getString("id", ""),
                    mobSection.getDouble("weight", 1.0)
                );
                // Missing fields take defaults. A plugin of Unknown has no spawner, so such an
                // entry is skipped when tried.
                compatibleMobs.add(mobConfig);
            }
        }
        
        return compatibleMobs;
    }
    
    /**
     * Get fallback mobs to use when no compatible mobs are found
     */
    private List<CustomMobConfig> getFallbackMobs() {
        List<CustomMobConfig> fallbackMobs = new ArrayList<>();
        
        // Get fallback mobs section
        ConfigurationSection fallbackSection = plugin.getConfigManager().getConfig()
            .getConfigurationSection("custom_mobs.fallback_mobs");
        
        if (fallbackSection == null) {
            return fallbackMobs;
        }
        
        // Add each fallback mob
        for (String mobKey : fallbackSection.getKeys(false)) {
            ConfigurationSection mobSection = fallbackSection.getConfigurationSection(mobKey);
            if (mobSection == null) {
                continue;
            }
            
            CustomMobConfig mobConfig = new CustomMobConfig(
                mobSection.getString("name", "Dungeon Guardian"),
                mobSection.getString("plugin", "Unknown"),
                mobSection.getString("id", ""),
                mobSection.getDouble("weight", 1.0)
            );
            fallbackMobs.add(mobConfig);
        }
        
        return fallbackMobs;
    }
    
    /**
     * Custom mob configuration
     */
    private static class CustomMobConfig {
        String name;
        String plugin;
        String id;
        double weight;
        
        CustomMobConfig(String name, String plugin, String id, double weight) {
            this.name = name;
            this.plugin = plugin;
            this.id = id;
            this.weight = weight;
        }
    }
    
    /**
     * Interface for mob spawners
     */
    private interface CustomMobSpawner {
        boolean isPluginAvailable();
        /**
         * Returns the spawned entity, or null when the result is not a LivingEntity. Failures come
         * out as IllegalStateException.
         */
        LivingEntity spawnMob(World world, Location location, String mobId, String displayName);
    }
    
    /**
     * Spawner implementation for MythicMobs
     */
    private static class MythicMobsSpawner implements CustomMobSpawner {
        @Override
        public boolean isPluginAvailable() {
            return Bukkit.getPluginManager().getPlugin("MythicMobs") != null;
        }
        
        @Override
        public LivingEntity spawnMob(World world, Location location, String mobId, String displayName) {
            // Use reflection to avoid direct dependency
            try {
                // Get MythicBukkit class
                Class<?> mythicBukkitClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
                // inst() is static, hence the null target.
                Method getAPIMethod = mythicBukkitClass.getMethod("inst");
                Object mythicAPI = getAPIMethod.invoke(null);
                
                // Get spawnMob method from the mob manager class
                Class<?> mobManagerClass = Class.forName("io.lumine.mythic.core.mobs.MobManager");
                // The lookup uses the exact parameter types String and Location. Any other
                // signature throws NoSuchMethodException, which becomes IllegalStateException.
                Method spawnMobMethod = mobManagerClass.getMethod("spawnMob", String.class, Location.class);
                
                // Get mob manager from API
                Object mobManager = mythicAPI.getClass().getMethod("getMobManager").invoke(mythicAPI);
                
                // Spawn the mob
                Object spawnedMob = spawnMobMethod.invoke(mobManager, mobId, location);
                
                // Convert to LivingEntity
                if (spawnedMob instanceof LivingEntity) {
                    return (LivingEntity) spawnedMob;
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to spawn mob " + mobId, e); // Logged by the caller
            }
            
            // Reached when the spawn call returns something that is not a LivingEntity, including
            // null.
            return null;
        }
    }
    
    /**
     * Spawner implementation for CustomMobs
     */
    private static class CustomMobsSpawner implements CustomMobSpawner {
        @Override
        public boolean isPluginAvailable() {
            return Bukkit.getPluginManager().getPlugin("CustomMobs") != null;
        }
        
        @Override
        public LivingEntity spawnMob(World world, Location location, String mobId, String displayName) {
            try {
                // Get CustomMobs class
                Class<?> customMobsClass = Class.forName("de.hellfirepvp.custom.mobs.CustomMobs");
                // Get MobManager class
                Class<?> mobManagerClass = Class.forName("de.hellfirepvp.custom.mobs.manager.MobManager");
                
                // Get the instance and mob manager
                Method getInstanceMethod = customMobsClass.getMethod("getInstance");
                Object instance = getInstanceMethod.invoke(null);
                
                Method getMobManagerMethod = customMobsClass.getMethod("getMobManager");
                Object mobManager = getMobManagerMethod.invoke(instance);
                
                // Spawn the mob
                Method spawnMobMethod = mobManagerClass.getMethod("spawnCustomMob", String.class, Location.class);
                Object spawnedMob = spawnMobMethod.invoke(mobManager, mobId, location);
                
                // Convert to LivingEntity
                if (spawnedMob instanceof LivingEntity) {
                    return (LivingEntity) spawnedMob;
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to spawn mob " + mobId, e); // Logged by the caller
            }
            
            return null;
        }
    }
    
    /**
     * Spawner implementation for ItemsAdder
     */
    private static class ItemsAdderSpawner implements CustomMobSpawner {
        @Override
        public boolean isPluginAvailable() {
            return Bukkit.getPluginManager().getPlugin("ItemsAdder") != null;
        }
        
        @Override
        public LivingEntity spawnMob(World world, Location location, String mobId, String displayName) {
            try {
                // Get CustomEntity class
                Class<?> customEntityClass = Class.forName("dev.lone.itemsadder.api.CustomEntity");
                
                // Get spawn method
                Method spawnMethod = customEntityClass.getMethod("spawn", Location.class, String.class);
                
                // Spawn the entity
                Object spawnedEntity = spawnMethod.invoke(null, location, mobId);
                
                // Convert to LivingEntity
                if (spawnedEntity instanceof LivingEntity) {
                    return (LivingEntity) spawnedEntity;
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to spawn mob " + mobId, e); // Logged by the caller
            }
            
            return null;
        }
    }
    
    /**
     * Spawner implementation for EcoPets
     */
    private static class EcoPetsSpawner implements CustomMobSpawner {
        @Override
        public boolean isPluginAvailable() {
            return Bukkit.getPluginManager().getPlugin("EcoPets") != null;
        }
        
        @Override
        public LivingEntity spawnMob(World world, Location location, String mobId, String displayName) {
            try {
                // Get PetManager and Pet classes
                Class<?> petManagerClass = Class.forName("com.willfp.ecopets.pets.PetManager");
                Class<?> petClass = Class.forName("com.willfp.ecopets.pets.Pet");
                
                // Get pet by ID method
                Method getPetByIDMethod = petManagerClass.getMethod("getPetByID", String.class);
                
                // Get pet
                Object pet = getPetByIDMethod.invoke(null, mobId);
                
                // Spawn pet
                Method spawnMethod = petClass.getMethod("spawn", Location.class);
                Object spawnedEntity = spawnMethod.invoke(pet, location);
                
                // Convert to LivingEntity
                if (spawnedEntity instanceof LivingEntity) {
                    return (LivingEntity) spawnedEntity;
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to spawn mob " + mobId, e); // Logged by the caller
            }
            
            return null;
        }
    }
    
    /**
     * Spawner implementation for Citizens
     */
    private static class CitizensSpawner implements CustomMobSpawner {
        @Override
        public boolean isPluginAvailable() {
            return Bukkit.getPluginManager().getPlugin("Citizens") != null;
        }
        
        @Override
        public LivingEntity spawnMob(World world, Location location, String mobId, String displayName) {
            try {
                // Get CitizensAPI class
                Class<?> citizensAPIClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
                Class<?> npcRegistryClass = Class.forName("net.citizensnpcs.api.npc.NPCRegistry");
                
                // Get NPC registry
                Method getNPCRegistryMethod = citizensAPIClass.getMethod("getNPCRegistry");
                Object registry = getNPCRegistryMethod.invoke(null);
                
                // Create NPC
                Method createNPCMethod = npcRegistryClass.getMethod("createNPC", EntityType.class, String.class);
                // This is always a zombie NPC named by displayName, and mobId appears only in the
                // error message.
                Object npc = createNPCMethod.invoke(registry, EntityType.ZOMBIE, displayName);
                
                // Spawn NPC
                Method spawnMethod = npcRegistryClass.getMethod("spawn", Location.class);
                Object spawnedEntity = spawnMethod.invoke(npc, location);
                
                // Convert to LivingEntity
                if (spawnedEntity instanceof LivingEntity) {
                    return (LivingEntity) spawnedEntity;
                }
            } catch (Exception e) {
                throw new IllegalStateException("Failed to spawn mob " + mobId, e); // Logged by the caller
            }
            
            return null;
        }
    }
}
