package com.dortarel.aidungeon;

import com.dortarel.aidungeon.commands.CommandManager;
import com.dortarel.aidungeon.config.ConfigManager;
import com.dortarel.aidungeon.database.DatabaseManager;
import com.dortarel.aidungeon.events.EventManager;
import com.dortarel.aidungeon.gemini.GeminiClient;
import com.dortarel.aidungeon.generation.DungeonGenerator;
import com.dortarel.aidungeon.integrations.IntegrationManager;
import com.dortarel.aidungeon.integrations.mobs.MobIntegrationManager;
import com.dortarel.aidungeon.portals.PortalManager;
import com.dortarel.aidungeon.quests.QuestManager;
import com.dortarel.aidungeon.scheduler.TaskScheduler;
import com.dortarel.aidungeon.tasks.DungeonCleanupTask;

import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class for the AIDungeon plugin.
 * Handles plugin lifecycle, initialization, and coordination of core modules.
 */
@Getter
public class AIDungeon extends JavaPlugin {
    /**
     * Compared by exact string match against config_version in config.yml, so "1.0" and "1.00"
     * count as a mismatch. A mismatch only logs warnings and never stops startup.
     */
    private static final String CURRENT_CONFIG_VERSION = "1.0";
    /**
     * Returned by getPluginVersion(). It is not read from the plugin description used in the log
     * lines below, so the two values can differ.
     */
    private static final String PLUGIN_VERSION = "0.3.0";
    @Getter
    private static AIDungeon instance;

    // Core components
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private GeminiClient geminiClient;
    private DungeonGenerator dungeonGenerator;
    private QuestManager questManager;
    private TaskScheduler taskScheduler;
    private CommandManager commandManager;
    private EventManager eventManager;
    private IntegrationManager integrationManager;
    private MobIntegrationManager mobIntegrationManager;
    
    // Portal and cleanup components
    private PortalManager portalManager;
    private DungeonCleanupTask dungeonCleanupTask;

    @Override
    public void onEnable() {
        // Set plugin instance
        instance = this;

        // Initialize configuration
        getLogger().info("Initializing AIDungeon v" + getDescription().getVersion());
        // The config must be loaded before anything else. checkConfigVersion, the quests.enabled
        // check and both debug() methods read it, and calling debug() before this line would throw
        // a NullPointerException.
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        // Check config version
        checkConfigVersion();

        // Initialize database
        databaseManager = new DatabaseManager(this);
        // Database failure is the only fatal step. Returning here leaves every later field null,
        // which is why onDisable null-checks each manager before shutting it down.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize API client
        geminiClient = new GeminiClient(this);
        // A failed Gemini setup is only a warning, so the plugin keeps running without a working
        // client.
        if (!geminiClient.initialize()) {
            getLogger().warning("Gemini API configuration is incomplete. AI-based generation will be limited.");
        }

        // Initialize core managers (before the integrations: BlueMap's callback reads the dungeons)
        dungeonGenerator = new DungeonGenerator(this);

        // Initialize integrations
        integrationManager = new IntegrationManager(this);
        integrationManager.initialize();
        
        mobIntegrationManager = new MobIntegrationManager(this);
        mobIntegrationManager.initialize();

        // Initialize portal manager
        portalManager = new PortalManager(this);
        
        // questManager stays null when quests are disabled, so any caller of getQuestManager() has
        // to handle null.
        if (configManager.getConfig().getBoolean("quests.enabled")) {
            questManager = new QuestManager(this);
        } else {
            getLogger().info("Quest system is disabled in config.");
        }

        // Register commands and events
        commandManager = new CommandManager(this);
        commandManager.registerCommands();

        eventManager = new EventManager(this);
        eventManager.registerEvents();
        
        // Restore portal metadata
        portalManager.restorePortalMetadata();

        // Initialize and start scheduled tasks
        taskScheduler = new TaskScheduler(this);
        // Tasks start last, so their first run sees every manager already built.
        taskScheduler.startTasks();

        // Announce successful startup
        getLogger().info("AIDungeon v" + getDescription().getVersion() + " enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Cancel all scheduled tasks
        if (taskScheduler != null) {
            // Tasks are cancelled first so that none of them runs against integrations or a
            // database that is already shut down. The database is closed last.
            taskScheduler.cancelAllTasks();
        }

        // Disconnect integrations
        if (integrationManager != null) {
            integrationManager.shutdown();
        }

        // Close database connections
        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        getLogger().info("AIDungeon disabled.");
    }

    /**
     * Checks if the config version matches the expected version.
     */
    private void checkConfigVersion() {
        // A missing config_version reads as "0.0", which always triggers the mismatch warning.
        String configVersion = configManager.getConfig().getString("config_version", "0.0");
        if (!CURRENT_CONFIG_VERSION.equals(configVersion)) {
            getLogger().warning("Your config.yml version (" + configVersion + ") does not match the current version (" + CURRENT_CONFIG_VERSION + "). Some features may not work correctly.");
            getLogger().warning("Please backup your current config and let the plugin generate a new one.");
        }
    }

    /**
     * Gets the current plugin version.
     * @return The plugin version string.
     */
    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    /**
     * Logs a debug message if debug mode is enabled.
     * @param message The message to log.
     */
    public void debug(String message) {
        // The config is read on every call, so toggling debug.enabled takes effect without a
        // restart.
        if (configManager.getConfig().getBoolean("debug.enabled")) {
            getLogger().log(Level.INFO, "[Debug] " + message);
        }
    }
    
    /**
     * Logs a debug message with a specific category if that category is enabled.
     * @param category The category of the debug message.
     * @param message The message to log.
     */
    public void debug(String category, String message) {
        // The key is "debug.log" joined to the category with no separator: category "Portals"
        // reads "debug.logPortals". A missing key counts as false, and the master switch
        // debug.enabled must also be on.
        if (configManager.getConfig().getBoolean("debug.enabled") && 
            configManager.getConfig().getBoolean("debug.log" + category, false)) {
            getLogger().log(Level.INFO, "[Debug:" + category + "] " + message);
        }
    }
}
