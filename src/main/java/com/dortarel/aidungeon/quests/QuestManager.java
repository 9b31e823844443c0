package com.dortarel.aidungeon.quests;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.gemini.QuestGenerationResponse;
import com.dortarel.aidungeon.models.Dungeon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages quest generation, storage, and presentation
 */
public class QuestManager {
    private final AIDungeon plugin;
    /**
     * Keyed by quest id. Only quests with a villager attached are held here, so this can hold
     * fewer quests than the open rows in the database.
     */
    private final Map<Integer, QuestInstance> activeQuests = new ConcurrentHashMap<>();
    /**
     * Villagers reserved as quest givers, including ones whose quest is still being generated. The
     * async callbacks below return to the server thread through runTask before touching this set.
     */
    private final Set<UUID> questVillagers = new HashSet<>();
    private BukkitTask questGenerationTask;
    
    public QuestManager(AIDungeon plugin) {
        this.plugin = plugin;
        // Loading runs before the timer starts, so villagers from stored quests are already
        // reserved when the first run picks new givers.
        loadExistingQuests();
        startQuestGenerationTask();
    }
    
    /**
     * Load existing quests from the database
     */
    private void loadExistingQuests() {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT * FROM quests WHERE is_completed = 0");
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                int questId = rs.getInt("id");
                int dungeonId = rs.getInt("dungeon_id");
                String villagerUuid = rs.getString("villager_uuid");
                String title = rs.getString("title");
                String description = rs.getString("description");
                String questType = rs.getString("quest_type");
                
                // Create quest instance
                QuestInstance quest = new QuestInstance(questId, dungeonId, title, description, questType);
                
                // Load quest tasks
                loadQuestTasks(conn, quest);
                
                // Find corresponding dungeon and villager
                Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
                
                // Associate villager if possible
                if (villagerUuid != null && !villagerUuid.isEmpty() && dungeon != null) {
                    try {
                        UUID villagerEntityUuid = UUID.fromString(villagerUuid);
                        quest.setVillagerUuid(villagerEntityUuid);
                        questVillagers.add(villagerEntityUuid);
                        activeQuests.put(questId, quest);
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Invalid villager UUID in database: " + villagerUuid);
                    }
                }
            }
            
