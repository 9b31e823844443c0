package com.dortarel.aidungeon.api;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles reporting of generated entities and other data such as statistics
 * to the configured API
 */
public class APIReporter {
    private static final Logger log = LoggerFactory.getLogger(APIReporter.class);


    private final AIDungeon plugin;
    private final ConfigManager configManager;
    private final Gson gson;
    private final File reportingDataFolder;
    private final File reportedEntitiesFile;
    private final File reportCacheFolder;
    private final String serverUUID;
    private final ScheduledExecutorService scheduler;
    
    // Queue for reports that need to be processed
    private final Queue<ReportItem> reportQueue = new ConcurrentLinkedQueue<>();
    
    // Map to track when an entity was last reported to avoid spamming
    private final Map<String, Long> lastReportedTimes = new HashMap<>();
    
    
    // API endpoint
    private static final String API_ENDPOINT_ENTITIES = "?endpoint=entities";
    private static final String API_ENDPOINT_STATS = "?endpoint=stats";
    
    // Config keys
    private static final String REPORTED_ENTITIES_CONFIG = "reported_entities.yml";
    
    // Time formatters
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    // Max retry count for failed reports
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * API Reporter constructor
     * @param plugin The main plugin instance
     */
    public APIReporter(AIDungeon plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        // One thread, so scheduled runs of processReportQueue never overlap each other.
        this.scheduler = Executors.newScheduledThreadPool(1);
        
        // Create the reporting data folder if it doesn't exist
        this.reportingDataFolder = new File(plugin.getDataFolder(), "reporting");
        if (!reportingDataFolder.exists()) {
            reportingDataFolder.mkdirs();
        }
        
        // Create the report cache folder if it doesn't exist
        this.reportCacheFolder = new File(reportingDataFolder, "cache");
        if (!reportCacheFolder.exists()) {
            reportCacheFolder.mkdirs();
        }
        
        // Reported entities file
        this.reportedEntitiesFile = new File(reportingDataFolder, REPORTED_ENTITIES_CONFIG);
        
        // Generate or load UUID identifying this server
        String storedUUID = loadServerUUID();
        // A missing, empty or unreadable file yields a new id, which is saved so later starts
        // reuse it.
        if (storedUUID == null || storedUUID.isEmpty()) {
            this.serverUUID = UUID.randomUUID().toString();
            saveServerUUID(this.serverUUID);
        } else {
            this.serverUUID = storedUUID;
        }
        
        // Only initialize if reporting is enabled
        if (isReportingEnabled()) {
            // First try to register the server with the API
            registerWithAPI().thenAccept(success -> {
                // registerWithAPI finishes its blocking HTTP request before returning an already
                // completed future, so this callback runs at once on the constructing thread.
                // Reporting is scheduled whether or not registration worked.
                if (success) {
                    plugin.getLogger().info("Successfully registered with API server");
                } else {
                    plugin.getLogger().warning("Could not register with API server, will retry on next report");
                }
                
                // Schedule regular reporting tasks after registration attempt
                scheduleReporting();
                
                // Load any cached reports
                loadCachedReports();
            });
        }
    }
    
    /**
     * Load the stored server UUID
     * @return The server UUID, or null if none could be loaded
     */
    private String loadServerUUID() {
        File uuidFile = new File(reportingDataFolder, "server_uuid.txt");
        if (!uuidFile.exists()) {
            return null;
        }
        
        try {
            Scanner scanner = new Scanner(uuidFile);
            String uuid = scanner.useDelimiter("\\Z").next();
            scanner.close();
            return uuid.trim();
        } catch (IOException | NoSuchElementException e) { // unreadable or empty: a new one is made
            plugin.getLogger().log(Level.WARNING, "Failed to load server UUID", e);
            return null;
        }
    }
    
    /**
     * Save the server UUID
     * @param uuid The server UUID
     */
    private void saveServerUUID(String uuid) {
        File uuidFile = new File(reportingDataFolder, "server_uuid.txt");
        try {
            FileWriter writer = new FileWriter(uuidFile);
            writer.write(uuid);
            writer.close();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save server UUID", e);
        }
    }
    
