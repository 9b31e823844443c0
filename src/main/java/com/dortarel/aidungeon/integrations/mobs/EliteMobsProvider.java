/*
 * Connects the dungeon plugin to the EliteMobs plugin without a compile-time dependency. The
 * constructor looks up three EliteMobs API methods by reflection once and keeps them in fields.
 * isAvailable checks those fields before any other call uses them, so a missing or disabled
 * plugin, or a failed lookup, makes the provider return empty collections or null. Boss names read
 * from the live boss list serve both as the ids offered to callers and as the names passed back to
 * the spawn call. Theme and biome selection first matches lowercased boss names against keywords
 * split from the inputs, then against fixed category words, and returns at most five names.
 */
package com.dortarel.aidungeon.integrations.mobs;

import com.dortarel.aidungeon.AIDungeon;

import java.lang.reflect.Method;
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
import org.bukkit.plugin.Plugin;

/**
 * Provider for EliteMobs integration
 */
public class EliteMobsProvider implements CustomMobProvider {
    private final AIDungeon plugin;
    /**
     * Set only when the plugin is present and enabled, and reset to null if any reflective lookup
     * fails. That reset is what makes isAvailable report false even when getAllBosses was already
     * assigned before the failure.
     */
    private Plugin eliteMobs;
    /**
     * initialize fills these reflective handles in order. They stay null when the plugin is
     * absent, and they are reached only after isAvailable returns true.
     */
    private Method getAllBosses;
    private Method spawnBoss;
    private Method getBossName;
    /**
     * Fixed at 80 and returned by getPriority, since nothing reassigns it; the ItemsAdder and
     * InfernalMobs providers use 70 and 40.
     */
    private int priority = 80;
    
    public EliteMobsProvider(AIDungeon plugin) {
        this.plugin = plugin;
        initialize();
    }
    
    private void initialize() {
        try {
            eliteMobs = Bukkit.getPluginManager().getPlugin("EliteMobs");
            
            // A missing or disabled plugin returns early without logging, so every handle stays
            // null and the provider is simply unavailable.
            if (eliteMobs == null || !eliteMobs.isEnabled()) {
                return;
            }
            
            // Use reflection to access the EliteMobs API
            Class<?> bossesAPIClass = Class.forName("com.magmaguy.elitemobs.api.EliteMobsAPI");
            // getDeclaredMethod finds only methods declared directly on that class. These handles
            // are later invoked with a null receiver, so they are called as static methods.
            getAllBosses = bossesAPIClass.getDeclaredMethod("getBossList");
            spawnBoss = bossesAPIClass.getDeclaredMethod("spawnMobByEliteName", String.class, Location.class);
            
            // EliteMob class to get names
            Class<?> eliteEntityClass = Class.forName("com.magmaguy.elitemobs.mobconstructor.EliteEntity");
            getBossName = eliteEntityClass.getDeclaredMethod("getName");
            
            plugin.debug("EliteMobs integration initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize EliteMobs integration", e);
            eliteMobs = null;
        }
    }
    
    @Override
    public String getProviderName() {
        return "EliteMobs";
    }
    
    @Override
    public boolean isAvailable() {
        return eliteMobs != null && getAllBosses != null;
    }
    