            plugin.getLogger().info("Loaded " + activeQuests.size() + " active quests");
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load existing quests", e);
        }
    }
    
    /**
     * Load tasks for a quest from the database
     */
    private void loadQuestTasks(Connection conn, QuestInstance quest) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT * FROM quest_tasks WHERE quest_id = ?")) {
            
            stmt.setInt(1, quest.getQuestId());
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int taskId = rs.getInt("id");
                    String description = rs.getString("description");
                    String taskType = rs.getString("task_type");
                    String target = rs.getString("target");
                    int amount = rs.getInt("amount");
                    boolean completed = rs.getBoolean("is_completed");
                    
                    QuestTask task = new QuestTask(taskId, description, taskType, target, amount);
                    task.setCompleted(completed);
                    
                    quest.addTask(task);
                }
            }
        }
    }
    
    /**
     * Start the quest generation task
     */
    private void startQuestGenerationTask() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // Minutes to ticks at 20 ticks per second. The default of 60 gives 60 * 60 * 20 = 72000
        // ticks.
        int interval = config.getInt("quests.generationIntervalMinutes", 60) * 60 * 20; // Convert to ticks
        
        // Start a quest generation check periodically
        questGenerationTask = Bukkit.getScheduler().runTaskTimer(
                plugin, this::generateNewQuests, 300L, interval); // Initial delay 15 s, then run by interval
    }
    
    /**
     * Generate new quests for dungeons that need them
     */
    private void generateNewQuests() {
        // This is checked on every run rather than once, so the timer keeps firing while quests
        // are disabled and picks up a changed value.
        if (!plugin.getConfigManager().getConfig().getBoolean("quests.enabled", true)) {
            return;
        }
        
        plugin.debug("Quests", "Running quest generation task");
        
        // Find dungeons below their quest limit
        List<Dungeon> dungeons = plugin.getDungeonGenerator().getAllDungeons();
        for (Dungeon dungeon : dungeons) {
            // Skip fully explored dungeons
            if (dungeon.isFullyExplored()) {
                continue;
            }
            
            // Check if this dungeon already has the maximum number of active quests
            int maxQuestsPerDungeon = plugin.getConfigManager().getConfig().getInt("quests.maxQuestsPerDungeon", 3);
            // This counts only stored quests. A request still waiting on Gemini is not included. A
            // database error returns 0, which lets generation go ahead.
            int currentQuestCount = countQuestsForDungeon(dungeon.getId());
            
            if (currentQuestCount >= maxQuestsPerDungeon) {
                plugin.debug("Quests", "Dungeon #" + dungeon.getId() + " already has " + currentQuestCount + " quests, skipping generation");
                continue;
            }
            
            // Check if dungeon is in overworld
            World world = Bukkit.getWorld(dungeon.getLocationWorld());
            // Dungeons in unloaded worlds and outside the overworld get no quests.
            if (world == null || world.getEnvironment() != World.Environment.NORMAL) {
                continue;
            }
            
            // Find a villager to be a quest giver
            Location dungeonLocation = dungeon.getLocation();
            // Takes the first villager that is not yet reserved.
            Villager villager = findNearbyVillager(dungeonLocation);
            
            if (villager == null) {
                plugin.debug("Quests", "No suitable villager found near dungeon #" + dungeon.getId());
                continue;
            }
            
            // Generate a quest
            generateQuestForDungeon(dungeon, villager);
        }
    }
    
    /**
     * Count active quests for a specific dungeon
     * 
     * @param dungeonId The dungeon ID
     * @return The count of active quests
     */
    private int countQuestsForDungeon(int dungeonId) {
        try {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                PreparedStatement stmt = conn.prepareStatement(
                        "SELECT COUNT(*) FROM quests WHERE dungeon_id = ? AND is_completed = 0")) {
                
                stmt.setInt(1, dungeonId);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Database error counting quests for dungeon", e);
        }
        return 0;
    }
    
    /**
     * Find a villager near the given location
     * 
     * @param dungeonLocation The dungeon location
     * @return A suitable villager, or null if none found
     */
    private Villager findNearbyVillager(Location dungeonLocation) {
        World world = dungeonLocation.getWorld();
        if (world == null) return null;
        
        // Search for villagers near the dungeon
        int searchRadius = plugin.getConfigManager().getConfig().getInt("quests.villageSearchRadius", 1000);
        
        // The radius is a half-extent on every axis, so the default searches a 2000-block cube
        // centred on the dungeon.
        for (Entity entity : world.getNearbyEntities(
                dungeonLocation, searchRadius, searchRadius, searchRadius)) {
            
            if (entity.getType() == EntityType.VILLAGER && entity instanceof Villager villager) {
                // Check if this villager is already a quest giver
                if (!questVillagers.contains(villager.getUniqueId())) {
                    return villager;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Generate a quest for a dungeon
     * 
     * @param dungeon The dungeon
     * @param villager The quest giver
     */
    private void generateQuestForDungeon(Dungeon dungeon, Villager villager) {
        String theme = dungeon.getTheme();
        
        plugin.debug("Quests", "Generating quest for dungeon #" + dungeon.getId() + " with theme " + theme);
        // The villager is reserved before the async request, so a later dungeon in the same loop
        // cannot pick the same villager. It is released again if generation or saving fails.
        questVillagers.add(villager.getUniqueId()); // taken now: the quest comes back later
        
        // Request a quest from Gemini
        plugin.getGeminiClient().generateQuest(theme)
                .thenAccept(response -> {
                    // Save quest to database
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        saveQuestToDatabase(dungeon, villager, response);
                    });
                })
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.WARNING, "Failed to generate quest", ex);
                    // The release also goes through the scheduler, so questVillagers is only
                    // changed from the server thread.
                    Bukkit.getScheduler().runTask(plugin, () -> questVillagers.remove(villager.getUniqueId()));
                    return null;
                });
    }
    
    /**
     * Save a generated quest to the database
     * 
     * @param dungeon The dungeon
     * @param villager The quest giver
     * @param response The generated quest
     */
    private void saveQuestToDatabase(Dungeon dungeon, Villager villager, QuestGenerationResponse response) {
        // The quest row and its tasks share one transaction, so a failed task insert rolls back
        // the quest row as well.
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // Start a transaction
            conn.setAutoCommit(false);
            
            try {
                // Insert the quest
                int questId = insertQuest(conn, dungeon.getId(), villager.getUniqueId(), response);
                
                // Insert quest tasks
                if (response.getTasks() != null) {
                    for (QuestGenerationResponse.Task task : response.getTasks()) {
                        insertQuestTask(conn, questId, task);
                    }
                }
                
                // Commit the transaction
                conn.commit();
                
                // Add villager to quest givers, and the quest to the active ones for its dialogue
                questVillagers.add(villager.getUniqueId());
                QuestInstance quest = new QuestInstance(questId, dungeon.getId(), response.getTitle(),
                        response.getDescription(), response.getQuestType());
                quest.setVillagerUuid(villager.getUniqueId());
                // Tasks are read back from the database rather than built from the response, so
                // they carry their generated ids.
                loadQuestTasks(conn, quest);
                activeQuests.put(questId, quest);
                
                // Assign a new name to the villager to indicate they have a quest
                String questGiverName = "§6Quest Giver: §e" + response.getTitle();
                villager.setCustomName(questGiverName);
                villager.setCustomNameVisible(true);
                
                plugin.getLogger().info("Generated new quest '" + response.getTitle() + 
                        "' for dungeon #" + dungeon.getId());
                
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                // Auto-commit is restored on every path before the connection is closed.
                conn.setAutoCommit(true);
            }
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error saving quest", e);
            // Frees the villager so a later run can offer it again.
            questVillagers.remove(villager.getUniqueId());
        }
    }
    
    /**
     * Insert a quest into the database
     * 
     * @param conn The database connection
     * @param dungeonId The dungeon ID
     * @param villagerUuid The villager UUID
     * @param response The quest generation response
     * @return The generated quest ID
     */
    private int insertQuest(Connection conn, int dungeonId, UUID villagerUuid, 
                            QuestGenerationResponse response) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO quests (dungeon_id, villager_uuid, title, description, quest_type, creation_time) " +
                "VALUES (?, ?, ?, ?, ?, ?)", 
                Statement.RETURN_GENERATED_KEYS)) {
            
            stmt.setInt(1, dungeonId);
            // Stored as text and parsed back with UUID.fromString when quests are loaded.
            stmt.setString(2, villagerUuid.toString());
            stmt.setString(3, response.getTitle());
            stmt.setString(4, response.getDescription());
            stmt.setString(5, response.getQuestType());
            // Creation time in epoch milliseconds.
            stmt.setLong(6, System.currentTimeMillis());
            
            stmt.executeUpdate();
            
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                // Without a generated key the quest id is unknown. The exception makes the caller
                // roll back.
                if (generatedKeys.next()) {
                    return generatedKeys.getInt(1);
                } else {
                    throw new SQLException("Failed to get generated quest ID");
                }
            }
        }
    }
    
    /**
     * Insert a quest task into the database
     * 
     * @param conn The database connection
     * @param questId The quest ID
     * @param task The quest task from generation
     */
    private void insertQuestTask(Connection conn, int questId, 
                                QuestGenerationResponse.Task task) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO quest_tasks (quest_id, description, task_type, target, amount) " +
                "VALUES (?, ?, ?, ?, ?)")) {
            
            stmt.setInt(1, questId);
            stmt.setString(2, task.getDescription());
            stmt.setString(3, task.getType());
            stmt.setString(4, task.getTarget());
            stmt.setInt(5, task.getAmount());
            
            stmt.executeUpdate();
        }
    }
    
    /**
     * Show a quest dialogue to a player
     * 
     * @param player The player
     * @param villager The villager
     */
    public void showQuestDialogue(Player player, Villager villager) {
        QuestInstance quest = findQuestByVillager(villager.getUniqueId());
        if (quest == null) {
            return;
        }
        
        // Read dialogue timings from config (values currently unused)
        plugin.getConfigManager().getConfig().getInt("quests.typingSpeedTicks", 2);
        plugin.getConfigManager().getConfig().getInt("quests.maxDialogueDistance", 5);
        plugin.getConfigManager().getConfig().getInt("quests.dialogueDisplayTime", 8);
        
        // Start dialogue
        player.sendMessage("§6[Quest] §e" + villager.getCustomName() + "§f: " + quest.getTitle());
        player.sendMessage("§7" + quest.getDescription());
        
        // Display quest tasks
        for (QuestTask task : quest.getTasks()) {
            // Green tick for a done task, red cross for an open one.
            String status = task.isCompleted() ? "§a✓" : "§c✗";
            player.sendMessage(status + " §f" + task.getDescription());
        }
    }
    
    /**
     * Find a quest by villager UUID
     * 
     * @param villagerUuid The villager UUID
     * @return The quest instance, or null if not found
     */
    private QuestInstance findQuestByVillager(UUID villagerUuid) {
        // Linear scan that returns the first match. Reserving villagers keeps one active quest per
        // villager.
        for (QuestInstance quest : activeQuests.values()) {
            if (villagerUuid.equals(quest.getVillagerUuid())) {
                return quest;
            }
        }
        return null;
    }
    
    /**
     * Clean up resources
     */
    public void cleanup() {
        if (questGenerationTask != null) {
            // This only stops future runs. A Gemini request already in flight can still finish and
            // schedule its save.
            questGenerationTask.cancel();
        }
    }
}
