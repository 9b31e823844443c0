package com.dortarel.aidungeon.integrations.mobs;

import com.dortarel.aidungeon.AIDungeon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Manager class for custom mob integrations
 */
public class MobIntegrationManager {
    /**
     * cachedMobs maps provider name to (mob ID to display name). providerByMobId maps each mob ID
     * to the one provider that serves it in lookups and spawns.
     */
    private final AIDungeon plugin;
    private final List<CustomMobProvider> providers;
    private final Map<String, Map<String, String>> cachedMobs;
    private final Map<String, String> providerByMobId;
    private boolean enabled;
    private CustomMobsConfigManager customMobsConfigManager;
    
    /**
     * Creates a new MobIntegrationManager
     * @param plugin The plugin instance
     */
    public MobIntegrationManager(AIDungeon plugin) {
        this.plugin = plugin;
        this.providers = new ArrayList<>();
        this.cachedMobs = new HashMap<>();
        this.providerByMobId = new HashMap<>();
        // Read only once, at construction, and defaults to true when the key is missing. Changing
        // the config later has no effect on this instance.
        this.enabled = plugin.getConfigManager().getConfig().getBoolean("custom_mobs.enabled", true);
        this.customMobsConfigManager = new CustomMobsConfigManager(plugin);
    }
    
    /**
     * Initializes the manager and loads all providers
     */
    public void initialize() {
        // When disabled, no provider is registered and the caches stay empty. spawnCustomMob then
        // always goes straight to the vanilla fallback, and the custom mobs config file is not
        // generated.
        if (!enabled) {
            plugin.getLogger().info("Custom mob integration is disabled in config");
            return;
        }
        
        // Register all providers
        registerProvider(new MythicMobsProvider(plugin));
        // Each provider checks its own availability in its constructor. Only providers whose
        // plugin is present and ready at this moment are kept.
        registerProvider(new EliteMobsProvider(plugin));
        registerProvider(new CitizensProvider(plugin));
        registerProvider(new ItemsAdderProvider(plugin));
        registerProvider(new EcoPetsProvider(plugin));
        registerProvider(new InfernalMobsProvider(plugin));
        
        // Load provider priorities from config
        loadProviderPriorities();
        
        // Sort providers by priority (higher values first)
        Collections.sort(providers, Comparator.comparingInt(CustomMobProvider::getPriority).reversed());
        
        // Cache available mobs
        cacheAvailableMobs();
        
        // Log status
        logEnabledProviders();
        
        // Generate custom mobs configuration file
        customMobsConfigManager.generateCustomMobsConfig();
    }
    
    /**
     * Registers a custom mob provider if available
     * @param provider The provider to register
     */
    public void registerProvider(CustomMobProvider provider) {
        if (provider.isAvailable()) {
            providers.add(provider);
            plugin.debug("CustomMobs", "Registered custom mob provider: " + provider.getProviderName());
        } else {
            plugin.debug("CustomMobs", "Custom mob provider not available: " + provider.getProviderName());
        }
    }
    
    /**
     * Load provider priorities from config
     */
    private void loadProviderPriorities() {
        ConfigurationSection prioritySection = plugin.getConfigManager().getConfig()
                .getConfigurationSection("custom_mobs");
        
        if (prioritySection != null) {
            List<String> priorityList = prioritySection.getStringList("plugin_priority");
            if (priorityList != null && !priorityList.isEmpty()) {
                Map<String, Integer> priorityMap = new HashMap<>();
                
                // Assign priority based on position in list (higher index = lower priority)
                for (int i = 0; i < priorityList.size(); i++) {
                    // A position becomes a priority that falls with the index. For example,
                    // [MythicMobs, EliteMobs, Citizens] gives 3, 2 and 1. Names must match
                    // getProviderName exactly, since map keys are case-sensitive.
                    priorityMap.put(priorityList.get(i), priorityList.size() - i);
                }
                
                // Update provider priorities
                for (CustomMobProvider provider : providers) {
                    String name = provider.getProviderName();
                    // Providers left out of the list keep their built-in priority. That priority
                    // may be far above the list values; MythicMobsProvider defaults to 100. List
                    // names matching no registered provider are ignored.
                    if (priorityMap.containsKey(name)) {
                        // We need to use reflection because priority is not settable through interface
                        setPriority(provider, priorityMap.get(name));
                    }
                }
            }
        }
    }
    
