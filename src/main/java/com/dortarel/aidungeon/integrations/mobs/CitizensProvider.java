/*
 * Connects to the Citizens plugin entirely through reflection: the constructor looks up the
 * Citizens API once and caches the NPC registry and the Method handles, and every later call
 * invokes those handles. If Citizens is missing, disabled or any lookup throws, isAvailable
 * reports false, and each public method then returns an empty result or null. getAvailableMobs
 * builds ids of the form cit_<name>[-<trait>...] from the registered NPCs and adds a fixed set of
 * entries. spawnMob takes any id with the cit_ prefix, derives an entity type and a display name
 * from the text of the id, creates the NPC through the registry and spawns it.
 */
package com.dortarel.aidungeon.integrations.mobs;

import com.dortarel.aidungeon.AIDungeon;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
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
 * Citizens integration for AIDungeon.
 * Provides NPC integration for spawning and controlling NPCs from the Citizens plugin.
 */
public class CitizensProvider implements CustomMobProvider {
    
    private final AIDungeon plugin;
    /**
     * Holds the Citizens plugin when it is found, and is reset to null when any reflective lookup
     * fails. Together with npcRegistry it decides what isAvailable returns.
     */
    private Plugin citizens;
    
    // Reflection methods
    private Object npcRegistry;
    /**
     * These handles are resolved once in initialize and reused by every call. They stay null when
     * Citizens is absent, which is why each caller checks isAvailable before invoking them.
     */
    private Method getNPCRegistry;
    private Method createNPC;
    private Method spawn;
    private Method getName;
    private Method getTraitNamesMethod;
    private Method getRegisteredNPCs;
    
    private int priority = 60; // Higher than EcoPets
    
    public CitizensProvider(AIDungeon plugin) {
        this.plugin = plugin;
        
        // Try to initialize
        initialize();
    }
    
    /**
     * Attempts to initialize the provider.
     * This will try to detect and set up Citizens.
     */
    private void initialize() {
        try {
            // Try to find the Citizens plugin
            citizens = Bukkit.getPluginManager().getPlugin("Citizens");
            
            // A missing or disabled Citizens is not treated as an error. The method returns
            // without logging and leaves npcRegistry null, so isAvailable reports false.
            if (citizens == null || !citizens.isEnabled()) {
                return;
            }
            
            // Use reflection to get the NPC registry and methods
            Class<?> citizensAPIClass = Class.forName("net.citizensnpcs.api.CitizensAPI");
            getNPCRegistry = citizensAPIClass.getDeclaredMethod("getNPCRegistry");
            // getNPCRegistry is static, so it is invoked with a null receiver. The registry it
            // returns is the receiver for createNPC and getRegisteredNPCs.
            npcRegistry = getNPCRegistry.invoke(null);
            
            // Get methods
            Class<?> npcRegistryClass = Class.forName("net.citizensnpcs.api.npc.NPCRegistry");
            Class<?> entityTypeClass = Class.forName("net.citizensnpcs.api.npc.NPC$EntityType");
            createNPC = npcRegistryClass.getDeclaredMethod("createNPC", entityTypeClass, String.class);
            
            Class<?> npcClass = Class.forName("net.citizensnpcs.api.npc.NPC");
            spawn = npcClass.getDeclaredMethod("spawn", Location.class);
            getName = npcClass.getDeclaredMethod("getName");
            getTraitNamesMethod = npcClass.getDeclaredMethod("getTraitNames");
            getRegisteredNPCs = npcRegistryClass.getDeclaredMethod("getRegisteredNPCs");
            
            plugin.debug("Citizens integration initialized successfully");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to initialize Citizens integration", e);
            // Clearing citizens makes isAvailable false even when npcRegistry was already obtained
            // before a later lookup threw.
            citizens = null;
        }
    }
    
    @Override
    public String getProviderName() {
        return "Citizens";
    }
    
    @Override
    public boolean isAvailable() {
        return citizens != null && npcRegistry != null;
    }
    
    @Override
    public Map<String, String> getAvailableMobs() {
        Map<String, String> mobs = new HashMap<>();
        
        if (!isAvailable()) {
            return mobs;
        }
        
        // The outer try covers the registry call and the fixed entries. A failure there logs a
        // warning and returns whatever mobs were collected before it.
        try {
            // Get all registered NPCs
            Iterable<?> npcs = (Iterable<?>) getRegisteredNPCs.invoke(npcRegistry);
            
            // Process each NPC
            for (Object npc : npcs) {
                // A failure while reading one NPC skips only that NPC, and the loop continues with
                // the next one.
                try {
                    String name = (String) getName.invoke(npc);
                    Collection<?> traits = (Collection<?>) getTraitNamesMethod.invoke(npc);
                    
                    // Build a suffix of lowercased trait names for the ID
                    StringBuilder traitList = new StringBuilder();
                    for (Object trait : traits) {
                        traitList.append("-").append(trait.toString().toLowerCase());
                    }
                    
                    // Example: an NPC named "Town Guard" with trait names Alpha and Beta gives the
                    // id cit_town_guard-alpha-beta and the display text "Town Guard (Alpha,
                    // Beta)".
                    String id = "cit_" + name.toLowerCase().replace(" ", "_") + traitList;
                    
                    mobs.put(id, name + " (" + String.join(", ", traits.stream().map(Object::toString).toList()) + ")");
                } catch (Exception e) {
                    // Skip this NPC
                }
            }
            
            // Add some predefined NPC types
            mobs.put("cit_villager", "Villager NPC");
            // Like the villager entry above, these are written after the NPC loop. A registered
            // NPC whose id collides with one of them is replaced by the fixed display name, for
            // example an NPC named "Villager" with no traits, which also yields cit_villager.
            mobs.put("cit_zombie", "Zombie NPC");
            mobs.put("cit_skeleton", "Skeleton NPC");
            mobs.put("cit_creeper", "Creeper NPC");
            mobs.put("cit_enderman", "Enderman NPC");
            mobs.put("cit_guard", "Guard NPC");
            mobs.put("cit_merchant", "Merchant NPC");
            mobs.put("cit_wizard", "Wizard NPC");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error getting Citizens NPCs", e);
        }
        
        return mobs;
    }
    
