package com.dortarel.aidungeon.events;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.integrations.BlueMapIntegration;
import com.dortarel.aidungeon.integrations.PluginIntegration;
import com.dortarel.aidungeon.models.Dungeon;

import org.bukkit.event.Listener;

/**
 * Handles dungeon-specific events for integration with other plugins.
 */
public class DungeonEventHandler implements Listener {
    
    private final AIDungeon plugin;
    
    public DungeonEventHandler(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Called directly when a dungeon is created.
     * It is not an event handler method.
     */
    public void onDungeonCreated(Dungeon dungeon) {
        // Update BlueMap if available
        if (plugin.getIntegrationManager().isIntegrationEnabled("BlueMap")) {
            // The instanceof check also rejects a null result, so an enabled flag without a
            // matching BlueMap instance does nothing.
            PluginIntegration integration = plugin.getIntegrationManager().getIntegration("BlueMap");
            if (integration instanceof BlueMapIntegration) {
                ((BlueMapIntegration) integration).addDungeonMarker(dungeon);
            }
        }
    }
    
    /**
     * Called directly when a dungeon is updated.
     * It is not an event handler method.
     */
    public void onDungeonUpdated(Dungeon dungeon) {
        // Update BlueMap if available
        if (plugin.getIntegrationManager().isIntegrationEnabled("BlueMap")) {
            PluginIntegration integration = plugin.getIntegrationManager().getIntegration("BlueMap");
            if (integration instanceof BlueMapIntegration) {
                ((BlueMapIntegration) integration).updateDungeonMarker(dungeon);
            }
        }
    }
    
    /**
     * Called directly when a dungeon collapses.
     * It is not an event handler method.
     */
    public void onDungeonCollapsed(Dungeon dungeon) {
        // Remove marker from BlueMap if available
        if (plugin.getIntegrationManager().isIntegrationEnabled("BlueMap")) {
            // The marker is removed by dungeon id alone, so this works even if other dungeon
            // fields changed since the marker was added.
            PluginIntegration integration = plugin.getIntegrationManager().getIntegration("BlueMap");
            if (integration instanceof BlueMapIntegration) {
                ((BlueMapIntegration) integration).removeDungeonMarker(dungeon.getId());
            }
        }
    }
}
