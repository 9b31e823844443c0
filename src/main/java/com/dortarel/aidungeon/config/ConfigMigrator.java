package com.dortarel.aidungeon.config;

import com.dortarel.aidungeon.AIDungeon;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Handles migration of configuration options from older versions.
 * This class saves the configuration directly after migration steps.
 */
public class ConfigMigrator {
    
    private final AIDungeon plugin;
    private final FileConfiguration config;
    private final File configFile;
    private boolean migrationPerformed = false;
    
    public ConfigMigrator(AIDungeon plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        // The same file that migrateConfig writes the migrated values back to.
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }
    
    /**
     * Performs all necessary configuration migrations and saves the config if changes were made.
     * @return true if the configuration was modified, false otherwise
     */
    public boolean migrateConfig() {
        // Check for and migrate old configuration options to new ones
        migrateReportingConfig();
        
        // Only save if we actually made changes
        if (migrationPerformed) {
            try {
                config.save(configFile);
                plugin.getLogger().info("Configuration migration completed and saved");
                return true;
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save migrated config", e);
            }
        }
        
        // Reached when nothing was migrated or when the save failed. After a failed save the
        // in-memory config still holds the migrated values, so this still returns true.
        return migrationPerformed;
    }
    
    /**
     * Migrates from the old 'reporting' section to the new 'api_reporting' section
     */
    private void migrateReportingConfig() {
        // Runs only when the new section is absent, so an existing api_reporting block is never
        // overwritten. Because the old section is removed below, a second run does nothing.
        if (config.contains("reporting") && !config.contains("api_reporting")) {
            plugin.getLogger().info("Migrating from old 'reporting' to new 'api_reporting' configuration");
            // Get old values
            boolean enabled = config.getBoolean("reporting.enabled", false);
            String endpoint = config.getString("reporting.endpoint", "https://api.reporting.example/api/index.php");
            
            // Add to new location
            config.set("api_reporting.enabled", enabled);
            config.set("api_reporting.base_url", endpoint);
            // These three options have no counterpart in the old section, so they get fixed
            // starting values.
            config.set("api_reporting.report_frequency", 60);
            config.set("api_reporting.batch_size", 10);
            config.set("api_reporting.resend_cooldown", 72);
            
            // Remove old section
            config.set("reporting", null);
            
            migrationPerformed = true;
            plugin.getLogger().info("Migrated reporting configuration to api_reporting");
        }
    }
}