    @Override
    public Map<String, String> getAvailableMobs() {
        // Each boss name is both the key and the display value, so bosses that share a name
        // collapse into one entry. A boss whose name lookup throws, or yields null or empty, is
        // skipped. If the list call itself fails, the method returns whatever it collected so far.
        Map<String, String> mobs = new HashMap<>();
        
        if (!isAvailable()) {
            return mobs;
        }
        
        try {
            List<?> bosses = (List<?>) getAllBosses.invoke(null);
            
            for (Object boss : bosses) {
                try {
                    String name = (String) getBossName.invoke(boss);
                    if (name != null && !name.isEmpty()) {
                        // Use the name as both key and display name
                        mobs.put(name, name);
                    }
                } catch (Exception e) {
                    // Skip this boss if we can't get its name
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error getting EliteMobs list", e);
        }
        
        return mobs;
    }
    
    @Override
    public List<String> getMobsForThemeAndBiome(String theme, String biome) {
        // Runs three passes over the boss names: keyword matches, then category words when fewer
        // than three matched, then a trim to five or a random fallback of up to three. Example:
        // for theme "ancient_temple" and biome "DESERT", a boss "Ancient Pharaoh" matches the
        // keyword "ancient". With only one match, the category pass then adds "Sand Wyrm" through
        // "Sand". A null theme passes getKeywords but throws in getMobCategoriesForThemeAndBiome,
        // and the catch then returns the partial result.
        List<String> result = new ArrayList<>();
        
        if (!isAvailable()) {
            return result;
        }
        
        try {
            List<?> bosses = (List<?>) getAllBosses.invoke(null);
            List<String> bossNames = new ArrayList<>();
            
            for (Object boss : bosses) {
                try {
                    String name = (String) getBossName.invoke(boss);
                    if (name != null && !name.isEmpty()) {
                        bossNames.add(name);
                    }
                } catch (Exception e) {
                    // Skip if can't get name
                }
            }
            
            // Use simple keyword matching
            List<String> themeKeywords = getKeywords(theme);
            // Keywords come out lowercased, so an uppercase biome such as "DARK_FOREST" yields
            // "dark" and "forest" to compare with the lowercased boss names.
            List<String> biomeKeywords = getKeywords(biome);
            
            // Try to find bosses matching theme/biome keywords
            for (String bossName : bossNames) {
                String lowerName = bossName.toLowerCase();
                
                // Check theme keywords
                for (String keyword : themeKeywords) {
                    if (lowerName.contains(keyword)) {
                        result.add(bossName);
                        break;
                    }
                }
                
                // Skip already matched
                if (result.contains(bossName)) {
                    continue;
                }
                
                // Check biome keywords
                for (String keyword : biomeKeywords) {
                    if (lowerName.contains(keyword)) {
                        result.add(bossName);
                        break;
                    }
                }
            }
            
            // If we still don't have enough mobs, look at categories
            if (result.size() < 3) {
                // Add some mobs based on categories that match the theme
                String[] categories = getMobCategoriesForThemeAndBiome(theme, biome);
                
                for (String bossName : bossNames) {
                    String lowerName = bossName.toLowerCase();
                    
                    for (String category : categories) {
                        // Category words are capitalized, so both sides are lowercased before
                        // comparing. The contains check stops names already found by keywords from
                        // being added again.
                        if (lowerName.contains(category.toLowerCase()) && !result.contains(bossName)) {
                            result.add(bossName);
                            
                            // This pass stops at five entries, so a list longer than five can come
                            // only from the keyword pass.
                            if (result.size() >= 5) {
                                break;
                            }
                        }
                    }
                    
                    if (result.size() >= 5) {
                        break;
                    }
                }
            }
            
            // Limit to a reasonable number
            if (result.size() > 5) {
                // Shuffling and then taking the first five picks a random five of the matches;
                // subList returns a view over the shuffled list.
                Collections.shuffle(result);
                result = result.subList(0, 5);
            } else if (result.isEmpty() && !bossNames.isEmpty()) {
                // If nothing matched, just give some random mobs
                Collections.shuffle(bossNames);
                // Used when nothing matched: up to three random bosses, for example one boss when
                // the list holds only one. An empty boss list leaves the result empty.
                result = bossNames.subList(0, Math.min(3, bossNames.size()));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error getting EliteMobs for theme/biome", e);
        }
        
        return result;
    }
    
    private List<String> getKeywords(String input) {
        if (input == null || input.isEmpty()) {
            return Collections.emptyList();
        }
        
        // Split by underscores and spaces
        input = input.toLowerCase().replace("_", " ");
        String[] parts = input.split(" ");
        
        List<String> keywords = new ArrayList<>();
        for (String part : parts) {
            if (!part.isEmpty() && !isCommonWord(part)) {
                keywords.add(part);
            }
        }
        
        return keywords;
    }
    
    private boolean isCommonWord(String word) {
        // Compared by exact equality, so a piece is dropped only when the whole piece equals one
        // of these words.
        String[] commonWords = {"the", "and", "or", "of", "in", "a", "an", "biome"};
        for (String commonWord : commonWords) {
            if (commonWord.equals(word)) {
                return true;
            }
        }
        return false;
    }
    
    private String[] getMobCategoriesForThemeAndBiome(String theme, String biome) {
        List<String> categories = new ArrayList<>();
        
        // Add theme-based categories
        if (theme.contains("ancient") || theme.contains("temple")) {
            categories.add("Guardian");
            categories.add("Ancient");
            categories.add("Pharaoh");
        } else if (theme.contains("mine") || theme.contains("cave")) {
            categories.add("Miner");
            categories.add("Dwarf");
            categories.add("Spider");
        } else if (theme.contains("crypt") || theme.contains("tomb")) {
            categories.add("Skeleton");
            categories.add("Zombie");
            categories.add("Undead");
            categories.add("Ghost");
        } else if (theme.contains("wizard") || theme.contains("magic")) {
            categories.add("Wizard");
            categories.add("Witch");
            categories.add("Mage");
            categories.add("Sorcerer");
        } else if (theme.contains("hideout") || theme.contains("bandit")) {
            categories.add("Bandit");
            categories.add("Thief");
            categories.add("Rogue");
            categories.add("Brigand");
        }
        
        // Add biome-based categories
        if (biome.contains("DESERT")) {
            categories.add("Desert");
            categories.add("Sand");
            categories.add("Scorpion");
        } else if (biome.contains("FOREST")) {
            categories.add("Forest");
            categories.add("Wolf");
            categories.add("Bear");
        } else if (biome.contains("OCEAN")) {
            categories.add("Aquatic");
            categories.add("Sea");
            categories.add("Water");
        } else if (biome.contains("MOUNTAIN")) {
            categories.add("Mountain");
            categories.add("Rock");
            categories.add("Golem");
        } else if (biome.contains("NETHER")) {
            categories.add("Nether");
            categories.add("Fire");
            categories.add("Blaze");
        } else if (biome.contains("END")) {
            categories.add("End");
            categories.add("Void");
            categories.add("Dragon");
        }
        
        // Always add generic categories
        categories.add("Boss");
        categories.add("Elite");
        categories.add("Monster");
        
        return categories.toArray(new String[0]);
    }
    
    @Override
    public UUID spawnMob(String world, double x, double y, double z, String mobId, int level) {
        if (!isAvailable()) {
            return null;
        }
        
        try {
            World bukkitWorld = Bukkit.getWorld(world);
            // An unknown world name returns null before anything is invoked.
            if (bukkitWorld == null) {
                return null;
            }
            
            Location location = new Location(bukkitWorld, x, y, z);
            
            // Invoke spawnBoss method
            Object entity = spawnBoss.invoke(null, mobId, location);
            
            if (entity == null) {
                return null;
            }
            
            // Get UUID from entity if possible
            try {
                // getDeclaredMethod looks only at the runtime class itself, while getMethod below
                // also finds the inherited public getUniqueId. A failure here returns null even
                // though the spawn call already returned an entity.
                Method getBukkitEntity = entity.getClass().getDeclaredMethod("getLivingEntity");
                Object bukkitEntity = getBukkitEntity.invoke(entity);
                
                Method getUniqueId = bukkitEntity.getClass().getMethod("getUniqueId");
                return (UUID) getUniqueId.invoke(bukkitEntity);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error getting EliteMob entity UUID", e);
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error spawning EliteMob: " + mobId, e);
            return null;
        }
    }
    
    @Override
    public int getPriority() {
        return priority;
    }
}
