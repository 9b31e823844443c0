package com.dortarel.aidungeon.integrations;

/**
 * Interface for plugin integrations
 */
public interface PluginIntegration {
    /**
     * Initialize the integration
     * @return true if initialization was successful
     */
    boolean initialize();
    
    /**
     * Get the name of the plugin this integration is for
     * @return The plugin name
     */
    String getPluginName();
    
    /**
     * Check if this integration is enabled and working
     * @return true if enabled
     */
    boolean isEnabled();
}
