/*
 * Connects to the MythicMobs plugin only through reflection, so this class compiles and loads
 * without that plugin present. The constructor runs initialize, which finds the plugin, loads
 * MythicBukkit through the plugin's own class loader, calls its static inst() and then a
 * no-argument accessor to get a mob manager object. isAvailable needs all three of those results
 * to be non-null. getAvailableMobs, getMobsForThemeAndBiome and spawnMob each search the manager's
 * declared methods by name again on every call, and each reports failure as an empty result or
 * null rather than throwing.
 */
package com.dortarel.aidungeon.integrations.mobs;

import com.dortarel.aidungeon.AIDungeon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Provider for MythicMobs integration using reflection API approach
 */
public class MythicMobsProvider implements CustomMobProvider {
    /**
     * Used here only for its logger.
     */
    private final AIDungeon plugin;
    /**
     * Set in order by initialize; an early return there can leave a later one null, which
     * isAvailable then reads as unavailable.
     */
    private Plugin mythicMobs;
    private Object apiInstance;
    private Object mobManager;
    /**
     * Default 100; MobIntegrationManager.setPriority overwrites a field with exactly this name
     * through reflection, so renaming it would make that lookup fail with a logged warning.
     */
    private int priority = 100;
    
    /**
     * Creates a new MythicMobsProvider
     * @param plugin The plugin instance
     */
    public MythicMobsProvider(AIDungeon plugin) {
        this.plugin = plugin;
        // Runs before the constructor returns, so isAvailable already gives its final answer when
        // MobIntegrationManager.registerProvider checks it.
        initialize();
    }
    
    /**
     * Initialize MythicMobs integration using reflection
     */
    private void initialize() {
        try {
            // Get MythicMobs plugin
            mythicMobs = Bukkit.getPluginManager().getPlugin("MythicMobs");
            // A missing or disabled plugin leaves every field null and the provider unavailable.
            if (mythicMobs == null || !mythicMobs.isEnabled()) {
                plugin.getLogger().warning("MythicMobs plugin not found or disabled");
                return;
            }
            
            // Log MythicMobs version
            plugin.getLogger().info("MythicMobs found. Version: " + mythicMobs.getDescription().getVersion());
            
            // Get the class loader that loaded MythicMobs
            ClassLoader classLoader = mythicMobs.getClass().getClassLoader();
            
            // Get MythicBukkit class using the plugin's class loader
            Class<?> apiClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit", true, classLoader);
            // inst is static, so it is invoked with a null receiver.
            Method instanceMethod = apiClass.getMethod("inst");
            apiInstance = instanceMethod.invoke(null);
            
            if (apiInstance == null) {
                plugin.getLogger().severe("Failed to get MythicMobs API instance!");
                return;
            }
            
            // Find a suitable method on the API instance to get mob manager
            Method mobManagerMethod = null;
            // getDeclaredMethods sees only methods declared on the runtime class itself, not
            // inherited ones, and returns them in no fixed order, so when several names match, the
            // first one seen wins.
            for (Method method : apiInstance.getClass().getDeclaredMethods()) {
                if ((method.getName().equals("getMobManager") || 
                     method.getName().equals("getMobs") || 
                     method.getName().equals("getMobTypes")) &&
                    method.getParameterCount() == 0) {
                    // Needed so a non-public match can still be invoked.
                    method.setAccessible(true);
                    mobManagerMethod = method;
                    break;
                }
            }
            
            if (mobManagerMethod == null) {
                plugin.getLogger().severe("No suitable mob manager method found!");
                // Debug the methods on the API instance
                plugin.getLogger().severe("Methods in " + apiInstance.getClass().getName() + ":");
                // Lists every declared method in the log so the available names can be compared
                // with the candidates above.
                for (Method method : apiInstance.getClass().getDeclaredMethods()) {
                    plugin.getLogger().severe(String.format("Method: %s, Return Type: %s, Parameter Count: %d", 
                        method.getName(), 
                        method.getReturnType().getSimpleName(),
                        method.getParameterCount()));
                }
                return;
            }
            
            // Get the mob manager
            mobManager = mobManagerMethod.invoke(apiInstance);
            
            if (mobManager == null) {
                plugin.getLogger().severe("Failed to get MythicMobs mob manager!");
                return;
            }
            
            plugin.getLogger().info("MythicMobs integration initialized successfully");
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize MythicMobs integration", e);
            // Clears any partly set state so that a failure partway through always counts as
            // unavailable.
            mythicMobs = null;
            apiInstance = null;
            mobManager = null;
        }
    }
    