    @Override
    public List<String> getMobsForThemeAndBiome(String theme, String biome) {
        List<String> result = new ArrayList<>();
        
        if (!isAvailable()) {
            return result;
        }
        
        // Add NPCs based on theme
        if (theme.contains("ancient") || theme.contains("temple")) {
            // Branches are tried in order, and only the first matching substring counts. Matching
            // is case-sensitive, theme must be non-null, and biome is not consulted. Example: the
            // theme "mine_crypt" matches the mine branch, not the crypt branch.
            result.add("cit_guardian");
            result.add("cit_priest");
            result.add("cit_pharaoh");
        } else if (theme.contains("mine") || theme.contains("cave")) {
            result.add("cit_miner");
            result.add("cit_dwarf");
            result.add("cit_foreman");
        } else if (theme.contains("crypt") || theme.contains("tomb")) {
            result.add("cit_skeleton");
            result.add("cit_zombie");
            result.add("cit_ghost");
        } else if (theme.contains("wizard") || theme.contains("magic")) {
            result.add("cit_wizard");
            result.add("cit_sorcerer");
            result.add("cit_enchanter");
        } else if (theme.contains("hideout") || theme.contains("bandit")) {
            result.add("cit_bandit");
            result.add("cit_thief");
            result.add("cit_outlaw");
        } else {
            // Default NPCs
            result.add("cit_guard");
            result.add("cit_merchant");
            result.add("cit_villager");
        }
        
        return result;
    }
    
    @Override
    public UUID spawnMob(String world, double x, double y, double z, String mobId, int level) {
        // The prefix check also guarantees that getNpcNameFromMobId can drop the first four
        // characters of the id.
        if (!isAvailable() || !mobId.startsWith("cit_")) {
            return null;
        }
        
        try {
            // Get the world
            World bukkitWorld = Bukkit.getWorld(world);
            if (bukkitWorld == null) {
                return null;
            }
            
            // Create the location
            Location location = new Location(bukkitWorld, x, y, z);
            
            // Parse mob ID for NPC type
            String entityTypeName = getEntityTypeFromMobId(mobId);
            String npcName = getNpcNameFromMobId(mobId);
            
            // Get the entity type enum
            Class<?> entityTypeClass = Class.forName("net.citizensnpcs.api.npc.NPC$EntityType");
            // Enum.valueOf throws IllegalArgumentException for a name the Citizens enum lacks. The
            // catch below turns that into a logged warning and a null result.
            Object entityType = Enum.valueOf((Class<Enum>) entityTypeClass, entityTypeName.toUpperCase());
            
            // Create the NPC
            Object npc = createNPC.invoke(npcRegistry, entityType, npcName);
            
            // Spawn the NPC
            boolean spawned = (Boolean) spawn.invoke(npc, location);
            if (!spawned) {
                npc.getClass().getMethod("destroy").invoke(npc); // Not left registered
                return null;
            }
            
            // Get the UUID
            Method getUniqueId = npc.getClass().getDeclaredMethod("getUniqueId");
            return (UUID) getUniqueId.invoke(npc);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error spawning Citizens NPC: " + mobId, e);
            return null;
        }
    }
    
    /**
     * Determines the entity type from mob ID
     */
    private String getEntityTypeFromMobId(String mobId) {
        // Order matters here. The PLAYER keywords are checked first, so "cit_zombie_guard" yields
        // PLAYER, not ZOMBIE. An id without any listed keyword, such as cit_bandit, also falls
        // back to PLAYER.
        if (mobId.contains("guard") || mobId.contains("merchant") || 
            mobId.contains("priest") || mobId.contains("wizard")) {
            return "PLAYER";
        } else if (mobId.contains("zombie")) {
            return "ZOMBIE";
        } else if (mobId.contains("skeleton")) {
            return "SKELETON";
        } else if (mobId.contains("creeper")) {
            return "CREEPER";
        } else if (mobId.contains("enderman")) {
            return "ENDERMAN";
        } else if (mobId.contains("villager")) {
            return "VILLAGER";
        } else {
            // Default to player NPC type
            return "PLAYER";
        }
    }
    
    /**
     * Creates a proper NPC name from mob ID
     */
    private String getNpcNameFromMobId(String mobId) {
        // Remove the cit_ prefix
        String cleanId = mobId.substring(4).replace("_", " ");
        
        // Capitalize first letter of each word
        StringBuilder result = new StringBuilder();
        // Trace: "cit_dark_wizard" becomes "dark wizard" and then "Dark Wizard". Only the first
        // letter of each word changes, other letters keep their case, and consecutive underscores
        // produce consecutive spaces.
        boolean capitalizeNext = true;
        
        for (char c : cleanId.toCharArray()) {
            if (c == ' ') {
                capitalizeNext = true;
                result.append(c);
            } else if (capitalizeNext) {
                result.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                result.append(c);
            }
        }
        
        return result.toString();
    }
    
    @Override
    public int getPriority() {
        return priority;
    }
}
