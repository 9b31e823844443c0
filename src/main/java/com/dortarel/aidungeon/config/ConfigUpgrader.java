package com.dortarel.aidungeon.config;

import com.dortarel.aidungeon.AIDungeon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles configuration updates and validation of config options.
 */
public class ConfigUpgrader {
    private final AIDungeon plugin;
    private final File configFile;
    /**
     * Loaded from the jar. It is empty if the resource is missing, and then upgradeConfig adds
     * nothing.
     */
    private final YamlConfiguration defaultConfig;
    private final FileConfiguration currentConfig;
    
    public ConfigUpgrader(AIDungeon plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        this.defaultConfig = loadDefaultConfig();
        this.currentConfig = plugin.getConfig();
    }
    
    /**
     * Loads the default configuration from the plugin resources
     */
    private YamlConfiguration loadDefaultConfig() {
        InputStream defaultConfigStream = plugin.getResource("config.yml");
        if (defaultConfigStream == null) {
            plugin.getLogger().severe("Could not load default config.yml from jar");
            return new YamlConfiguration();
        }
        
        return YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8));
    }
    
    /**
     * Checks for missing configuration options and adds them to the current config
     * @return true if the config was changed, false otherwise
     */
    public boolean upgradeConfig() {
        boolean configChanged = false;
        
        // Get all top-level sections from default config
        Set<String> defaultKeys = defaultConfig.getKeys(false);
        // Taken before the first pass. Sections added there are visited again by processSection,
        // but by then every key exists, so nothing is added twice.
        Set<String> currentKeys = currentConfig.getKeys(false);
        
        // First pass: check for missing top-level sections
        for (String key : defaultKeys) {
            if (!currentKeys.contains(key)) {
                plugin.getLogger().info("Adding new configuration section: " + key);
                
                if (defaultConfig.isConfigurationSection(key)) {
                    // Add the entire section
                    currentConfig.createSection(key, defaultConfig.getConfigurationSection(key).getValues(true));
                } else {
                    // Add just the value
                    currentConfig.set(key, defaultConfig.get(key));
                }
                
                configChanged = true;
            }
        }
        
        // Second pass: check for missing options within existing sections
        configChanged |= processSection(defaultConfig, currentConfig, "");
        
        // If config was changed, save it
        if (configChanged) {
            try {
                currentConfig.save(configFile);
                plugin.getLogger().info("Configuration file updated with new options");
                return true;
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save updated config", e);
                // On a failed save the in-memory config keeps the added options, but this still
                // reports no change.
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Processes a configuration section to find missing keys
     * @param defaultSection The default configuration section to compare against
     * @param currentSection The current configuration section
     * @param path The path to the current section for logging
     * @return true if the section was changed
     */
    private boolean processSection(ConfigurationSection defaultSection, ConfigurationSection currentSection, String path) {
        boolean changed = false;
        
        // Check all keys in the default section
        Set<String> defaultKeys = defaultSection.getKeys(false);
        for (String key : defaultKeys) {
            // Used only for log messages. Key "apiKey" under path "gemini" gives "gemini.apiKey".
            String fullPath = path.isEmpty() ? key : path + "." + key;
            
            // If it's a nested section, process it recursively
            if (defaultSection.isConfigurationSection(key)) {
                // If the user has a plain value where the default has a section, createSection
                // replaces that value with an empty section.
                if (!currentSection.isConfigurationSection(key)) {
                    plugin.getLogger().info("Adding missing config section: " + fullPath);
                    currentSection.createSection(key);
                    changed = true;
                }
                
                // Process nested section recursively
                ConfigurationSection defaultSubSection = defaultSection.getConfigurationSection(key);
                // Never null here, because the block above ensures a section exists at this key.
                ConfigurationSection currentSubSection = currentSection.getConfigurationSection(key);
                
                changed |= processSection(defaultSubSection, currentSubSection, fullPath);
            } 
            // If it's a regular value, add it if missing
            else if (!currentSection.contains(key, true)) { // the plugin config's defaults don't count
                plugin.getLogger().info("Added missing config option: " + fullPath);
                // Only missing keys are filled, so values the user already set are never
                // overwritten.
                currentSection.set(key, defaultSection.get(key));
                changed = true;
            }
        }
        
        return changed;
    }
    
    /**
     * Validates the configuration and returns any issues found
     * @return A map of issues where key is the config path and value is the error message
     */
    public Map<String, String> validateConfig() {
        // An empty map means no issues were found. Each path holds at most one message.
        Map<String, String> issues = new HashMap<>();
        
        // Check API reporting configuration
        if (currentConfig.getBoolean("api_reporting.enabled", false)) {
            String apiKey = currentConfig.getString("gemini.apiKey", "");
            if (apiKey == null || apiKey.isEmpty()) {
                issues.put("gemini.apiKey", "API key is required when api_reporting is enabled");
            }
            
            String baseUrl = currentConfig.getString("api_reporting.base_url", "");
            if (baseUrl == null || baseUrl.isEmpty()) {
                issues.put("api_reporting.base_url", "API base URL is required when api_reporting is enabled");
            }
        }
        
        // Check for old reporting section without migration
        if (currentConfig.contains("reporting.enabled") && !currentConfig.contains("api_reporting.enabled")) {
            issues.put("configuration", "Legacy 'reporting' section should be migrated to 'api_reporting'");
        }
        
        return issues;
    }
}