    /**
     * Set provider priority using reflection (workaround for interface limitations)
     */
    private void setPriority(CustomMobProvider provider, int priority) {
        try {
            // Try to use reflection to set priority field (if provider has one)
            Field field = provider.getClass().getDeclaredField("priority");
            field.setAccessible(true);
            field.setInt(provider, priority);
        } catch (Exception e) {
            // If priority field doesn't exist, log a warning but continue
            plugin.getLogger().log(Level.WARNING, "Failed to set priority for provider: " + 
                    provider.getProviderName(), e);
        }
    }
    
    /**
     * Caches available mobs from all providers
     */
    private void cacheAvailableMobs() {
        // This must run after the sort. The first provider in priority order claims each mob ID,
        // so sorting later would let a lower-priority provider win duplicates.
        for (CustomMobProvider provider : providers) {
            try {
                Map<String, String> mobs = provider.getAvailableMobs();
                // A provider that returns null, returns an empty map or throws gets no cache
                // entry. It still stays in the providers list.
                if (mobs != null && !mobs.isEmpty()) {
                    cachedMobs.put(provider.getProviderName(), mobs);
                    
                    // Map each mob ID to its provider
                    for (String mobId : mobs.keySet()) {
                        // If two providers share an ID, the higher-priority one keeps it. The
                        // other provider's entry stays in cachedMobs under its own name but is
                        // never chosen by spawnCustomMob.
                        if (!providerByMobId.containsKey(mobId)) {
                            providerByMobId.put(mobId, provider.getProviderName());
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error loading mobs from provider: " + 
                        provider.getProviderName(), e);
            }
        }
        
        // Debug output
        plugin.debug("CustomMobs", "Cached " + providerByMobId.size() + " custom mobs from " + 
                providers.size() + " providers");
    }
    
    /**
     * Logs which custom mob providers are enabled
     */
    private void logEnabledProviders() {
        if (providers.isEmpty()) {
            plugin.getLogger().info("No custom mob providers detected");
            return;
        }
        
        StringBuilder sb = new StringBuilder("Enabled custom mob providers: ");
        for (int i = 0; i < providers.size(); i++) {
            CustomMobProvider provider = providers.get(i);
            sb.append(provider.getProviderName());
            
            // Add count if available
            int mobCount = cachedMobs.getOrDefault(provider.getProviderName(), Collections.emptyMap()).size();
            sb.append(" (").append(mobCount).append(" mobs)");
            
            if (i < providers.size() - 1) {
                sb.append(", ");
            }
        }
        
        plugin.getLogger().info(sb.toString());
    }
    
    /**
     * Gets all available mob IDs from all providers
     * @return List of custom mob IDs
     */
    public List<String> getAllMobIds() {
        // A fresh copy in HashMap order, so the order is not stable between runs.
        return new ArrayList<>(providerByMobId.keySet());
    }
    
    /**
     * Gets all available mobs with their display names
     * @return Map of mob ID to display name
     */
    public Map<String, String> getAllMobsWithNames() {
        Map<String, String> result = new HashMap<>();
        
        for (Map.Entry<String, String> entry : providerByMobId.entrySet()) {
            String mobId = entry.getKey();
            String providerName = entry.getValue();
            
            // The mob ID doubles as its display name when no name is cached.
            String mobName = cachedMobs.getOrDefault(providerName, Collections.emptyMap())
                    .getOrDefault(mobId, mobId);
            
            result.put(mobId, mobName);
        }
        
        return result;
    }
    
    /**
     * Helper method to get appropriate vanilla mobs based on theme and biome
     */
    private List<EntityType> getVanillaMobsForThemeAndBiome(String theme, String biome) {
        // Theme keywords are matched as lower-case substrings and biome keywords as upper-case
        // substrings. Null arguments throw. Duplicates are kept; for example, an "ancient" theme
        // in a DESERT biome adds HUSK three times.
        List<EntityType> mobs = new ArrayList<>();
        
        // Add common mobs first
        mobs.add(EntityType.ZOMBIE);
        mobs.add(EntityType.SKELETON);
        mobs.add(EntityType.SPIDER);
        
        // Add theme-specific mobs
        if (theme.contains("ancient") || theme.contains("temple")) {
            mobs.add(EntityType.HUSK);
            if (biome.contains("DESERT")) {
                mobs.add(EntityType.HUSK);
            }
        } else if (theme.contains("mine") || theme.contains("cave")) {
            mobs.add(EntityType.CREEPER);
            mobs.add(EntityType.SPIDER);
        } else if (theme.contains("mansion") || theme.contains("hideout")) {
            mobs.add(EntityType.PILLAGER);
            mobs.add(EntityType.VINDICATOR);
        } else if (theme.contains("crypt") || theme.contains("tomb")) {
            mobs.add(EntityType.SKELETON);
            mobs.add(EntityType.WITHER_SKELETON);
        } else if (theme.contains("laboratory") || theme.contains("wizard")) {
            mobs.add(EntityType.WITCH);
            mobs.add(EntityType.CREEPER);
        }
        
        // Add biome-specific mobs
        if (biome.contains("NETHER")) {
            mobs.add(EntityType.BLAZE);
            mobs.add(EntityType.WITHER_SKELETON);
        } else if (biome.contains("END")) {
            mobs.add(EntityType.ENDERMAN);
            mobs.add(EntityType.ENDERMITE);
        } else if (biome.contains("OCEAN") || biome.contains("BEACH")) {
            mobs.add(EntityType.DROWNED);
        } else if (biome.contains("JUNGLE")) {
            mobs.add(EntityType.OCELOT);
        } else if (biome.contains("DESERT")) {
            mobs.add(EntityType.HUSK);
        } else if (biome.contains("SNOW") || biome.contains("ICE")) {
            mobs.add(EntityType.STRAY);
        } else if (biome.contains("SWAMP")) {
            mobs.add(EntityType.SLIME);
        }
        
        // Shuffle to add some randomness
        Collections.shuffle(mobs);
        return mobs;
    }
    
    /**
     * Spawns a custom mob at the specified location
     * @param location The location to spawn the mob
     * @param mobId The ID of the mob to spawn
     * @param level The level of the mob (for providers that support leveling)
     * @return The spawned entity, or null if spawning failed
     */
    public Entity spawnCustomMob(Location location, String mobId, int level) {
        // Null input returns null without logging.
        if (location == null || mobId == null) {
            return null;
        }
        
        // Find the provider that has this mob
        String providerName = providerByMobId.get(mobId);
        if (providerName != null) {
            for (CustomMobProvider provider : providers) {
                if (provider.getProviderName().equals(providerName)) {
                    try {
                        // Use the provider's String-based spawnMob method
                        World world = location.getWorld();
                        // A location without a world returns null here and does not try the
                        // vanilla fallback.
                        if (world == null) {
                            return null;
                        }
                        
                        UUID entityUuid = provider.spawnMob(
                            world.getName(),
                            location.getX(),
                            location.getY(),
                            location.getZ(),
                            mobId,
                            level
                        );
                        
                        if (entityUuid != null) {
                            // Find the entity by UUID
                            for (Entity entity : world.getEntities()) {
                                if (entity.getUniqueId().equals(entityUuid)) {
                                    return entity;
                                }
                            }
                        }
                        // If the provider returned no UUID or the entity was not found, control
                        // falls through to the vanilla attempt with the same ID. For a custom ID,
                        // that attempt normally fails and logs a warning.
                        break;
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Error spawning custom mob " + mobId + 
                                " from provider " + providerName, e);
                        break;
                    }
                }
            }
        }
        
        // If we couldn't spawn a custom mob, try spawning a vanilla Minecraft mob
        try {
            // Check if this is a Minecraft namespaced mob (MINECRAFT:ZOMBIE, etc.)
            if (mobId.startsWith("MINECRAFT:")) {
                // The prefix match is case-sensitive. "minecraft:zombie" is not stripped, becomes
                // "MINECRAFT:ZOMBIE" and matches no EntityType.
                mobId = mobId.substring("MINECRAFT:".length());
            }
            
            // An unknown name makes valueOf throw IllegalArgumentException, and a null world
            // throws on the next line. Both are caught below and return null.
            EntityType entityType = EntityType.valueOf(mobId.toUpperCase());
            return location.getWorld().spawnEntity(location, entityType);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to spawn mob: " + mobId, e);
            return null;
        }
    }
    
    /**
     * Gets a formatted list of available mobs for use in Gemini AI instructions
     * @return Formatted mob list
     */
    public String getMobListForGeminiInstructions() {
        // This also covers the case where providers are registered but none returned any mobs.
        if (providers.isEmpty() || cachedMobs.isEmpty()) {
            return "No custom mobs available. Use vanilla Minecraft mobs like ZOMBIE, SKELETON, CREEPER, etc.";
        }
        
        StringBuilder sb = new StringBuilder("Available custom mobs:");
        
        for (CustomMobProvider provider : providers) {
            String providerName = provider.getProviderName();
            Map<String, String> mobs = cachedMobs.get(providerName);
            
            if (mobs != null && !mobs.isEmpty()) {
                sb.append("\n\n").append(providerName).append(":");
                
                // List at most 10 mobs per provider
                List<String> examples = mobs.entrySet().stream()
                        .limit(10)
                        .map(entry -> entry.getKey() + " (" + entry.getValue() + ")")
                        .collect(Collectors.toList());
                
                sb.append("\n  ").append(String.join("\n  ", examples));
                
                if (mobs.size() > 10) {
                    sb.append("\n  ...and ").append(mobs.size() - 10).append(" more");
                }
            }
        }
        
        // This text tells the AI to put the mob ID in 'boss.type'. Keep that field name in step
        // with whatever reads the response.
        sb.append("\n\nYou can specify these custom mobs in the 'boss.type' field of your response. ");
        sb.append("Try to match the mob type to the dungeon theme and biome.");
        
        return sb.toString();
    }
    
    /**
     * Gets mob recommendations for a specific dungeon theme and biome
     * @param theme Dungeon theme
     * @param biome Biome type
     * @return Formatted mob recommendations
     */
    public String getRecommendedMobsForGeminiPrompt(String theme, String biome) {
        // Get theme and biome specific mobs
        List<CustomMobInfo> recommendedMobs = getMobsForThemeAndBiome(theme, biome);
        
        // An empty string lets callers append this without leaving a stray header.
        if (recommendedMobs.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder("Recommended mobs for this theme (" + theme + ") and biome (" + biome + "):");
        
        for (CustomMobInfo mobInfo : recommendedMobs) {
            sb.append("\n  ").append(mobInfo.getId()).append(" (").append(mobInfo.getName()).append(")");
        }
        
        return sb.toString();
    }
    
    /**
     * Checks if custom mob integration is enabled
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Gets the total number of providers
     * @return Number of providers
     */
    public int getProviderCount() {
        return providers.size();
    }
    
    /**
     * Gets the total number of custom mobs from all providers
     * @return Number of custom mobs
     */
    public int getMobCount() {
        return providerByMobId.size();
    }

    // Simple class to represent custom mob info
    public static class CustomMobInfo {
        private final String id;
        private final String name;
        private final String pluginName;
        private final double weight;
        
        public CustomMobInfo(String id, String name, String pluginName, double weight) {
            this.id = id;
            this.name = name;
            this.pluginName = pluginName;
            this.weight = weight;
        }
        
        public String getId() { return id; }
        public String getName() { return name; }
        public String getPluginName() { return pluginName; }
        public double getWeight() { return weight; }
    }

    /**
     * Each provider gets the biome unchanged, while the config check uses it upper-cased.
     * MythicMobsProvider matches upper-case biome keywords, so callers should pass the biome in
     * upper case. A provider returning a null list throws here.
     */
    public List<CustomMobInfo> getMobsForThemeAndBiome(String theme, String biome) {
        List<CustomMobInfo> result = new ArrayList<>();
        
        for (CustomMobProvider provider : providers) {
            // Get all recommended mobs from the provider
            List<String> recommendedMobs = provider.getMobsForThemeAndBiome(theme, biome);
            
            // Filter them by config settings
            for (String mobId : recommendedMobs) {
                if (customMobsConfigManager.isMobEnabledForBiome(
                        provider.getProviderName(), mobId, biome.toUpperCase())) {
                    
                    String mobName = cachedMobs.getOrDefault(provider.getProviderName(), Collections.emptyMap())
                            .getOrDefault(mobId, mobId);
                    
                    // Every entry gets the same weight, so no mob is favoured by weight.
                    CustomMobInfo mobInfo = new CustomMobInfo(mobId, mobName, provider.getProviderName(), 1.0); // Using default weight of 1.0
                    result.add(mobInfo);
                }
            }
        }
        
        return result;
    }

    public CustomMobsConfigManager getCustomMobsConfigManager() {
        return customMobsConfigManager;
    }

    /**
     * Gets the list of registered providers
     * @return List of custom mob providers
     */
    public List<CustomMobProvider> getProviders() {
        // A copy, so callers cannot reorder or change the sorted list.
        return new ArrayList<>(providers);
    }
}
