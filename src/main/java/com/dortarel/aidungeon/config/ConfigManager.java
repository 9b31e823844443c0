package com.dortarel.aidungeon.config;

import com.dortarel.aidungeon.AIDungeon;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads, upgrades and saves config.yml.
 * Serves the plugin's own configuration object, the one ConfigMigrator and ConfigUpgrader edit.
 */
public class ConfigManager {
    private final AIDungeon plugin;

    public ConfigManager(AIDungeon plugin) {
        this.plugin = plugin;
    }

    /**
     * Writes the default config.yml when it is missing, (re)reads it from disk,
     * then migrates old options and adds the missing ones.
     */
    public void loadConfig() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        new ConfigMigrator(plugin).migrateConfig();
        new ConfigUpgrader(plugin).upgradeConfig();
    }

    /**
     * Reloads config.yml from disk, for /aidungeon config reload.
     */
    public void reloadConfig() {
        loadConfig();
        plugin.debug("Config", "Configuration reloaded");
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public void saveConfig() {
        plugin.saveConfig();
    }
}
