package com.dortarel.aidungeon.events;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.events.listeners.DungeonCompassListener;
import com.dortarel.aidungeon.events.listeners.EntityDamageListener;
import com.dortarel.aidungeon.events.listeners.EntityDeathListener;
import com.dortarel.aidungeon.events.listeners.PlayerMoveListener;
import com.dortarel.aidungeon.events.listeners.VillagerInteractListener;
import com.dortarel.aidungeon.listeners.PortalInteractionListener;

import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginManager;

/**
 * Manager for event listeners.
 * Handles registration of all event listeners in the plugin.
 */
public class EventManager {
    private final AIDungeon plugin;
    private DungeonEventHandler dungeonEventHandler;
    private BlockProtectionListener blockProtectionListener;
    
    public EventManager(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Register all event listeners.
     */
    public void registerEvents() {
        // Every listener is registered under this plugin, which is what lets unregisterEvents
        // remove them all with a single call.
        PluginManager pm = plugin.getServer().getPluginManager();
        
        // Register player move listener
        pm.registerEvents(new PlayerMoveListener(plugin), plugin);
        
        // Register entity death listener for boss defeats
        pm.registerEvents(new EntityDeathListener(plugin), plugin);
        
        // Register entity damage listener for boss damage tracking
        pm.registerEvents(new EntityDamageListener(plugin), plugin);
        
        // Register dungeon compass listener
        pm.registerEvents(new DungeonCompassListener(plugin), plugin);
        
        // Register villager interaction listener for quest dialogue
        pm.registerEvents(new VillagerInteractListener(plugin), plugin);
        
        // Register portal interaction listener
        pm.registerEvents(new PortalInteractionListener(plugin), plugin);
        
        // Register dungeon event handler for integrations
        dungeonEventHandler = new DungeonEventHandler(plugin);
        // Each call builds fresh listener instances. Calling registerEvents twice without
        // unregisterEvents in between registers duplicates, so each event is handled twice.
        pm.registerEvents(dungeonEventHandler, plugin);
        
        // Register block protection listener for dungeon safety
        blockProtectionListener = new BlockProtectionListener(plugin);
        // BlockProtectionListener reads its settings in its constructor, so unregistering and
        // registering again is how changed protection settings get picked up.
        pm.registerEvents(blockProtectionListener, plugin);
        
        plugin.getLogger().info("Event listeners registered");
    }
    
    /**
     * Unregister all event listeners.
     */
    public void unregisterEvents() {
        // Unregister all listeners from this plugin
        HandlerList.unregisterAll(plugin);
        
        // Clear references
        dungeonEventHandler = null;
        // Both getters return null from here until registerEvents runs again.
        blockProtectionListener = null;
        
        plugin.getLogger().info("Event listeners unregistered");
    }
    
    /**
     * Gets the dungeon event handler.
     * 
     * @return The dungeon event handler, or null if events are not registered
     */
    public DungeonEventHandler getDungeonEventHandler() {
        return dungeonEventHandler;
    }
    
    /**
     * Gets the block protection listener.
     * 
     * @return The block protection listener, or null if events are not registered
     */
    public BlockProtectionListener getBlockProtectionListener() {
        return blockProtectionListener;
    }
}