    /**
     * Check if API reporting is enabled
     * @return True if reporting is enabled
     */
    public boolean isReportingEnabled() {
        // Read on every call. Turning it off stops new reports, but an already scheduled task
        // keeps sending what is queued or cached.
        return configManager.isApiReportingEnabled();
    }
    
    /**
     * Schedule regular reporting tasks
     */
    private void scheduleReporting() {
        // Get reporting frequency (in minutes)
        int reportFrequency = configManager.getApiReportingFrequency();
        
        // Schedule regular report processing
        scheduler.scheduleWithFixedDelay(
                this::processReportQueue,
                60, // Initial delay (1 minute)
                reportFrequency * 60, // Convert to seconds for consistency
                TimeUnit.SECONDS
        );
        
        // Log scheduling info
        plugin.getLogger().info("API reporting scheduled every " + reportFrequency + " minutes");
    }
    
    /**
     * Load any cached reports from disk
     */
    private void loadCachedReports() {
        // listFiles returns null if the folder is missing or cannot be read.
        File[] cacheFiles = reportCacheFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (cacheFiles == null || cacheFiles.length == 0) {
            return;
        }
        
        plugin.getLogger().info("Found " + cacheFiles.length + " cached reports, adding to queue");
        
        for (File file : cacheFiles) {
            try {
                Scanner scanner = new Scanner(file);
                // The \Z delimiter reads the whole file as one token. An empty file gives "",
                // which Gson turns into null, so nothing is queued and the file is still deleted.
                String json = scanner.useDelimiter("\\Z").hasNext() ? scanner.next() : ""; // empty: no item
                scanner.close();
                
                ReportItem item = gson.fromJson(json, ReportItem.class);
                if (item != null) {
                    reportQueue.add(item);
                }
                
                // Delete the cache file after adding to queue
                file.delete();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load cached report: " + file.getName(), e);
                file.delete(); // it would fail again on each start
            }
        }
    }
    
    /**
     * Report a generated entity to the API
     * 
     * @param entityType The entity type
     * @param entityName The entity name
     * @param entityData The entity stats/data
     * @param dungeonTheme The dungeon theme when this entity was generated
     * @param biome The biome where this entity is used
     * @return CompletableFuture with boolean indicating success
     */
    public CompletableFuture<Boolean> reportEntity(String entityType, String entityName, 
            JsonObject entityData, String dungeonTheme, String biome) {
        if (!isReportingEnabled()) {
            return CompletableFuture.completedFuture(false);
        }
        
        // Format the entity type and name for consistency
        entityType = entityType.toUpperCase();
        // The key is built from the normalized values, so "Cave Troll" and "cave troll" both
        // become CAVE_TROLL. Only spaces are replaced.
        entityName = entityName.replace(" ", "_").toUpperCase();
        
        // Create a unique key for this entity
        String entityKey = entityType + ":" + entityName;
        
        // Check if this entity was reported recently to avoid spamming
        if (hasBeenReportedRecently(entityKey)) {
            logDebug("Entity " + entityKey + " was reported recently, skipping report");
            return CompletableFuture.completedFuture(false);
        }
        
        // Generate a deterministic UUID based on the entity key
        String entityId = UUID.nameUUIDFromBytes(entityKey.getBytes()).toString();
        
        // Create a report item
        ReportItem reportItem = new ReportItem();
        // A name-based UUID of the key, so the same type and name always get the same id, on any
        // server and after restarts. The API's 409 reply for an existing entity depends on this.
        reportItem.id = entityId;
        reportItem.entityType = entityType;
        reportItem.entityName = entityName;
        // Stored as a JSON string and sent as a string property, not as a nested object.
        reportItem.entityData = entityData.toString();
        reportItem.dungeonTheme = dungeonTheme;
        reportItem.biome = biome;
        reportItem.pluginVersion = plugin.getDescription().getVersion();
        reportItem.reportType = "ENTITY";
        reportItem.serverUuid = serverUUID;
        
        // Add to queue
        reportQueue.add(reportItem);
        
        // Mark as reported
        markAsReported(entityKey);
        
        // The entity counts as reported once queued, not once delivered, so a send that fails
        // later still holds off new reports of it until the cooldown ends.
        logDebug("Entity " + entityKey + " added to report queue");
        // True only means the report was queued; delivery happens later on the scheduler thread.
        return CompletableFuture.completedFuture(true);
    }
    
