/*
 * Turns game requests for a dungeon theme, a quest, a boss or a building layout into prompts and
 * sends each through one shared asynchronous POST to the Gemini generateContent endpoint. The
 * reply is then mapped onto a typed response object. initialize must run first, because every
 * generate method reads the key, base URL, peak-hour window and limits it loads from the plugin
 * configuration. generateContent picks the model by time of day, pulls the first candidate's text
 * and tries to repair text that is not a JSON object. It reports any failure as the literal string
 * "{}". Each public method treats that marker, empty text or a missing key field as a cue to
 * return a hard-coded fallback built from the biome, theme or building type.
 */
package com.dortarel.aidungeon.gemini;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.integrations.mobs.MobIntegrationManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import lombok.Getter;

import org.bukkit.configuration.file.FileConfiguration;

public class GeminiClient {
    private final AIDungeon plugin;
    private final HttpClient httpClient;
    /**
     * The compact Gson builds the request body and parses every reply. prettyGson only formats
     * JSON for log output.
     */
    private final Gson gson;
    private final Gson prettyGson;

    /**
     * Appended to every endpoint as the key query parameter. initialize reports false when it is
     * empty.
     */
    @Getter
    private String apiKey;
    /**
     * Joined directly to the model name and ":generateContent", so a configured value must end
     * with a slash, as the default ".../models/" does.
     */
    private String baseUrl;
    @Getter
    private String model;
    @Getter
    private String peakHoursModel;
    @Getter
    private String offPeakModel;
    /**
     * Together with peakHoursEnd, bounds the window in which peakHoursModel is used. An end
     * earlier than the start marks a window that spans midnight.
     */
    @Getter
    private LocalTime peakHoursStart;
    @Getter
    private LocalTime peakHoursEnd;
    /**
     * Per-request limit on waiting for a reply. It is separate from the fixed 30-second connect
     * timeout on the client.
     */
    @Getter
    private int timeoutSeconds;
    /**
     * Sent as generationConfig.maxOutputTokens on every request.
     */
    @Getter
    private int maxTokens;
    @Getter
    private String language;
    @Getter
    private boolean detailedLogging;  // Whether to log full request and response data

    private static final String API_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/models/";

