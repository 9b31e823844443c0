package com.dortarel.aidungeon.api;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.config.ConfigManager;
import com.dortarel.aidungeon.database.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EntityReportingSystem is responsible for reporting newly generated entities
 * to a central API.
 * 
 * This system operates in the background to report custom entities, mobs,
 * potion effects, items, and other dungeon components that are generated
 * but not yet existing in the central database.
 */
public class EntityReportingSystem {
    private static final Logger log = LoggerFactory.getLogger(EntityReportingSystem.class);

    /**
     * The upsert in recordReport conflicts on this UNIQUE pair, so each type and name has one row
     * however often it is sent. Every attempt makes a new random id, but only the id from the
     * first insert is kept.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS reported_entities " +
            "(id VARCHAR(36) PRIMARY KEY, " +
            "entity_type VARCHAR(50) NOT NULL, " +
            "entity_name VARCHAR(100) NOT NULL, " +
            "entity_data TEXT NOT NULL, " +
            "dungeon_theme VARCHAR(50), " +
            "biome VARCHAR(50), " +
            "reported_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "response_code INT, " +
            "plugin_version VARCHAR(20), " +
            "UNIQUE(entity_type, entity_name))";

    private final AIDungeon plugin;
    private final DatabaseManager databaseManager;
    private final ConfigManager configManager;
    private final Gson gson;

    private final String reportEndpoint;
    private final String pluginVersion;
    /**
     * Holds the "type:name" keys of reports in flight. HashSet is not thread-safe, so every access
     * synchronizes on the set itself; any new use must do the same.
     */
    private final Set<String> reportQueue;
    /**
     * Read once here, so a later config change has no effect on this instance.
     */
    private final boolean enableReporting;

    /**
     * Creates a new EntityReportingSystem.
     *
     * @param plugin The main plugin instance
     */
    public EntityReportingSystem(AIDungeon plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
        this.configManager = plugin.getConfigManager();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.reportEndpoint = configManager.getString("reporting.endpoint",
                "https://reporting.example/aidungeon/entities");
        this.pluginVersion = plugin.getDescription().getVersion();
        this.reportQueue = new HashSet<>();
        this.enableReporting = configManager.getBoolean("reporting.enabled", true);

        // Initialize the database table
        initDatabase();
    }