    @Override
    public String getProviderName() {
        // This string keys MobIntegrationManager's cached maps and is matched against the
        // custom_mobs.plugin_priority list, so changing it changes both.
        return "MythicMobs";
    }
    
    @Override
    public boolean isAvailable() {
        // Each of the three is required because later calls invoke methods on mobManager, which
        // itself came from apiInstance.
        return mythicMobs != null && apiInstance != null && mobManager != null;
    }
    
    @Override
    public Map<String, String> getAvailableMobs() {
        // A fresh empty map is returned when unavailable, which MobIntegrationManager skips when
        // caching.
        Map<String, String> mobs = new HashMap<>();
        
        if (!isAvailable()) {
            return mobs;
        }
        
        try {
            Class<?> mobManagerClass = mobManager.getClass();
            
            // Get all declared methods of the mob manager
            Method[] methods = mobManagerClass.getDeclaredMethods();
            Method getMobNamesMethod = null;
            
            // Try to find a suitable method
            String[] possibleMethodNames = {
                "getMobNames", 
                "getRegisteredMobTypes", 
                "getAllMobs", 
                "getMobs", 
                "getMobTypes"
            };
            
            // Matching is by name alone, not parameter count; the invoke below passes no
            // arguments, and a failing call lands in the outer catch.
            for (Method method : methods) {
                for (String methodName : possibleMethodNames) {
                    if (method.getName().equals(methodName)) {
                        method.setAccessible(true);
                        getMobNamesMethod = method;
                        break;
                    }
                }
                if (getMobNamesMethod != null) break;
            }
            
            if (getMobNamesMethod == null) {
                plugin.getLogger().warning("Could not find method to get mob names");
                return mobs;
            }
            
            // Get the mob names
            Object mobNamesObj = getMobNamesMethod.invoke(mobManager);
            
            // Handle ConcurrentHashMap$ValuesView, or a set of the mob names
            if (mobNamesObj.getClass().getName().endsWith("ValuesView") || mobNamesObj instanceof Set) {
                // Only a result whose class name ends in ValuesView or that is a Set enters this
                // block; any other result leaves the map empty. The result itself is not iterated:
                // names are fetched again through getInternalNamesMethod below.
                plugin.getLogger().info("Detected " + mobNamesObj.getClass().getName());
                
                // Find method to get MythicMob instance
                Method getMobMethod = null;
                for (Method method : mobManagerClass.getDeclaredMethods()) {
                    // The lookup must take exactly one String, the internal name passed in the
                    // loop below.
                    if ((method.getName().equals("getMobByInternalName") || 
                         method.getName().equals("getMob") || 
                         method.getName().equals("getMythicMob")) &&
                        method.getParameterCount() == 1 &&
                        method.getParameterTypes()[0] == String.class) {
                        method.setAccessible(true);
                        getMobMethod = method;
                        break;
                    }
                }
                
                if (getMobMethod == null) {
                    plugin.getLogger().warning("Could not find method to get MythicMob instance");
                    return mobs;
                }
                
                // Find method to get internal names
                Method getInternalNamesMethod = null;
                // Matched by name only; its result is cast to Set<String>, so another return type
                // throws and is caught by the outer handler.
                for (Method method : mobManagerClass.getDeclaredMethods()) {
                    if (method.getName().equals("getInternalNames") || 
                        method.getName().equals("getMobNames") || 
                        method.getName().equals("getAllMobNames")) {
                        method.setAccessible(true);
                        getInternalNamesMethod = method;
                        break;
                    }
                }
                
                if (getInternalNamesMethod == null) {
                    plugin.getLogger().warning("Could not find method to get internal mob names");
                    return mobs;
                }
                
                // Get internal names
                Set<String> internalNames = (Set<String>) getInternalNamesMethod.invoke(mobManager);
                
                // Get MythicMob instances for each name
                for (String mobName : internalNames) {
                    // Each name has its own try, so one failing lookup does not stop the rest;
                    // every name still gets an entry, its display name when one is found,
                    // otherwise the internal name mapped to itself (for example "Boss" maps to
                    // "Boss").
                    try {
                        Object mythicMob = getMobMethod.invoke(mobManager, mobName);
                        if (mythicMob != null) {
                            // Try to get display name
                            try {
                                Method getDisplayNameMethod = null;
                                // The display-name method is searched again on each mob's own
                                // class, since mobs may be of different runtime types.
                                for (Method method : mythicMob.getClass().getDeclaredMethods()) {
                                    if ((method.getName().equals("getDisplayName") || 
                                         method.getName().equals("getName")) &&
                                        method.getParameterCount() == 0) {
                                        method.setAccessible(true);
                                        getDisplayNameMethod = method;
                                        break;
                                    }
                                }
                                
                                if (getDisplayNameMethod != null) {
                                    Object displayName = getDisplayNameMethod.invoke(mythicMob);
                                    if (displayName != null) {
                                        mobs.put(mobName, displayName.toString());
                                        // Skips the fallback put so the display name is kept.
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                                // If getting display name fails, use internal name
                            }
                        }
                    } catch (Exception e) {
                        // If getting MythicMob fails, use internal name
                    }
                    // Fallback: use internal name
                    mobs.put(mobName, mobName);
                }
            }
            
            // Counts the entries actually collected, fallbacks included.
            plugin.getLogger().info("Loaded " + mobs.size() + " MythicMobs");
            
        } catch (Exception e) {
            // Entries added before the failure are still returned.
            plugin.getLogger().log(Level.WARNING, "Error getting MythicMobs list", e);
        }
        
        return mobs;
    }
    
    @Override
    public List<String> getMobsForThemeAndBiome(String theme, String biome) {
        List<String> result = new ArrayList<>();
        
        if (!isAvailable()) {
            return result;
        }
        
        try {
            // Get all available mob names
            Method getMobNamesMethod = null;
            // Requires the declared return type to be exactly Set, stricter than getAvailableMobs;
            // if no method matches, the result is empty.
            for (Method method : mobManager.getClass().getDeclaredMethods()) {
                if ((method.getName().equals("getMobNames") || 
                     method.getName().equals("getRegisteredMobTypes")) &&
                    method.getReturnType() == Set.class) {
                    method.setAccessible(true);
                    getMobNamesMethod = method;
                    break;
                }
            }
            
            if (getMobNamesMethod == null) {
                return result;
            }
            
            Set<String> mobNames = (Set<String>) getMobNamesMethod.invoke(mobManager);
            
            // Filter mobs based on theme and biome
            for (String mobName : mobNames) {
                // Only the mob name is lowercased; theme and biome are compared as given, so theme
                // keywords match only lowercase text and biome keywords only uppercase text.
                String lowerMobName = mobName.toLowerCase();
                
                // Match theme keywords
                if (theme.contains("ancient") && lowerMobName.contains("knight")) {
                    // Example: theme "ancient ruins" with mob "DesertKnight" is added here through
                    // "knight".
                    result.add(mobName);
                } else if (theme.contains("mine") && lowerMobName.contains("cave")) {
                    result.add(mobName);
                } else if (theme.contains("crypt") && lowerMobName.contains("skeleton")) {
                    result.add(mobName);
                } else if (theme.contains("wizard") && lowerMobName.contains("mage")) {
                    result.add(mobName);
                }
                
                // Match biome keywords (a mob the theme matched is in already)
                if (result.contains(mobName)) {
                    // Avoids adding the same name a second time through a biome keyword; since
                    // names come from a Set, each appears in the result at most once.
                    continue;
                }
                if (biome.contains("DESERT") && lowerMobName.contains("desert")) {
                    result.add(mobName);
                } else if (biome.contains("FOREST") && lowerMobName.contains("forest")) {
                    result.add(mobName);
                } else if (biome.contains("MOUNTAIN") && lowerMobName.contains("mountain")) {
                    result.add(mobName);
                }
            }
            
            // Keep at most 5 randomly chosen matches
            if (result.size() > 5) {
                // Example: 8 matches are shuffled and the first 5 kept; subList gives a view
                // backed by the shuffled list, which becomes the result.
                Collections.shuffle(result);
                result = result.subList(0, 5);
            }
            
        } catch (Exception e) {
            // A list gathered before the failure is returned as it stands, without the trim to 5.
            plugin.getLogger().log(Level.WARNING, "Error getting MythicMobs for theme/biome", e);
        }
        
        return result;
    }
    
    @Override
    public UUID spawnMob(String world, double x, double y, double z, String mobId, int level) {
        if (!isAvailable()) {
            return null;
        }
        
        try {
            // Get the Bukkit world
            World bukkitWorld = Bukkit.getWorld(world);
            // An unknown world name gives null, the same as a failed spawn.
            if (bukkitWorld == null) {
                return null;
            }
            
            // Create location
            Location location = new Location(bukkitWorld, x, y, z);
            
            // Find a suitable spawn method, the one also taking the level if there is one
            Method spawnMethod = null;
            // Accepts (String, Location) or (String, Location, double); the length checks come
            // first so the index reads after them never go out of range.
            for (Method method : mobManager.getClass().getDeclaredMethods()) {
                if ((method.getName().equals("spawnMob") || 
                     method.getName().equals("spawn") || 
                     method.getName().equals("spawnMobAtLocation")) &&
                    (method.getParameterTypes().length == 2 ||
                     (method.getParameterTypes().length == 3 && method.getParameterTypes()[2] == double.class)) &&
                    method.getParameterTypes()[0] == String.class &&
                    method.getParameterTypes()[1] == Location.class) {
                    method.setAccessible(true);
                    spawnMethod = method;
                    // A three-parameter match ends the search at once, while two-parameter matches
                    // keep it going, so a method that also takes the level is preferred; the int
                    // level is passed widened to double, for example 3 becomes 3.0, and the
                    // two-argument form drops it.
                    if (method.getParameterTypes().length == 3) break;
                }
            }
            
            if (spawnMethod == null) {
                plugin.getLogger().warning("Could not find a suitable spawn method");
                return null;
            }
            
            // Spawn the mob
            Object spawnedMob = spawnMethod.getParameterTypes().length == 3
                    ? spawnMethod.invoke(mobManager, mobId, location, (double) level)
                    : spawnMethod.invoke(mobManager, mobId, location);
            
            // Try to extract UUID if mob was spawned
            if (spawnedMob != null) {
                // Try to get the Bukkit entity
                Method getBukkitEntityMethod = spawnedMob.getClass().getMethod("getBukkitEntity");
                // getMethod finds only public methods, inherited ones included; if it is missing,
                // NoSuchMethodException reaches the catch and null is returned.
                Object bukkitEntity = getBukkitEntityMethod.invoke(spawnedMob);
                
                if (bukkitEntity != null) {
                    Method getUUIDMethod = bukkitEntity.getClass().getMethod("getUniqueId");
                    // MobIntegrationManager.spawnCustomMob searches the world's entities for this
                    // UUID to return the Entity.
                    return (UUID) getUUIDMethod.invoke(bukkitEntity);
                }
            }
            
            // Null here makes MobIntegrationManager.spawnCustomMob try spawning the ID as a
            // vanilla EntityType instead.
            return null;
            
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error spawning MythicMob: " + mobId, e);
            return null;
        }
    }
    
    @Override
    public int getPriority() {
        // MobIntegrationManager sorts providers by this value, higher first, after
        // loadProviderPriorities may have replaced the default.
        return priority;
    }
}