    public GeminiClient(AIDungeon plugin) {
        this.plugin = plugin;
        // One HttpClient is built per instance and reused for every request. Its 30-second connect
        // timeout only limits opening the connection; each request carries its own timeoutSeconds
        // limit.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.gson = new Gson();
        this.prettyGson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * Must be called before any generate method, since determineModelToUse dereferences the peak
     * times it sets. It returns false when the key is empty, yet still loads every other setting.
     */
    public boolean initialize() {
        FileConfiguration config = plugin.getConfigManager().getConfig();

        this.apiKey = config.getString("gemini.apiKey", "");
        this.baseUrl = config.getString("gemini.baseUrl", API_BASE_URL);
        this.model = config.getString("gemini.model", "gemini-1.5-pro");
        this.peakHoursModel = config.getString("gemini.peakHoursModel", "gemini-1.5-flash");
        this.offPeakModel = config.getString("gemini.offPeakModel", "gemini-1.5-pro");
        this.timeoutSeconds = config.getInt("gemini.timeoutSeconds", 30);
        this.maxTokens = config.getInt("gemini.maxTokens", 2048);
        this.language = config.getString("gemini.language", "");
        this.detailedLogging = config.getBoolean("debug.logApiCalls", false);

        // Parse peak hours
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        // Both times share one try. If either string fails the strict two-digit HH:mm pattern (for
        // example "9:00" or "25:00"), both fall back to 16:00–22:00, not only the bad one.
        try {
            this.peakHoursStart = LocalTime.parse(config.getString("gemini.peakHoursStart", "16:00"), formatter);
            this.peakHoursEnd = LocalTime.parse(config.getString("gemini.peakHoursEnd", "22:00"), formatter);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to parse peak hours times", e);
            this.peakHoursStart = LocalTime.of(16, 0);
            this.peakHoursEnd = LocalTime.of(22, 0);
        }

        return !apiKey.isEmpty(); // Only return true if API key is available
    }

    /**
     * Evaluated on every request, so the model switches at the window boundaries without a reload.
     * isAfter and isBefore are strict, so the exact start and end minutes count as off-peak. Equal
     * start and end times select the off-peak model all day.
     */
    private String determineModelToUse() {
        LocalTime now = LocalTime.now();
        // With the default 16:00–22:00, 18:30 is peak and 22:30 is off-peak. With 22:00–02:00 the
        // end is before the start, so the either-or test applies: 23:15 is after the start and
        // 01:00 is before the end, so both are peak. 12:00 fails both tests and gets offPeakModel.
        if (peakHoursEnd.isBefore(peakHoursStart) ? now.isAfter(peakHoursStart) || now.isBefore(peakHoursEnd) // across midnight
                : now.isAfter(peakHoursStart) && now.isBefore(peakHoursEnd)) {
            plugin.debug("GeminiAPI", "Using peak hours model: " + peakHoursModel);
            return peakHoursModel;
        } else {
            plugin.debug("GeminiAPI", "Using off-peak model: " + offPeakModel);
            return offPeakModel;
        }
    }

    /**
     * Every failure path inside the lambda below, including parse exceptions, returns
     * createFallbackDungeonResponse for the same biome instead of completing the future with an
     * error.
     */
    public CompletableFuture<DungeonGenerationResponse> generateDungeonTheme(String biome) {
        // Include information about custom mobs if available
        String customMobsInfo = "";
        MobIntegrationManager mobManager =
                plugin.getMobIntegrationManager();

        // The mob list is appended, after a blank line, only when the manager exists, is enabled
        // and has at least one provider. Otherwise the prompt ends at the JSON template.
        if (mobManager != null && mobManager.isEnabled() && mobManager.getProviderCount() > 0) {
            customMobsInfo = "\n\n" + mobManager.getMobListForGeminiInstructions();
        }

        String prompt = "Generate a creative, thematic dungeon for a Minecraft world located in a " + biome + " biome. " +
                "Your response MUST be formatted as a valid JSON object with the following structure and nothing else: " +
                "{ " +
                "\"theme\": \"[theme name]\", " +
                "\"structure\": \"[structure type]\", " +
                "\"orientation\": \"[underground, surface, or aboveground]\", " +
                "\"description\": \"[brief thematic description]\", " +
                "\"boss\": { " +
                "  \"name\": \"[boss name]\", " +
                "  \"type\": \"[entity type]\", " +
                "  \"abilities\": [\"ability1\", \"ability2\"] " +
                "}, " +
                "\"rooms\": [\"room1\", \"room2\", \"room3\"] " +
                "}" + customMobsInfo;

        // The biome doubles as the context label that generateContent prints in its log headers.
        return generateContent(prompt, "dungeon theme", biome)
                .thenApply(response -> {
                    try {
                        if (response == null || response.isEmpty()) {
                            plugin.getLogger().info("Using fallback dungeon response for biome: " + biome);
                            return createFallbackDungeonResponse(biome);
                        }

                        // generateContent returns "{}" for send errors, non-2xx statuses and
                        // unrepairable text. Checking for it here skips parsing, though a parsed
                        // "{}" would also fail the theme check below.
                        if (response.equals("{}")) {
                           plugin.getLogger().info("Using fallback dungeon response for biome: " + biome);
                           return createFallbackDungeonResponse(biome);
                        }

                        // Try to parse as a proper JSON object
                        DungeonGenerationResponse result = gson.fromJson(response, DungeonGenerationResponse.class);

                        // Validate that we have a reasonably complete response
                        if (result == null || result.getTheme() == null || result.getTheme().isEmpty()) {
                            // A reply without a theme is treated as a failure even if other fields
                            // are present. A result that passes may still have null structure,
                            // boss or rooms.
                            plugin.getLogger().info("Invalid or incomplete dungeon response, using fallback for biome: " + biome);
                            return createFallbackDungeonResponse(biome);
                        }

                        return result;
                    } catch (JsonSyntaxException e) {
                        plugin.getLogger().log(Level.WARNING, "JSON parse error: " + e.getMessage(), e);
                        plugin.getLogger().info("Using fallback dungeon response for biome: " + biome);
                        return createFallbackDungeonResponse(biome);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to parse dungeon generation response: " + e.getMessage(), e);
                        plugin.getLogger().info("Using fallback dungeon response for biome: " + biome);
                        return createFallbackDungeonResponse(biome);
                    }
                });
    }

    /**
     * Unlike the dungeon prompt, no custom-mob list is added here. The JSON-only wording is still
     * added by generateContent, which wraps every prompt.
     */
    public CompletableFuture<QuestGenerationResponse> generateQuest(String dungeonTheme) {
        String prompt = "Create an engaging quest for a Minecraft player to undertake in a " + dungeonTheme + " themed dungeon. " +
                "The response should be in JSON format with the following structure: " +
                "{ " +
                "\"title\": \"[quest title]\", " +
                "\"description\": \"[quest description]\", " +
                "\"questType\": \"[exploration, combat, or collection]\", " +
                "\"tasks\": [" +
                "  {\"description\": \"[task description]\", \"type\": \"[task type]\", \"target\": \"[optional target]\", \"amount\": [number]}," +
                "  {\"description\": \"[task description]\", \"type\": \"[task type]\", \"target\": \"[optional target]\", \"amount\": [number]}" +
                "], " +
                "\"dialogue\": {" +
                "  \"greeting\": \"[NPC greeting dialogue]\", " +
                "  \"acceptance\": \"[player accepts quest dialogue]\", " +
                "  \"progress\": \"[quest in progress dialogue]\", " +
                "  \"completion\": \"[quest completion dialogue]\" " +
                "}" +
                "}";

        return generateContent(prompt, "quest", dungeonTheme)
                .thenApply(response -> {
                    try {
                        if (response == null || response.isEmpty()) {
                            plugin.getLogger().info("Using fallback quest response for theme: " + dungeonTheme);
                            return createFallbackQuestResponse(dungeonTheme);
                        }

                        if (response.equals("{}")) {
                           plugin.getLogger().info("Using fallback quest response for theme: " + dungeonTheme);
                           return createFallbackQuestResponse(dungeonTheme);
                        }

                        // Try to parse as a proper JSON object
                        QuestGenerationResponse result = gson.fromJson(response, QuestGenerationResponse.class);

                        // Validate that we have a reasonably complete response
                        if (result == null || result.getTitle() == null || result.getTitle().isEmpty()) {
                            plugin.getLogger().info("Invalid or incomplete quest response, using fallback for theme: " + dungeonTheme);
                            return createFallbackQuestResponse(dungeonTheme);
                        }

                        return result;
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to parse quest generation response", e);
                        plugin.getLogger().info("Using fallback quest response for theme: " + dungeonTheme);
                        return createFallbackQuestResponse(dungeonTheme);
                    }
                });
    }

    /**
     * The prompt names only mobs that match both this theme and biome, not the full list the
     * dungeon prompt appends.
     */
    public CompletableFuture<BossGenerationResponse> generateBossDetails(String theme, String biome) {
        // Check for custom mobs that match the theme/biome
        String recommendedMobs = "";
        MobIntegrationManager mobManager =
                plugin.getMobIntegrationManager();

        if (mobManager != null && mobManager.isEnabled() && mobManager.getProviderCount() > 0) {
            List<MobIntegrationManager.CustomMobInfo> matchingMobs =
                    mobManager.getMobsForThemeAndBiome(theme, biome);

            // Each match becomes a line such as "- Name (Plugin plugin)" under a heading. No
            // section is added when nothing matches.
            if (!matchingMobs.isEmpty()) {
                StringBuilder mobsInfo = new StringBuilder("\n\nRecommended custom mobs for this theme/biome:\n");
                for (MobIntegrationManager.CustomMobInfo mob : matchingMobs) {
                    mobsInfo.append("- ").append(mob.getName()).append(" (");
                    mobsInfo.append(mob.getPluginName()).append(" plugin)\n");
                }
                recommendedMobs = mobsInfo.toString();
            }
        }

        String prompt = "Create a challenging boss entity for a Minecraft dungeon with the theme \"" + theme + "\" located in a " +
                biome + " biome. The boss should have a unique name, abilities, and backstory. " +
                "The response should be in JSON format with the following structure: " +
                "{ " +
                "\"name\": \"[boss name]\", " +
                "\"type\": \"[entity type]\", " +
                "\"abilities\": [\"ability1\", \"ability2\", \"ability3\"], " +
                "\"backstory\": \"[brief backstory]\", " +
                "\"equipment\": [\"item1\", \"item2\"], " +
                "\"difficulty\": \"[easy, medium, hard, or extreme]\" " +
                "}" + recommendedMobs;

        // The context label joins theme and biome, for example "ancient_temple-DESERT", and only
        // appears in log headers.
        return generateContent(prompt, "boss details", theme + "-" + biome)
                .thenApply(response -> {
                    try {
                        if (response == null || response.isEmpty()) {
                            plugin.getLogger().info("Using fallback boss response for biome: " + biome);
                            return createFallbackBossResponse(theme, biome);
                        }

                        if (response.equals("{}")) {
                           plugin.getLogger().info("Using fallback boss response for biome: " + biome);
                           return createFallbackBossResponse(theme, biome);
                        }

                        // Try to parse as a proper JSON object
                        BossGenerationResponse result = gson.fromJson(response, BossGenerationResponse.class);

                        // Validate that we have a reasonably complete response
                        if (result == null || result.getName() == null || result.getName().isEmpty()) {
                            plugin.getLogger().info("Invalid or incomplete boss response, using fallback for biome: " + biome);
                            return createFallbackBossResponse(theme, biome);
                        }

                        return result;
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to parse boss generation response", e);
                        plugin.getLogger().info("Using fallback boss response for theme/biome: " + theme + "/" + biome);
                        return createFallbackBossResponse(theme, biome);
                    }
                });
    }

    /**
     * Sends a request to the Gemini API and returns the text of the response.
     */
    private CompletableFuture<String> generateContent(String prompt, String requestType, String context) {
        String modelToUse = determineModelToUse();
        // The key travels as a query parameter. The detailed log below therefore rebuilds the URL
        // without it instead of printing the endpoint.
        String endpoint = baseUrl + modelToUse + ":generateContent?key=" + apiKey;

        // Resulting body:
        // {"generationConfig":{"maxOutputTokens":N,"temperature":0.2},"contents":[{"role":"user","parts":[{"text":prompt}]}]}.
        // That is one user turn with one text part.
        JsonObject requestBody = new JsonObject();
        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("maxOutputTokens", maxTokens);
        // Temperature is fixed at 0.2 for every request type and is not read from configuration.
        generationConfig.addProperty("temperature", 0.2);
        requestBody.add("generationConfig", generationConfig);

        // Enhance the prompt to request JSON output
        prompt = "Please respond with a valid JSON object. " + prompt +
                "\n\nImportant: Your response must be a valid parseable JSON object. Do not include any explanations, just the JSON object.";

        // The text part carries the caller's prompt already wrapped in the shared JSON-only
        // lead-in and closing reminder.
        JsonObject contentPart = new JsonObject();
        contentPart.addProperty("text", prompt);

        JsonArray parts = new JsonArray();
        parts.add(contentPart);

        JsonObject content = new JsonObject();
        content.addProperty("role", "user");
        content.add("parts", parts);

        JsonArray contents = new JsonArray();
        contents.add(content);

        requestBody.add("contents", contents);

        // The request timeout bounds the wait for the reply. When it expires, the future from
        // sendAsync completes exceptionally and the exceptionally handler below turns that into
        // "{}".
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(requestBody)))
                .build();

