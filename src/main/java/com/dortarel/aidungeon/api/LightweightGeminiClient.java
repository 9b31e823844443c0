/*
 * Sends one text prompt to the Gemini generateContent REST endpoint without blocking and hands
 * back a future that resolves to a JSON object string. generateContent picks the model, builds the
 * request body and posts it with the shared HttpClient. The response then passes through a status
 * check, extractTextFromResponse and cleanAndEnsureValidJson. When no usable JSON can be found,
 * the result is a fixed three-room dungeon layout. Settings are read from the plugin's
 * ConfigManager on every call, and the instance fields never change after construction.
 */
package com.dortarel.aidungeon.api;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LightweightGeminiClient {
    private final AIDungeon plugin;
    private final String apiKey;
    private final String model;
    /**
     * Per-request timeout in seconds, applied to the whole exchange; connecting is capped
     * separately at 15 seconds.
     */
    private final int timeout;
    private final HttpClient httpClient;
    private final Gson gson;

    /**
     * The two %s placeholders are filled in order, model first and key second.
     */
    private static final String GEMINI_API_ENDPOINT =
        "https://generativelanguage.googleapis.com/v1beta/models/%s:generateContent?key=%s";

    // regex pattern for finding json
    private static final Pattern JSON_PATTERN = Pattern.compile("\\{.*\\}", Pattern.DOTALL);

    public LightweightGeminiClient(AIDungeon plugin, String apiKey, String model, int timeout) {
        this.plugin = plugin;
        this.apiKey = apiKey;
        this.model = model;
        this.timeout = timeout;

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .build();
        // The lenient Gson instance is used both to read the response in extractTextFromResponse
        // and to serialize the request and the fallback.
        this.gson = new GsonBuilder().setLenient().create();
    }

    /**
     * Returns straight away; the future is completed later on whichever thread finishes the HTTP
     * pipeline.
     */
    public CompletableFuture<String> generateContent(String prompt) {
        CompletableFuture<String> future = new CompletableFuture<>();

        // The constructor's model stays in use unless a config manager exists and both the peak
        // and off-peak models are set, in which case the time-based choice wins.
        String currentModel = model;
        ConfigManager configManager = plugin.getConfigManager();
        if (configManager != null && configManager.getGeminiPeakHoursModel() != null && configManager.getGeminiOffPeakModel() != null) {
            currentModel = configManager.getCurrentGeminiModel();
            if (configManager.getConfig().getBoolean("debug.logApiCalls", false)) {
                plugin.getLogger().info("Using Gemini-Model: " + currentModel + (configManager.isWithinPeakHours() ? " (Peak hours)" : " (Off-peak hours)"));
            }
        }

        // This check comes after model selection, so the model debug line can still be logged when
        // the key is missing; no request is sent and the returned future is already failed.
        if (apiKey == null || apiKey.isEmpty()) {
            future.completeExceptionally(new RuntimeException("No Gemini API key provided"));
            return future;
        }

        // For example, model "m" and key "k" give ".../models/m:generateContent?key=k".
        String apiUrl = String.format(GEMINI_API_ENDPOINT, currentModel, apiKey);

        // Builds the shape {"contents":[{"parts":[{"text":prompt}]}]}, with generationConfig added
        // beside contents.
        JsonObject requestBody = new JsonObject();
        JsonArray contents = new JsonArray();

        JsonObject content = new JsonObject();
        JsonArray parts = new JsonArray();

        JsonObject part = new JsonObject();
        part.addProperty("text", prompt);
        parts.add(part);

        content.add("parts", parts);
        contents.add(content);
        requestBody.add("contents", contents);

        JsonObject generationConfig = new JsonObject();
        generationConfig.addProperty("temperature", 0.7);
        // Falls back to 2048 both when gemini.maxTokens is unset and when there is no config
        // manager.
        generationConfig.addProperty("maxOutputTokens",
            configManager != null ? configManager.getConfig().getInt("gemini.maxTokens", 2048) : 2048);
        requestBody.add("generationConfig", generationConfig);

        // Add language instruction
        if (configManager != null) {
            String language = configManager.getGeminiLanguage();
            if (language != null && !language.isEmpty()) {
                // The systemInstruction uses the same parts shape as the prompt and is sent only
                // for a non-null, non-empty language.
                JsonObject systemInstruction = new JsonObject();
                JsonArray systemParts = new JsonArray();
                JsonObject systemPart = new JsonObject();
                String languageInstruction = "Please respond in " + language + " language.";
                systemPart.addProperty("text", languageInstruction);
                systemParts.add(systemPart);
                systemInstruction.add("parts", systemParts);
                requestBody.add("systemInstruction", systemInstruction);

                if (configManager.getConfig().getBoolean("debug.logApiCalls", false)) {
                    plugin.getLogger().info("Setze Gemini-Sprache auf: " + language);
                }
            }
        }

        String requestBodyJson = gson.toJson(requestBody);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(timeout))
                .POST(HttpRequest.BodyPublishers.ofString(requestBodyJson))
                .build();

        plugin.getLogger().info("Sending request to Gemini API...");
        // Any failure, whether network, timeout, a non-200 status or parsing, skips the remaining
        // stages and goes to exceptionally. There the error normally arrives wrapped in a
        // CompletionException, which is what the returned future fails with.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    int statusCode = response.statusCode();
                    // Only status 200 is accepted; for any other status the response body goes
                    // into the exception message.
                    if (statusCode != 200) {
                        throw new RuntimeException("Gemini API-request failed with Statuscode: " + statusCode +
                                                  ", Antwort: " + response.body());
                    }
                    return response.body();
                })
                .thenApply(this::extractTextFromResponse)
                .thenApply(this::cleanAndEnsureValidJson)
                .thenAccept(future::complete)
                .exceptionally(e -> {
                    plugin.getLogger().log(Level.SEVERE, "Error calling Gemini API: ", e);
                    future.completeExceptionally(e);
                    return null;
                });

        return future;
    }

    /**
     * Reads only the first candidate and joins the text of its parts in order, so parts "{\"a\":"
     * and "1}" yield {"a":1}. Parts without text are skipped. A missing structure, a field of the
     * wrong JSON type or an empty result is logged and rethrown as a wrapped RuntimeException, so
     * the failure is logged once here and again in generateContent.
     */
    private String extractTextFromResponse(String response) {
        try {
            JsonObject jsonResponse = gson.fromJson(response, JsonObject.class);
            StringBuilder extractedText = new StringBuilder();

            if (jsonResponse.has("candidates")) {
                JsonArray candidates = jsonResponse.getAsJsonArray("candidates");
                if (candidates.size() > 0) {
                    JsonObject candidate = candidates.get(0).getAsJsonObject();
                    if (candidate.has("content")) {
                        JsonObject content = candidate.getAsJsonObject("content");
                        if (content.has("parts")) {
                            JsonArray parts = content.getAsJsonArray("parts");
                            for (int i = 0; i < parts.size(); i++) {
                                JsonObject part = parts.get(i).getAsJsonObject();
                                if (part.has("text")) {
                                    extractedText.append(part.get("text").getAsString());
                                }
                            }
                        }
                    }
                }
            }

            // Text is empty when candidates, content, parts or every text field is absent, or when
            // all text parts are empty strings.
            if (extractedText.length() == 0) {
                throw new RuntimeException("Could not extract text from Gemini API response: " + response);
            }

            return extractedText.toString();

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error parsing Gemini API response: ", e);
            throw new RuntimeException("Could not parse Gemini API response", e);
        }
    }

    /**
     * Reads the config manager without a null check, unlike generateContent.
     */
    private String cleanAndEnsureValidJson(String text) {
        if (plugin.getConfigManager().getConfig().getBoolean("debug.logApiCalls", false)) {
            plugin.getLogger().info("Extract text of Gemini API: " + text);
        }

        // The match is greedy and spans lines, running from the first { to the last }. For
        // example, "Here: {\"a\":{\"b\":1}} done" yields {"a":{"b":1}}, while two separate objects
        // in one reply are captured together with the text between them and usually fail to parse.
        Matcher jsonMatcher = JSON_PATTERN.matcher(text);
        if (jsonMatcher.find()) {
            String jsonCandidate = jsonMatcher.group(0);
            try {
                JsonElement element = JsonParser.parseString(jsonCandidate);
                // A candidate that parses but is not an object is not returned here; it falls
                // through to the whole-text attempt.
                if (element.isJsonObject()) {
                    return jsonCandidate;
                }
            } catch (JsonSyntaxException e) {
                plugin.getLogger().warning("Found JSON-like content, but it's not valid: " + e.getMessage());
            }
        }

        // otherwise, try to parse the whole text as json
        try {
            // This second attempt returns the text unchanged whenever the parser accepts it, so
            // the result is not guaranteed to be an object.
            JsonParser.parseString(text);
            return text;
        } catch (JsonSyntaxException e) {
            // use fallback json instead
            plugin.getLogger().warning("Received non-JSON response from Gemini API: " + e.getMessage());
            return createFallbackJson();
        }
    }

    // really simple json fallback when the api did something funky
    private String createFallbackJson() {
        JsonObject fallback = new JsonObject();
        JsonArray rooms = new JsonArray();

        // entrance room
        JsonObject entranceRoom = new JsonObject();
        entranceRoom.addProperty("roomType", "ENTRANCE");
        entranceRoom.addProperty("width", 7);
        entranceRoom.addProperty("height", 4);
        entranceRoom.addProperty("length", 7);

        JsonObject entrancePos = new JsonObject();
        entrancePos.addProperty("x", 0);
        entrancePos.addProperty("y", 0);
        entrancePos.addProperty("z", 0);
        entranceRoom.add("relativePosition", entrancePos);
        rooms.add(entranceRoom);

        // corridor room
        JsonObject corridorRoom = new JsonObject();
        corridorRoom.addProperty("roomType", "CORRIDOR");
        corridorRoom.addProperty("width", 3);
        corridorRoom.addProperty("height", 3);
        corridorRoom.addProperty("length", 8);

        JsonObject corridorPos = new JsonObject();
        corridorPos.addProperty("x", 2);
        corridorPos.addProperty("y", 0);
        corridorPos.addProperty("z", 7);
        corridorRoom.add("relativePosition", corridorPos);
        rooms.add(corridorRoom);

        // boss room
        JsonObject bossRoom = new JsonObject();
        bossRoom.addProperty("roomType", "BOSS");
        bossRoom.addProperty("width", 10);
        bossRoom.addProperty("height", 5);
        bossRoom.addProperty("length", 10);

        JsonObject bossPos = new JsonObject();
        bossPos.addProperty("x", -2);
        bossPos.addProperty("y", 0);
        bossPos.addProperty("z", 15);
        bossRoom.add("relativePosition", bossPos);
        rooms.add(bossRoom);

        // boss
        JsonObject boss = new JsonObject();
        boss.addProperty("name", "Dungeon Guardian");
        boss.addProperty("baseEntity", "ZOMBIE");
        boss.addProperty("health", 100);

        fallback.add("rooms", rooms);
        fallback.add("boss", boss);
        fallback.addProperty("description", "A simple dungeon with an entrance, corridor, and boss room.");

        // A new object is built and serialized on each call, so callers never share or alter one
        // fallback instance.
        return gson.toJson(fallback);
    }
}