    /**
     * Report generic data to the API
     * 
     * @param reportType The type of report (bounds, stats, etc)
     * @param reportId The ID of the report
     * @param dataObject The report data
     * @return CompletableFuture with boolean indicating success
     */
    public CompletableFuture<Boolean> reportData(String reportType, String reportId, JsonObject dataObject) {
        if (!isReportingEnabled()) {
            return CompletableFuture.completedFuture(false);
        }
        
        // Format the report type for consistency
        reportType = reportType.toUpperCase();
        
        // Create a report item
        ReportItem reportItem = new ReportItem();
        // Unlike entities, data reports are not deduplicated. The caller's id also appears in the
        // cache file name.
        reportItem.id = reportId;
        reportItem.reportType = reportType;
        reportItem.rawData = dataObject.toString();
        reportItem.pluginVersion = plugin.getDescription().getVersion();
        reportItem.serverUuid = serverUUID;
        
        // Add to queue
        reportQueue.add(reportItem);
        
        logDebug("Data of type " + reportType + " added to report queue");
        return CompletableFuture.completedFuture(true);
    }
    
    /**
     * Check if an entity has been reported recently
     * @param entityKey The entity key
     * @return True if the entity was reported within the resend cooldown period
     */
    private boolean hasBeenReportedRecently(String entityKey) {
        // HashMap is not thread-safe and report calls may come from any thread, so every access
        // holds this lock. Entries live only in memory and are never removed, so the cooldown
        // resets on restart.
        synchronized (lastReportedTimes) {
            if (!lastReportedTimes.containsKey(entityKey)) {
                return false;
            }
            
            int cooldownHours = configManager.getApiReportingResendCooldown();
            // The long factors keep the multiplication from overflowing int; 24 hours gives
            // 86,400,000 ms. A cooldown of zero or less means an entity is never treated as
            // recent.
            long cooldownMillis = cooldownHours * 60L * 60L * 1000L;
            
            long lastReportTime = lastReportedTimes.get(entityKey);
            long currentTime = System.currentTimeMillis();
            
            return currentTime - lastReportTime < cooldownMillis;
        }
    }
    
    /**
     * Mark an entity as reported
     * @param entityKey The entity key
     */
    private void markAsReported(String entityKey) {
        synchronized (lastReportedTimes) {
            lastReportedTimes.put(entityKey, System.currentTimeMillis());
        }
    }
    