        // Enhanced logging when detailed logging is enabled
        if (detailedLogging) {
            plugin.getLogger().info("===== GEMINI API REQUEST (" + requestType + " for " + context + ") =====");
            // The API key is left out of the logged URL
            plugin.getLogger().info("URL: " + baseUrl + modelToUse + ":generateContent");
            plugin.getLogger().info("Model: " + modelToUse);
            plugin.getLogger().info("Request body:\n" + prettyGson.toJson(requestBody));
        } else {
            plugin.debug("GeminiAPI", "Sending request to model " + modelToUse);
        }

        // sendAsync does not block the caller. The stages below, and the callers' parsing and
        // fallback lambdas chained on them, may run on an HttpClient thread rather than the
        // calling thread.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    int statusCode = response.statusCode();
                    String responseBody = response.body();

                    // Log the response details
                    if (detailedLogging) {
                        plugin.getLogger().info("===== GEMINI API RESPONSE (" + requestType + " for " + context + ") =====");
                        plugin.getLogger().info("Status code: " + statusCode);
                        // Long bodies are cut to their first 1000 characters plus "..." in the
                        // log. A 2500-character body logs 1000 characters and the ellipsis.
                        plugin.getLogger().info("Response body:\n" + (responseBody.length() > 1000 ?
                                responseBody.substring(0, 1000) + "..." : responseBody));
                    }