    /**
     * Initializes the database table for entity reporting.
     */
    private void initDatabase() {
        // A failure here is only logged. Later queries against the missing table then fail and log
        // too, and isAlreadyReported falls back to the in-memory queue.
        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(CREATE_TABLE_SQL)) {

            stmt.executeUpdate();

        } catch (SQLException e) {
            log.error("Failed to initialize entity reporting database table", e);
        }
    }

    /**
     * Queues an entity for background reporting to the central database.
     * 
     * @param entityType   The type of entity (mob, potion effect, item, etc.)
     * @param entityName   The name of the entity
     * @param entityData   JSON data for the entity
     * @param dungeonTheme The theme of the dungeon where the entity was found
     * @param biome        The biome where the entity was found
     * @return Whether the entity was successfully queued for reporting
     */
    public boolean queueEntityReport(String entityType, String entityName, String entityData,
            String dungeonTheme, String biome) {
        // Disabled reporting returns false, the same as a duplicate, so callers cannot tell the
        // two apart.
        if (!enableReporting) {
            return false;
        }

        // Create a unique key for this entity
        String entityKey = entityType + ":" + entityName;

        // Check if we've already reported this entity
        if (isAlreadyReported(entityType, entityName)) {
            log.debug("Entity {} already reported, skipping", entityKey);
            return false;
        }

        // Add to queue if not already there
        synchronized (reportQueue) {
            // This add decides, not the check above. The check and the add are not one atomic
            // step, so two threads can both pass the check and only one of them wins here.
            if (!reportQueue.add(entityKey)) {
                return false; // another thread queued it since the check
            }
        }

        // Process asynchronously
        CompletableFuture.runAsync(() -> {
            // runAsync without an executor runs on ForkJoinPool.commonPool(). One report holds
            // that thread for up to both 10-second timeouts in sendReport.
            try {
                processEntityReport(entityType, entityName, entityData, dungeonTheme, biome);
            } catch (Exception e) {
                log.error("Failed to process entity report for {}", entityKey, e);
            } finally {
                synchronized (reportQueue) {
                    // The key is removed in finally, even after a failure, so a later call can
                    // queue an entity whose attempt was not recorded as 200 or 409.
                    reportQueue.remove(entityKey);
                }
            }
        });

        return true;
    }

    /**
     * Checks if an entity has already been reported.
     * 
     * @param entityType The type of entity
     * @param entityName The name of the entity
     * @return Whether the entity has already been reported
     */
    private boolean isAlreadyReported(String entityType, String entityName) {
        // Only 200 and 409 count as reported. Rows recorded with -1 or any other code let the
        // entity be sent again, and the upsert then overwrites that code.
        String sql = "SELECT COUNT(*) FROM reported_entities WHERE entity_type = ? AND entity_name = ? "
                + "AND response_code IN (200, 409)"; // a failed attempt is sent again

        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, entityType);
            stmt.setString(2, entityName);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            // On a database error only the queue is checked, so an outage leads to resending
            // rather than to skipping.
            log.error("Error checking if entity was already reported", e);
        }

        // Also check the in-memory queue
        synchronized (reportQueue) {
            return reportQueue.contains(entityType + ":" + entityName);
        }
    }

    /**
     * Processes an entity report and sends it to the central API.
     * 
     * @param entityType   The type of entity
     * @param entityName   The name of the entity
     * @param entityData   JSON data for the entity
     * @param dungeonTheme The theme of the dungeon
     * @param biome        The biome where the entity was found
     */
    private void processEntityReport(String entityType, String entityName, String entityData,
            String dungeonTheme, String biome) {
        // Create a unique ID for this report
        String reportId = UUID.randomUUID().toString();

        // Create a report object
        EntityReport report = new EntityReport(
                reportId, entityType, entityName, entityData, dungeonTheme, biome,
                plugin.getDescription().getVersion());

        // Serialize to JSON
        String jsonPayload = gson.toJson(report);

        // Send to API
        try {
            // HttpURLConnection returns 4xx and 5xx here as codes without throwing, so 409 reaches
            // the branches below. Runtime exceptions skip recordReport and end in the runAsync
            // catch.
            int responseCode = sendReport(jsonPayload);

            // Record the attempt in the database
            recordReport(report, responseCode);

            if (responseCode == 200) {
                log.info("Successfully reported new entity: {} - {}", entityType, entityName);
            } else if (responseCode == 409) {
                log.info("Entity already exists in central database: {} - {}", entityType, entityName);
            } else {
                log.warn("Unexpected response code {} when reporting entity: {} - {}",
                        responseCode, entityType, entityName);
            }
        } catch (IOException e) {
            log.error("Failed to send entity report", e);
            recordReport(report, -1); // -1 indicates a connection error
        }
    }

    /**
     * Sends a report to the central API.
     * 
     * @param jsonPayload The JSON payload to send
     * @return The response code from the server
     * @throws IOException If an I/O error occurs
     */
    private int sendReport(String jsonPayload) throws IOException {
        // The endpoint is parsed on every send. A malformed value throws MalformedURLException, an
        // IOException, and is recorded as -1.
        URL url = new URL(reportEndpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "AIDungeon/" + pluginVersion);
        connection.setDoOutput(true);
        // Each timeout bounds its own phase, so one send can last about 20 seconds before a
        // SocketTimeoutException.
        connection.setConnectTimeout(10000); // 10 seconds
        connection.setReadTimeout(10000); // 10 seconds

        // Send the request
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        return connection.getResponseCode();
    }

    /**
     * Records a report attempt in the database.
     * 
     * @param report       The report that was sent
     * @param responseCode The response code from the server
     */
    private void recordReport(EntityReport report, int responseCode) {
        // On conflict only response_code changes. id, entity_data, theme, biome and plugin_version
        // keep the first row's values, so a plugin_version set by markEntityImplemented survives
        // retries. Example: the first send records -1, a retry gets 200, the row now holds 200 and
        // the entity counts as reported.
        String sql = "INSERT INTO reported_entities " +
                "(id, entity_type, entity_name, entity_data, dungeon_theme, biome, response_code, plugin_version) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, NULL) " + // plugin_version: the version that implements it, none yet
                (databaseManager.isSQLite() ? "ON CONFLICT(entity_type, entity_name) DO UPDATE SET " : "ON DUPLICATE KEY UPDATE ") +
                "response_code = ?";

        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, report.getId());
            stmt.setString(2, report.getEntityType());
            stmt.setString(3, report.getEntityName());
            stmt.setString(4, report.getEntityData());
            stmt.setString(5, report.getDungeonTheme());
            stmt.setString(6, report.getBiome());
            stmt.setInt(7, responseCode);

            // For the ON CONFLICT update
            stmt.setInt(8, responseCode);

            stmt.executeUpdate();

        } catch (SQLException e) {
            log.error("Failed to record entity report in database", e);
        }
    }

    /**
     * Marks an entity as implemented in the given plugin version,
     * or in the current one if none is given.
     * 
     * @param entityType The type of entity
     * @param entityName The name of the entity
     * @param version    The plugin version where the entity was implemented
     * @return Whether the entity was successfully marked as implemented
     */
    public boolean markEntityImplemented(String entityType, String entityName, String version) {
        // A null version means the running plugin's version. An empty string is stored as given
        // and still counts as unimplemented in getUnimplementedEntities.
        String implementedVersion = version != null ? version : pluginVersion;

        String sql = "UPDATE reported_entities SET plugin_version = ? WHERE entity_type = ? AND entity_name = ?";

        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, implementedVersion);
            stmt.setString(2, entityType);
            stmt.setString(3, entityName);

            int updated = stmt.executeUpdate();
            // Zero updated rows means the entity was never recorded, and it returns false just
            // like an SQL error.
            return updated > 0;

        } catch (SQLException e) {
            log.error("Failed to mark entity as implemented", e);
            return false;
        }
    }

    /**
     * Gets a list of entities that need to be implemented in the plugin.
     * 
     * @return The list of entities that need to be implemented
     */
    public EntityReport[] getUnimplementedEntities() {
        // Rows are listed whatever their response_code, failed sends included; NULL and empty both
        // mean unimplemented.
        String sql = "SELECT * FROM reported_entities WHERE plugin_version IS NULL OR plugin_version = ''";

        try (Connection conn = databaseManager.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            // The order is unspecified. Ids are the primary key, so no two rows collapse into one
            // entry.
            Set<EntityReport> reports = new HashSet<>();

            while (rs.next()) {
                EntityReport report = new EntityReport(
                        rs.getString("id"),
                        rs.getString("entity_type"),
                        rs.getString("entity_name"),
                        rs.getString("entity_data"),
                        rs.getString("dungeon_theme"),
                        rs.getString("biome"),
                        rs.getString("plugin_version"));

                reports.add(report);
            }

            return reports.toArray(new EntityReport[0]);

        } catch (SQLException e) {
            log.error("Failed to get unimplemented entities", e);
            // An error also yields an empty array, so callers cannot tell a failure from an empty
            // backlog.
            return new EntityReport[0];
        }
    }

    /**
     * Represents an entity report to be sent to the central API.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class EntityReport {
        /**
         * Gson writes these field names as the JSON keys of the payload, so renaming a field
         * changes what the endpoint receives.
         */
        private String id;
        private String entityType;
        private String entityName;
        private String entityData;
        private String dungeonTheme;
        private String biome;
        private String pluginVersion;
    }
}
