package com.dortarel.aidungeon.integrations;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.integrations.placeholderapi.PlaceholderAPIIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Manager for handling integrations with other plugins
 */
public class IntegrationManager {
    private final AIDungeon plugin;
    private final Map<String, PluginIntegration> integrations = new HashMap<>();
    private final List<String> enabledIntegrations = new ArrayList<>();
    
    public IntegrationManager(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Initialize all integrations
     */
    public void initialize() {
        // Register PlaceholderAPI integration
        if (isPluginAvailable("PlaceholderAPI")) {
            // Availability requires the plugin to be enabled, not just installed.
            // BlueMapIntegration checks again for installation only.
            registerIntegration(new PlaceholderAPIIntegration(plugin));
        }
        
        // Register BlueMap integration
        if (isPluginAvailable("BlueMap")) {
            registerIntegration(new BlueMapIntegration(plugin));
        }
        
        // Log enabled integrations
        plugin.getLogger().info("Enabled integrations: " + String.join(", ", enabledIntegrations));
    }
    
    /**
     * Check if a plugin is available and enabled
     */
    private boolean isPluginAvailable(String pluginName) {
        Plugin targetPlugin = plugin.getServer().getPluginManager().getPlugin(pluginName);
        // A plugin that is installed but disabled counts as unavailable, so no integration object
        // is created for it.
        return targetPlugin != null && targetPlugin.isEnabled();
    }
    
    /**
     * Register and initialize an integration
     */
    private void registerIntegration(PluginIntegration integration) {
        String pluginName = integration.getPluginName();
        // Stored even when initialize fails, so getIntegration can return an integration that is
        // not enabled.
        integrations.put(pluginName, integration);
        
        boolean enabled = integration.initialize();
        if (enabled) {
            // BlueMap reports true once its listeners are registered, so it is listed here before
            // its API is ready.
            enabledIntegrations.add(pluginName);
            plugin.getLogger().info("Enabled integration with " + pluginName);
        } else {
            plugin.getLogger().warning("Failed to enable integration with " + pluginName);
        }
    }
    
    /**
     * Get a specific integration by plugin name
     * @param pluginName The name of the plugin to get
     * @return The integration or null if not found
     */
    public PluginIntegration getIntegration(String pluginName) {
        return integrations.get(pluginName);
    }
    
    /**
     * Check if a specific integration is enabled
     * @param pluginName The name of the plugin to check
     * @return true if enabled
     */
    public boolean isIntegrationEnabled(String pluginName) {
        // Matches the exact, case-sensitive name from getPluginName, and only for integrations
        // whose initialize returned true.
        return enabledIntegrations.contains(pluginName);
    }
    
    /**
     * Get a list of all enabled integrations
     * @return List of plugin names
     */
    public List<String> getEnabledIntegrations() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(enabledIntegrations);
    }
    
    /**
     * Shutdown all integrations
     */
    public void shutdown() {
        // Handle any cleanup needed for integrations
        PluginIntegration blueMap = integrations.get("BlueMap");
        // The instanceof check also covers a null result when BlueMap was never registered; only
        // BlueMap has shutdown cleanup.
        if (blueMap instanceof BlueMapIntegration) {
            ((BlueMapIntegration) blueMap).shutdown();
        }
    }
}