                    // Any status from 200 to 299 counts as success. Anything else, such as 429 or
                    // 500, is logged with its full body and becomes "{}".
                    if (statusCode >= 200 && statusCode < 300) {
                        plugin.debug("GeminiAPI", "Received successful response");
                        try {
                            // Gson returns null for an empty body. extractTextFromResponse then
                            // hits that null inside its own try and returns "{}".
                            JsonObject jsonResponse = gson.fromJson(responseBody, JsonObject.class);
                            String extractedText = extractTextFromResponse(jsonResponse);

                            // Log the extracted text
                            if (detailedLogging) {
                                plugin.getLogger().info("===== EXTRACTED TEXT =====");
                                plugin.getLogger().info(extractedText);
                            } else {
                                plugin.debug("GeminiAPI", "Extracted text length: " + extractedText.length() + " chars");
                            }

                            // Attempt to parse the extracted text to ensure it's valid JSON
                            try {
                                // This parse only confirms the text is a JSON object. The parsed
                                // value is used just for logging, and the original text is
                                // returned. Empty text makes Gson return null without an
                                // exception, so "" passes through and the callers' isEmpty check
                                // routes it to the fallback.
                                JsonObject extractedJson = gson.fromJson(extractedText, JsonObject.class);
                                if (detailedLogging) {
                                    plugin.getLogger().info("===== PARSED JSON IS VALID =====");
                                    plugin.getLogger().info(prettyGson.toJson(extractedJson));
                                }
                                return extractedText;
                            } catch (JsonSyntaxException e) {
                                // Reached when the text is not a bare JSON object, for example
                                // when it is wrapped in a markdown fence or preceded by prose.
                                plugin.getLogger().warning("Extracted text is not valid JSON, attempting to fix");
                                if (detailedLogging) {
                                    plugin.getLogger().info("JSON parse error: " + e.getMessage());
                                    plugin.getLogger().info("First 50 chars: " + extractedText.substring(0, Math.min(50, extractedText.length())));
                                    plugin.getLogger().info("Last 50 chars: " + extractedText.substring(Math.max(0, extractedText.length() - 50)));
                                    
                                    // Debug problematic characters
                                    plugin.getLogger().info("Special characters count: " + countSpecialChars(extractedText));
                                    plugin.getLogger().info("Line count: " + extractedText.split("\n").length);
                                }

                                // Try to fix the JSON
                                String fixedText = tryToFixJson(extractedText);
                                // tryToFixJson itself returns "{}" when every strategy fails, so
                                // both branches yield the same marker in that case. A successful
                                // repair returns the extracted substring.
                                if (!fixedText.equals("{}")) {
                                    return fixedText;
                                }

                                // If fixing failed, return empty JSON
                                return "{}";
                            }
                        } catch (Exception e) {
                            // Catches errors while reading the envelope, including a body that is
                            // not JSON at all, and reports them as "{}".
                            plugin.getLogger().log(Level.WARNING, "Failed to parse API response", e);
                            return "{}";
                        }
                    } else {
                        plugin.getLogger().log(Level.WARNING, "API request failed with status " + statusCode + ": " + responseBody);
                        return "{}";
                    }
                })
                .exceptionally(e -> {
                    plugin.getLogger().log(Level.SEVERE, "API request failed", e);
                    return "{}";
                });
    }

    /**
     * Tries to fix common JSON syntax issues in the response text
     */
    private String tryToFixJson(String text) {
        if (detailedLogging) {
            plugin.getLogger().info("Attempting to fix JSON text:\n" + text);
        }

        // Trim surrounding whitespace
        String trimmed = text.trim();

        // Handle potential markdown code blocks
        if (trimmed.contains("```") && (trimmed.contains("```json") || trimmed.contains("``` json"))) {
            int codeStart = trimmed.indexOf("```json");
            if (codeStart == -1) codeStart = trimmed.indexOf("``` json");

            if (codeStart != -1) {
                int jsonStart = trimmed.indexOf("{", codeStart);
                int codeEnd = trimmed.indexOf("```", jsonStart);
                // If no { follows the fence, jsonStart is -1 and this test fails. The codeEnd
                // found by then is ignored, since indexOf treats a negative start as 0.
                if (jsonStart != -1 && codeEnd != -1) {
                    String extracted = trimmed.substring(jsonStart, codeEnd).trim();
                    if (detailedLogging) {
                        plugin.getLogger().info("Markdown code block extracted:\n" + extracted);
                    }

                    try {
                        gson.fromJson(extracted, JsonObject.class);
                        plugin.getLogger().info("Fixed JSON by extracting from markdown code block");
                        return extracted;
                    } catch (JsonSyntaxException e) {
                        if (detailedLogging) {
                            plugin.getLogger().info("Markdown extraction failed JSON validation: " + e.getMessage());
                        }
                    }
                }
            }
        }

        // Try to extract just the JSON object between the first { and last }
        int firstBrace = trimmed.indexOf('{');
        int lastBrace = trimmed.lastIndexOf('}');

        // Strategy 1 keeps everything from the first { to the last }. For example, "Sure!
        // {\"a\":1} Hope this helps" gives {"a":1}. Text holding two separate objects, such as
        // "{a} and {b}", yields a span Gson rejects, leaving it to the later strategies.
        if (firstBrace >= 0 && lastBrace > firstBrace) {
            String extracted = trimmed.substring(firstBrace, lastBrace + 1);
            if (detailedLogging) {
                plugin.getLogger().info("Strategy 1 - Extract between braces:\n" + extracted);
            }

            try {
                gson.fromJson(extracted, JsonObject.class);
                plugin.getLogger().info("Fixed JSON using brace extraction");
                return extracted;
            } catch (JsonSyntaxException e) {
                if (detailedLogging) {
                    plugin.getLogger().info("Strategy 1 failed: " + e.getMessage());
                }
            }
        }

        // Look for JSON inside markdown code blocks
        if (trimmed.contains("```json")) {
            // The offset 7 is the length of "```json", so the slice starts right after the fence
            // marker. Unlike the first strategy, it does not look for a brace and does not match
            // the "``` json" spelling.
            int startIndex = trimmed.indexOf("```json") + 7;
            int endIndex = trimmed.indexOf("```", startIndex);

            if (endIndex > startIndex) {
                String extracted = trimmed.substring(startIndex, endIndex).trim();
                if (detailedLogging) {
                    plugin.getLogger().info("Strategy 2 - Extract from markdown:\n" + extracted);
                }

                try {
                    gson.fromJson(extracted, JsonObject.class);
                    plugin.getLogger().info("Fixed JSON using markdown extraction");
                    return extracted;
                } catch (JsonSyntaxException e) {
                    if (detailedLogging) {
                        plugin.getLogger().info("Strategy 2 failed: " + e.getMessage());
                    }
                }
            }
        }

        // Fix potential escaping issues
        if (trimmed.contains("\\\"")) {
            // Replaces every backslash-quote pair with a plain quote across the whole text. For
            // example, {\"theme\":\"x\"} becomes {"theme":"x"}.
            String fixedText = trimmed.replace("\\\"", "\"");

            if (detailedLogging) {
                plugin.getLogger().info("Strategy 3 - Fix escaping:\n" + fixedText);
            }

            try {
                gson.fromJson(fixedText, JsonObject.class);
                plugin.getLogger().info("Fixed JSON using unescaping");
                return fixedText;
            } catch (JsonSyntaxException e) {
                if (detailedLogging) {
                    plugin.getLogger().info("Strategy 3 failed: " + e.getMessage());
                }
            }
        }

        // Strategy 4: Try the longest balanced brace block
        int widestSpan = 0;
        // For each {, the loop below walks forward counting { and } until the count returns to
        // zero. It records that span if it is wider than any so far, then moves to the next {. In
        // "x {a} y {b{c}} z" the spans are 2, 5 and 2 characters, so "{b{c}}" wins. Ties keep the
        // earlier block because the test is strictly greater. A { that never balances records
        // nothing.
        int widestStart = -1;
        int widestEnd = -1;

        // For each opening brace, find its matching close brace and keep the widest span
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) == '{') {
                int openCount = 1;
                for (int j = i + 1; j < trimmed.length(); j++) {
                    if (trimmed.charAt(j) == '{') openCount++;
                    if (trimmed.charAt(j) == '}') openCount--;

                    if (openCount == 0) {
                        // Found a matching close brace
                        int span = j - i;
                        if (span > widestSpan) {
                            widestSpan = span;
                            widestStart = i;
                            widestEnd = j;
                        }
                        break;
                    }
                }
            }
        }

        // Only the single widest balanced block is validated. If Gson rejects it, no narrower
        // block is tried and the method falls through to "{}".
        if (widestStart >= 0 && widestEnd > widestStart) {
            String extracted = trimmed.substring(widestStart, widestEnd + 1);
            if (detailedLogging) {
                plugin.getLogger().info("Strategy 4 - Deepest nesting extraction:\n" + extracted);
            }

            try {
                gson.fromJson(extracted, JsonObject.class);
                plugin.getLogger().info("Fixed JSON using nesting detection");
                return extracted;
            } catch (JsonSyntaxException e) {
                if (detailedLogging) {
                    plugin.getLogger().info("Strategy 4 failed: " + e.getMessage());
                }
            }
        }

        plugin.getLogger().warning("All JSON fixing strategies failed");
        return "{}";
    }

    /**
     * Used only for diagnostics. It counts characters that are neither letters, digits nor
     * whitespace; {"a": 1} counts 5, namely the two braces, two quotes and the colon.
     */
    private int countSpecialChars(String text) {
        int count = 0;
        for (char c : text.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Follows only candidates[0].content.parts[0].text; further candidates and parts are ignored.
     * A missing level, an empty array or a null response ends in "{}". So does a level of the
     * wrong JSON type, since getAsJsonArray or getAsJsonObject then throws inside the try.
     */
    private String extractTextFromResponse(JsonObject response) {
        try {
            // Debug the entire response structure
            if (detailedLogging) {
                plugin.getLogger().info("Response structure: " + prettyGson.toJson(response));
            }

            // First try the standard format
            if (response.has("candidates")) {
                JsonArray candidates = response.getAsJsonArray("candidates");
                if (candidates.size() > 0) {
                    JsonObject candidate = candidates.get(0).getAsJsonObject();
                    if (candidate.has("content")) {
                        JsonObject content = candidate.getAsJsonObject("content");
                        if (content.has("parts")) {
                            JsonArray parts = content.getAsJsonArray("parts");
                            if (parts.size() > 0) {
                                JsonObject part = parts.get(0).getAsJsonObject();
                                // Trimming lets a reply padded with newlines compare equal to "{}"
                                // and pass the callers' isEmpty check when blank.
                                if (part.has("text")) {
                                    // Clean up the text - trim any leading/trailing whitespace
                                    return part.get("text").getAsString().trim();
                                }
                            }
                        }
                    }
                }
            }

            // If standard format failed, log and return empty JSON object
            plugin.getLogger().warning("Unexpected API response structure");
            if (detailedLogging) {
                plugin.getLogger().info("Could not extract text from: " + prettyGson.toJson(response));
            }
            return "{}";
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to extract text from API response", e);
            return "{}";
        }
    }

    /**
     * Creates a fallback dungeon response when the API fails
     */
    private DungeonGenerationResponse createFallbackDungeonResponse(String biome) {
        plugin.getLogger().info("Creating fallback dungeon response for biome: " + biome);

        DungeonGenerationResponse response = new DungeonGenerationResponse();

        // Select a theme based on biome
        if (biome.contains("OCEAN") || biome.contains("FROZEN")) {
            response.setTheme("frozen_temple");
            response.setStructure("temple");
            response.setOrientation("underwater");
            response.setDescription("An ancient temple frozen in time beneath the icy waters.");
        } else if (biome.contains("DESERT")) {
            response.setTheme("ancient_temple");
            response.setStructure("temple");
            response.setOrientation("underground");
            response.setDescription("An ancient temple buried beneath the desert sands.");
        } else if (biome.contains("FOREST")) {
            response.setTheme("bandit_hideout");
            response.setStructure("cabin");
            response.setOrientation("surface");
            response.setDescription("A hidden bandit camp nestled among the forest trees.");
        } else if (biome.contains("MOUNTAIN")) {
            response.setTheme("abandoned_mine");
            response.setStructure("mine");
            response.setOrientation("underground");
            response.setDescription("An abandoned mineshaft with dangerous cave-ins.");
        } else {
            response.setTheme("monster_den");
            response.setStructure("cave");
            response.setOrientation("underground");
            response.setDescription("A dark cave filled with hostile creatures.");
        }

        // Create a boss; ocean biomes keep the Drowned type
        DungeonGenerationResponse.Boss boss = new DungeonGenerationResponse.Boss();
        boss.setName("Ancient Guardian");
        boss.setType("DROWNED");
        if (biome.contains("DESERT")) {
            boss.setType("HUSK");
        } else if (biome.contains("FOREST")) {
            boss.setType("PILLAGER");
        } else if (biome.contains("MOUNTAIN")) {
            boss.setType("RAVAGER");
        } else if (!biome.contains("OCEAN")) {
            boss.setType("ZOMBIE");
        }

        boss.setAbilities(new String[]{"Summon Minions", "Ground Slam"});
        response.setBoss(boss);

        // Add rooms
        response.setRooms(new String[]{"entrance hall", "hidden corridor", "treasure chamber", "monster lair", "puzzle room", "boss chamber"});

        plugin.getLogger().info("Created fallback dungeon with theme: " + response.getTheme());
        return response;
    }

    /**
     * Creates a fallback quest response when the API fails
     */
    private QuestGenerationResponse createFallbackQuestResponse(String theme) {
        QuestGenerationResponse response = new QuestGenerationResponse();
        response.setTitle("Secrets of the " + theme.replace("_", " "));
        response.setDescription("Explore the depths of the dungeon and defeat the boss.");
        response.setQuestType("exploration");

        // Prepare tasks
        QuestGenerationResponse.Task[] tasks = new QuestGenerationResponse.Task[2];

        // Two fixed tasks with amount 1 each: exploring, which has no target set, and defeating
        // the target "boss".
        QuestGenerationResponse.Task exploreTask = new QuestGenerationResponse.Task();
        exploreTask.setDescription("Discover all rooms in the dungeon");
        exploreTask.setType("exploration");
        exploreTask.setAmount(1);
        tasks[0] = exploreTask;

        QuestGenerationResponse.Task bossTask = new QuestGenerationResponse.Task();
        bossTask.setDescription("Defeat the boss");
        bossTask.setType("combat");
        bossTask.setTarget("boss");
        bossTask.setAmount(1);
        tasks[1] = bossTask;

        response.setTasks(tasks);

        // Set dialogue
        QuestGenerationResponse.Dialogue dialogue = new QuestGenerationResponse.Dialogue();
        dialogue.setGreeting("Greetings, adventurer! I have a task that requires your skills.");
        dialogue.setAcceptance("I'll help you with this quest.");
        dialogue.setProgress("Have you made progress on your quest?");
        dialogue.setCompletion("Thank you for your help! The village is safer now.");
        response.setDialogue(dialogue);

        return response;
    }

    /**
     * Creates a fallback boss response when the API fails
     */
    private BossGenerationResponse createFallbackBossResponse(String theme, String biome) {
        BossGenerationResponse response = new BossGenerationResponse();

        // Check if we can use a custom mob for this boss
        MobIntegrationManager mobManager =
                plugin.getMobIntegrationManager();

        // ZOMBIE survives only when neither a custom mob nor a theme keyword below sets another
        // type, which is the Dungeon Keeper case.
        String bossType = "ZOMBIE"; // Default

        // Try to use a custom mob if available
        if (mobManager != null && mobManager.isEnabled()) {
            List<MobIntegrationManager.CustomMobInfo> matchingMobs =
                    mobManager.getMobsForThemeAndBiome(theme, biome);

            // Only the first match is used. Setting the name here is also what makes the keyword
            // selection below skip, since that selection runs only while the name is still null.
            if (!matchingMobs.isEmpty()) {
                MobIntegrationManager.CustomMobInfo mob =
                        matchingMobs.get(0);
                bossType = mob.getId();
                response.setName("Ancient " + mob.getName());
                response.setBackstory("A powerful boss from the " + mob.getPluginName() + " plugin");
            }
        }

        // If no custom mob was set, use logic to determine the best boss type
        if (response.getName() == null) {
            // Select boss based on theme
            if (theme.contains("ancient") || theme.contains("temple")) {
                // Keywords are matched lower-case and in order. The dungeon fallback themes map as
                // follows: "ancient_temple" and "frozen_temple" give an Ancient Guardian
                // ELDER_GUARDIAN, "abandoned_mine" a Cave Lurker SPIDER, "bandit_hideout" a Bandit
                // Chief PILLAGER, and "monster_den" the Dungeon Keeper ZOMBIE.
                bossType = "ELDER_GUARDIAN";
                response.setName("Ancient Guardian");
            } else if (theme.contains("mine") || theme.contains("cave")) {
                bossType = "SPIDER";
                response.setName("Cave Lurker");
            } else if (theme.contains("crypt") || theme.contains("tomb")) {
                bossType = "WITHER_SKELETON";
                response.setName("Crypt Lord");
            } else if (theme.contains("wizard") || theme.contains("magic")) {
                bossType = "WITCH";
                response.setName("Arcane Master");
            } else if (theme.contains("hideout") || theme.contains("bandit")) {
                bossType = "PILLAGER";
                response.setName("Bandit Chief");
            } else {
                response.setName("Dungeon Keeper");
            }
        }

        response.setType(bossType);
        response.setAbilities(new String[]{"Summon Minions", "Ground Slam", "Rapid Attack"});
        // A backstory set from a custom mob is kept; the generic text only fills the gap.
        // Abilities, equipment and difficulty are the same in every case.
        if (response.getBackstory() == null) {
            response.setBackstory("An ancient being that has guarded this place for centuries.");
        }
        response.setEquipment(new String[]{"Diamond Sword", "Enchanted Armor"});
        response.setDifficulty("hard");

        return response;
    }

    /**
     * Generate a detailed structure for a custom building
     */
    public CompletableFuture<BuildingStructureResponse> generateBuildingStructure(String theme, String biome, String buildingType) {
        String prompt = "Design a detailed " + buildingType + " structure for a Minecraft world located in a " +
                biome + " biome with a " + theme + " theme. " +
                "Your response MUST be formatted as a valid JSON object with the following structure: " +
                "{ " +
                "\"footprint\": {\"width\": <width in blocks>, \"depth\": <depth in blocks>}, " +
                "\"height\": <total height in blocks>, " +
                "\"floors\": [<array of individual floor heights>], " +
                "\"shape\": \"<basic shape description - square/rectangular/circular/irregular>\", " +
                "\"foundation\": \"<foundation material - STONE/COBBLESTONE/etc>\", " +
                "\"primaryMaterial\": \"<main wall material - use valid Minecraft material names>\", " +
                "\"secondaryMaterial\": \"<accent material - use valid Minecraft material names>\", " +
                "\"roofMaterial\": \"<roof material - use valid Minecraft material names>\", " +
                "\"features\": [\"<feature1>\", \"<feature2>\"], " +
                "\"rooms\": [{\"name\": \"<room name>\", \"floor\": <floor number>, \"purpose\": \"<room purpose>\"}] " +
                "}\n\n" +
                "IMPORTANT CONSTRAINTS:\n" +
                "- Width and depth should be between 5 and 20 blocks for buildings\n" +
                "- For towers, width and depth should be between 5 and 10 blocks\n" +
                "- Height should be between 5 and 30 blocks depending on the structure type\n" +
                "- Use only valid Minecraft material names like STONE, OAK_PLANKS, COBBLESTONE, etc.\n" +
                "- Make sure the structure is buildable in Minecraft\n" +
                "- Make the structure appropriate for the theme and biome";

        return generateContent(prompt, "building_structure", theme + "-" + biome + "-" + buildingType)
                .thenApply(response -> {
                    try {
                        // The null, empty and "{}" checks that the other generate methods make
                        // separately are merged into one condition here.
                        if (response == null || response.isEmpty() || response.equals("{}")) {
                            plugin.getLogger().info("Using fallback building structure for: " + buildingType);
                            return createFallbackBuildingResponse(buildingType, theme, biome);
                        }

                        // Try to parse as a proper JSON object
                        BuildingStructureResponse result = gson.fromJson(response, BuildingStructureResponse.class);

                        // Validate that we have a reasonably complete response
                        if (result == null || result.getFootprint() == null ||
                                result.getShape() == null || result.getPrimaryMaterial() == null) {
                            // Only footprint, shape and primaryMaterial are required. Foundation,
                            // secondary and roof materials, features and rooms may still be null
                            // in an accepted result.
                            plugin.getLogger().info("Invalid or incomplete building structure response, using fallback for: " + buildingType);
                            return createFallbackBuildingResponse(buildingType, theme, biome);
                        }

                        // Validate and constrain the building size
                        validateAndFixBuildingResponse(result, buildingType);

                        // By this point the result's footprint, height and floors have been
                        // adjusted in place by validateAndFixBuildingResponse.
                        return result;
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to parse building structure response: " + e.getMessage(), e);
                        plugin.getLogger().info("Using fallback building structure for: " + buildingType);
                        return createFallbackBuildingResponse(buildingType, theme, biome);
                    }
                });
    }

    /**
     * Create a fallback building response when the API fails
     */
    private BuildingStructureResponse createFallbackBuildingResponse(String buildingType, String theme, String biome) {
        BuildingStructureResponse response = new BuildingStructureResponse();

        // Set reasonable sizes based on building type with strict size constraints
        BuildingStructureResponse.Footprint footprint = new BuildingStructureResponse.Footprint();
        if (buildingType.contains("tower")) {
            footprint.setWidth(7);
            footprint.setDepth(7);
            response.setHeight(20);
            response.setFloors(new int[]{5, 5, 5, 5});
            response.setShape("square");
        } else if (buildingType.contains("mansion") || buildingType.contains("manor")) {
            footprint.setWidth(15);
            footprint.setDepth(12);
            response.setHeight(12);
            response.setFloors(new int[]{4, 4, 4});
            response.setShape("rectangular");
        } else if (buildingType.contains("temple") || buildingType.contains("shrine")) {
            footprint.setWidth(13);
            footprint.setDepth(18);
            response.setHeight(10);
            response.setFloors(new int[]{10});
            response.setShape("rectangular");
        } else {
            // Generic building
            footprint.setWidth(9);
            footprint.setDepth(9);
            response.setHeight(8);
            response.setFloors(new int[]{4, 4});
            response.setShape("square");
        }
        response.setFootprint(footprint);

        // Set materials based on theme and biome - using proper Minecraft material names
        if (theme.contains("ancient") || theme.contains("temple")) {
            response.setFoundation("SANDSTONE");
            response.setPrimaryMaterial("SANDSTONE");
            response.setSecondaryMaterial("CHISELED_SANDSTONE");
            response.setRoofMaterial("SMOOTH_SANDSTONE");
        } else if (theme.contains("wizard") || theme.contains("magic")) {
            response.setFoundation("STONE_BRICKS");
            response.setPrimaryMaterial("PURPLE_TERRACOTTA");
            response.setSecondaryMaterial("DARK_OAK_PLANKS");
            response.setRoofMaterial("PURPLE_WOOL");
        } else if (biome.contains("DESERT")) {
            response.setFoundation("SANDSTONE");
            response.setPrimaryMaterial("SANDSTONE");
            response.setSecondaryMaterial("CUT_SANDSTONE");
            response.setRoofMaterial("SMOOTH_SANDSTONE");
        } else if (biome.contains("FOREST")) {
            response.setFoundation("COBBLESTONE");
            response.setPrimaryMaterial("OAK_PLANKS");
            response.setSecondaryMaterial("OAK_LOG");
            response.setRoofMaterial("DARK_OAK_PLANKS");
        } else {
            response.setFoundation("STONE");
            response.setPrimaryMaterial("STONE_BRICKS");
            response.setSecondaryMaterial("CHISELED_STONE_BRICKS");
            response.setRoofMaterial("STONE_BRICK_STAIRS");
        }

        // Add generic features
        response.setFeatures(new String[]{"windows", "door", "balcony"});

        // Add generic rooms
        BuildingStructureResponse.Room[] rooms = new BuildingStructureResponse.Room[3];

        // The same three rooms are always added, on floors 0, 0 and 1, whatever the preset's floor
        // count.
        BuildingStructureResponse.Room entrance = new BuildingStructureResponse.Room();
        entrance.setName("Entrance Hall");
        entrance.setFloor(0);
        entrance.setPurpose("entry");
        rooms[0] = entrance;

        BuildingStructureResponse.Room main = new BuildingStructureResponse.Room();
        main.setName("Main Chamber");
        main.setFloor(0);
        main.setPurpose("gathering");
        rooms[1] = main;

        BuildingStructureResponse.Room upper = new BuildingStructureResponse.Room();
        upper.setName("Upper Chamber");
        upper.setFloor(1);
        upper.setPurpose("storage");
        rooms[2] = upper;

        response.setRooms(rooms);

        return response;
    }

    /**
     * Validate the AI-generated building structure and make adjustments if needed
     * to ensure it meets our size and buildability constraints
     */
    private void validateAndFixBuildingResponse(BuildingStructureResponse response, String buildingType) {
        // Make sure width/depth are reasonable for the building type
        int minSize = 5;
        int maxSize = buildingType.contains("tower") ? 10 : 20;

        if (response.getFootprint().getWidth() < minSize) response.getFootprint().setWidth(minSize);
        if (response.getFootprint().getWidth() > maxSize) response.getFootprint().setWidth(maxSize);

        if (response.getFootprint().getDepth() < minSize) response.getFootprint().setDepth(minSize);
        if (response.getFootprint().getDepth() > maxSize) response.getFootprint().setDepth(maxSize);

        // Ensure height is reasonable
        int minHeight = 5;
        int maxHeight = buildingType.contains("tower") ? 30 : 20;

        if (response.getHeight() < minHeight) response.setHeight(minHeight);
        if (response.getHeight() > maxHeight) response.setHeight(maxHeight);

        // Ensure floor heights sum to the total height
        if (response.getFloors() == null || response.getFloors().length == 0) {
            // Missing or empty floors become a single floor spanning the whole clamped height.
            response.setFloors(new int[]{response.getHeight()});
        } else {
            // Check if floors match total height
            int totalHeight = 0;
            for (int floorHeight : response.getFloors()) {
                totalHeight += floorHeight;
            }

            // If heights don't match, adjust the floors
            if (totalHeight != response.getHeight()) {
                // The floor count shrinks so each floor can get at least 3 blocks. It is the
                // smaller of the given count and height/3 (integer division), but at least 1. For
                // example, height 10 with five floors gives min(5, 3) = 3 floors.
                int[] newFloors = new int[Math.max(1, Math.min(response.getFloors().length, response.getHeight() / 3))];
                // The ratio uses the sum of all original floors, but only the first
                // newFloors.length original entries are read when scaling.
                double ratio = (double) response.getHeight() / totalHeight;
                int allocated = 0;

                for (int i = 0; i < newFloors.length - 1; i++) {
                    // Each floor but the last takes its scaled height, at least 3, capped so that
                    // 3 blocks remain for every floor above it. For height 12 and floors [5,5,5]
                    // summing to 15, there are 3 floors and the ratio is 0.8. Floor 0 is
                    // min(max(3,4), 12−0−6) = 4 and floor 1 is min(4, 12−4−3) = 4.
                    newFloors[i] = Math.min(Math.max(3, (int)(response.getFloors()[i] * ratio)),
                            response.getHeight() - allocated - 3 * (newFloors.length - 1 - i)); // 3 left for each floor above
                    allocated += newFloors[i];
                }

                // Last floor gets the remainder
                newFloors[newFloors.length - 1] = response.getHeight() - allocated;
                // The last floor takes the remainder, so the floors sum exactly to the height; the
                // example above ends as [4,4,4]. Height 5 with [4,4] gives one floor, so the loop
                // is skipped and the result is [5].
                response.setFloors(newFloors);
            }
        }
    }
}