    /**
     * Process the report queue
     */
    private void processReportQueue() {
        // Reports cached by earlier failed runs are queued again here and their files deleted.
        // Failures from this run are cached anew and come back on the next run, not this one.
        loadCachedReports(); // the reports that failed since the last run
        if (reportQueue.isEmpty()) {
            logDebug("No reports to process");
            return;
        }
        
        logDebug("Processing report queue with " + reportQueue.size() + " items");
        
        // Get the batch size from config
        int batchSize = configManager.getApiReportingBatchSize();
        
        // Create a list to hold the batch
        List<ReportItem> batch = new ArrayList<>(batchSize);
        
        // Get a batch of reports
        synchronized (reportQueue) {
            // The queue itself is concurrent. This lock only stops a shutdown drain and a
            // scheduled run from interleaving their polls. Items beyond the batch size wait for
            // the next run.
            int count = 0;
            while (!reportQueue.isEmpty() && count < batchSize) {
                ReportItem item = reportQueue.poll();
                if (item != null) {
                    batch.add(item);
                    count++;
                }
            }
        }
        
        // The queue can be emptied by another drain between the isEmpty check and taking the lock.
        if (batch.isEmpty()) {
            return;
        }
        
        logDebug("Processing batch of " + batch.size() + " reports");
        
        // Process each report separately
        for (ReportItem item : batch) {
            try {
                boolean success = false;
                
                if ("ENTITY".equals(item.reportType)) {
                    success = sendEntityReport(item);
                } else {
                    // For other report types, send a simpler request
                    success = sendGenericReport(item);
                }
                
                // The retry count is bumped only after a failed send, because && stops at success.
                // With MAX_RETRY_COUNT at 3, an item is cached after its 1st, 2nd and 3rd failures
                // and dropped after the 4th, so it gets at most four attempts.
                if (!success && ++item.retryCount <= MAX_RETRY_COUNT) {
                    // If failed, cache the report for later retry
                    cacheFailedReport(item);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error processing report", e);
                if (++item.retryCount <= MAX_RETRY_COUNT) {
                    cacheFailedReport(item);
                }
            }
        }
    }
    
    /**
     * Send an entity report to the API
     * @param reportItem The report item
     * @return True if successful
     */
    private boolean sendEntityReport(ReportItem reportItem) {
        // The endpoint is a query string added to the end, so the configured base URL must not
        // already contain one.
        String apiUrl = configManager.getApiReportingBaseUrl() + API_ENDPOINT_ENTITIES;
        
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("id", reportItem.id);
        requestBody.addProperty("entityType", reportItem.entityType);
        requestBody.addProperty("entityName", reportItem.entityName);
        requestBody.addProperty("entityData", reportItem.entityData);
        requestBody.addProperty("dungeonTheme", reportItem.dungeonTheme);
        requestBody.addProperty("biome", reportItem.biome);
        requestBody.addProperty("pluginVersion", reportItem.pluginVersion);
        requestBody.addProperty("serverUuid", reportItem.serverUuid);
        
        try {
            int responseCode = sendHttpRequest(apiUrl, requestBody.toString());
            
            // 200 = success, 409 = entity already exists (which is fine)
            if (responseCode == 200 || responseCode == 409) {
                logDebug("Entity report sent successfully, response: " + responseCode);
                return true;
            }
            
            plugin.getLogger().warning("Failed to send entity report, response code: " + responseCode);
            return false;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Error sending entity report", e);
            return false;
        }
    }
    
    /**
     * Send a generic report to the API
     * @param reportItem The report item
     * @return True if successful
     */
    private boolean sendGenericReport(ReportItem reportItem) {
        String endpoint = "";
        
        switch (reportItem.reportType) {
            case "STATS":
                endpoint = API_ENDPOINT_STATS;
                break;
                default:
                // Any other type maps to its lower-case name, so "BOUNDS" posts to
                // "?endpoint=bounds".
                endpoint = "?endpoint=" + reportItem.reportType.toLowerCase();
                break;
        }
        
        String apiUrl = configManager.getApiReportingBaseUrl() + endpoint;
        String requestBody = reportItem.rawData;
        
        try {
            int responseCode = sendHttpRequest(apiUrl, requestBody);
            
            // Only 200 counts here. Any other code, including other 2xx codes, is treated as a
            // failure and retried.
            if (responseCode == 200) {
                logDebug("Report sent successfully, response: " + responseCode);
                return true;
            }
            
            plugin.getLogger().warning("Failed to send report, response code: " + responseCode);
            return false;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Error sending report", e);
            return false;
        }
    }
    
    /**
     * Send an HTTP request to the API
     * @param apiUrl The API URL
     * @param jsonPayload The JSON payload
     * @return The HTTP response code
     * @throws IOException If an I/O error occurs
     */
    private int sendHttpRequest(String apiUrl, String jsonPayload) throws IOException {
        URL url = new URL(apiUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "AIDungeon/" + plugin.getDescription().getVersion());
        connection.setDoOutput(true);
        // Both timeouts apply per request, and reports in a batch are sent one after another on
        // the single scheduler thread.
        connection.setConnectTimeout(10000); // 10 seconds
        connection.setReadTimeout(10000);
        
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
        
        // HTTP error statuses come back as a code here; only connection and stream failures throw
        // IOException.
        return connection.getResponseCode();
    }
    
    /**
     * Cache a failed report for later retry
     * @param reportItem The report item to cache
     */
    private void cacheFailedReport(ReportItem reportItem) {
        // Create a unique filename based on the report type, ID, and timestamp
        String filename = reportItem.reportType + "_" + reportItem.id + "_" + System.currentTimeMillis() + ".json";
        // The millisecond timestamp keeps repeated failures of one report from overwriting each
        // other. The .json suffix is what loadCachedReports looks for.
        File cacheFile = new File(reportCacheFolder, filename);
        
        try {
            // Gson writes retryCount along with the other fields, so the count survives the trip
            // through disk and the retry limit still holds after a restart.
            String json = gson.toJson(reportItem);
            FileWriter writer = new FileWriter(cacheFile);
            writer.write(json);
            writer.close();
            
            logDebug("Cached failed report: " + filename);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to cache report", e);
        }
    }
    
    /**
     * Log a debug message if debug logging is enabled
     * @param message The message to log
     */
    private void logDebug(String message) {
        // Off unless the config sets it; when off, these messages are not logged at all.
        if (configManager.getConfig().getBoolean("debug.logApiCalls", false)) {
            plugin.getLogger().info("[API] " + message);
        }
    }
    
    /**
     * Register the server with the API, sending server and version information
     * @return CompletableFuture with boolean indicating success
     */
    private CompletableFuture<Boolean> registerWithAPI() {
        // This future is always completed before it is returned; the request runs on the calling
        // thread and can hold it for up to the connect and read timeouts.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        if (!isReportingEnabled()) {
            future.complete(false);
            return future;
        }
        
        // Create registration request body with server info
        JsonObject registrationData = new JsonObject();
        registrationData.addProperty("serverUuid", serverUUID);
        registrationData.addProperty("pluginVersion", plugin.getDescription().getVersion());
        registrationData.addProperty("serverSoftware", plugin.getServer().getName());
        registrationData.addProperty("serverVersion", plugin.getServer().getVersion());
        registrationData.addProperty("minecraftVersion", plugin.getServer().getBukkitVersion());
        
        // Add optional server information if available
        String serverName = plugin.getServer().getMotd();
        // The MOTD is sent as the server name and is left out when blank.
        if (serverName != null && !serverName.isEmpty()) {
            registrationData.addProperty("serverName", serverName);
        }
        
        // Add player count
        int playerCount = plugin.getServer().getOnlinePlayers().size();
        registrationData.addProperty("playerCount", playerCount);
        
        try {
            // Get API URL with server registration endpoint
            String apiUrl = configManager.getApiReportingBaseUrl() + "?endpoint=register";
            String jsonPayload = registrationData.toString();
            
            // Send registration request
            int responseCode = sendHttpRequest(apiUrl, jsonPayload);
            
            if (responseCode == 200) {
                logDebug("Plugin successfully registered with API server");
                future.complete(true);
            } else {
                plugin.getLogger().warning("Failed to register plugin with API server, response code: " + responseCode);
                future.complete(false);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Error registering plugin with API server", e);
            future.complete(false);
        }
        
        return future;
    }

    /**
     * Represents a report item in the queue
     */
    private static class ReportItem {
        /**
         * These field names become the JSON keys of the cache files. Renaming one makes files
         * already on disk load with that field null.
         */
        public String id;
        public String reportType;
        public String pluginVersion;
        public String serverUuid;
        
        // For entity reports
        public String entityType;
        public String entityName;
        public String entityData;
        public String dungeonTheme;
        public String biome;
        
        // For generic reports
        public String rawData;
        
        // For retry tracking
        public int retryCount = 0;
    }
    
    /**
     * Shutdown the API reporter
     */
    public void shutdown() {
        // Stopping the scheduler first prevents new scheduled runs. At most one batch is then sent
        // on the calling thread; any failures in it are cached to disk and reloaded on the next
        // start.
        scheduler.shutdown();
        try {
            // Try to process any remaining reports before shutting down
            processReportQueue();
            
            // Wait for scheduler to terminate
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            plugin.getLogger().log(Level.WARNING, "Error shutting down API reporter", e);
            Thread.currentThread().interrupt();
        }
    }
}
