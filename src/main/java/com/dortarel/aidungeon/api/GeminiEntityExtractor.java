package com.dortarel.aidungeon.api;

import com.dortarel.aidungeon.AIDungeon;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GeminiEntityExtractor extracts entities from Gemini AI responses
 * and queues them for background reporting to the central API.
 * 
 * This system analyzes the raw responses from Gemini AI to identify
 * custom entities, mobs, potion effects, and other dungeon components.
 */
public class GeminiEntityExtractor {
    private static final Logger log = LoggerFactory.getLogger(GeminiEntityExtractor.class);
    
    private final AIDungeon plugin;
    private final EntityReportingSystem reportingSystem;
    private final Gson gson;
    
    // Known entity types to look for
    private static final String[] ENTITY_TYPES = {
        "MOB", "POTION_EFFECT", "ITEM", "BLOCK", "STRUCTURE", "BOSS"
    };
    
    /**
     * Creates a new GeminiEntityExtractor.
     * 
     * @param plugin The main plugin instance
     * @param reportingSystem The entity reporting system
     */
    public GeminiEntityExtractor(AIDungeon plugin, EntityReportingSystem reportingSystem) {
        this.plugin = plugin;
        this.reportingSystem = reportingSystem;
        this.gson = new Gson();
    }
    
    /**
     * Extracts and reports entities from a Gemini response.
     * 
     * @param geminiResponse The raw response from Gemini
     * @param dungeonTheme The theme of the dungeon
     * @param biome The biome where the dungeon is generated
     * @return List of extracted entities that were queued for reporting
     */
    public List<ExtractedEntity> extractEntities(String geminiResponse, String dungeonTheme, String biome) {
        List<ExtractedEntity> extractedEntities = new ArrayList<>();
        
        try {
            // Try to parse as JSON first
            JsonElement jsonElement;
            try {
                // A lenient parse of a single bare word gives a primitive instead of an exception.
                // Like JsonNull, it goes on to the keyword test.
                jsonElement = JsonParser.parseString(geminiResponse);
            } catch (JsonParseException e) {
                jsonElement = JsonNull.INSTANCE; // prose: the text extraction below
            }
            
            // Only objects and arrays are walked as JSON. Anything else reaches text extraction
            // only if it contains one of the lowercase keywords, matched case-sensitively, so a
            // response saying just "Mob" or only "block" yields nothing.
            if (jsonElement.isJsonObject()) {
                // Extract from structured JSON
                extractEntitiesFromStructuredResponse(jsonElement.getAsJsonObject(), dungeonTheme, biome, extractedEntities);
            } else if (jsonElement.isJsonArray()) {
                // Extract from each object of a top-level array, as from the objects of a nested one
                for (JsonElement element : jsonElement.getAsJsonArray()) {
                    if (element.isJsonObject()) {
                        extractEntitiesFromStructuredResponse(element.getAsJsonObject(), dungeonTheme, biome, extractedEntities);
                    }
                }
            } else if (geminiResponse.contains("entity") || geminiResponse.contains("mob") || 
                       geminiResponse.contains("potion") || geminiResponse.contains("effect") ||
                       geminiResponse.contains("item") || geminiResponse.contains("boss")) {
                // Try to extract from text response
                extractEntitiesFromTextResponse(geminiResponse, dungeonTheme, biome, extractedEntities);
            }
        } catch (Exception e) {
            // A null response also ends here, logged, with an empty list.
            log.error("Failed to extract entities from Gemini response", e);
        }
        
        // The list holds only entities that queueEntityReport accepted. Names skipped because
        // reporting is disabled, already reported or in flight are left out, so an empty list does
        // not mean nothing was found.
        return extractedEntities;
    }
    
    /**
     * Extracts entities from a structured JSON response.
     */
    private void extractEntitiesFromStructuredResponse(JsonObject jsonObject, String dungeonTheme, 
                                                      String biome, List<ExtractedEntity> extractedEntities) {
        // Look for entity sections
        for (String entityType : ENTITY_TYPES) {
            // These upper-case names are the entity_type that is stored and sent. The keys tried
            // are lowercase, lowercase plus "s", both with "custom_", and upper case with and
            // without "s"; MOB gives mob, mobs, custom_mob, custom_mobs, MOB, MOBS.
            String entityTypeKey = entityType.toLowerCase();
            String entitiesKey = entityTypeKey + "s";
            
            // Check various possible keys
            for (String possibleKey : new String[]{
                entityTypeKey, entitiesKey, "custom_" + entityTypeKey, "custom_" + entitiesKey, 
                entityType, entityType + "s"}) {
                
                // Several variants can be present at once and each is processed. Repeats of one
                // name are refused by queueEntityReport and are not listed twice.
                if (jsonObject.has(possibleKey)) {
                    JsonElement element = jsonObject.get(possibleKey);
                    
                    if (element.isJsonArray()) {
                        // Handle array of entities
                        JsonArray entities = element.getAsJsonArray();
                        for (JsonElement entityElement : entities) {
                            processEntityElement(entityElement, entityType, dungeonTheme, biome, extractedEntities);
                        }
                    } else if (element.isJsonObject()) {
                        // Handle single entity
                        processEntityElement(element, entityType, dungeonTheme, biome, extractedEntities);
                    }
                }
            }
        }
        
        // Recurse into nested objects and objects inside arrays
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            // This also walks into objects already handled as entities above, so an entity nested
            // inside another is found too; the depth follows the JSON nesting.
            if (entry.getValue().isJsonObject()) {
                extractEntitiesFromStructuredResponse(entry.getValue().getAsJsonObject(), 
                                                    dungeonTheme, biome, extractedEntities);
            } else if (entry.getValue().isJsonArray()) {
                JsonArray array = entry.getValue().getAsJsonArray();
                for (JsonElement element : array) {
                    if (element.isJsonObject()) {
                        extractEntitiesFromStructuredResponse(element.getAsJsonObject(), 
                                                            dungeonTheme, biome, extractedEntities);
                    }
                }
            }
        }
    }
    
    /**
     * Processes an entity element and queues it for reporting if it has a name.
     */
    private void processEntityElement(JsonElement entityElement, String entityType, 
                                     String dungeonTheme, String biome, List<ExtractedEntity> extractedEntities) {
        if (!entityElement.isJsonObject()) {
            return;
        }
        
        JsonObject entityObject = entityElement.getAsJsonObject();
        
        // Try to extract entity name
        String entityName = null;
        // The first present primitive wins, in this order, even if it is empty:
        // {"name":"","id":"x"} is skipped rather than named x. Numbers become text, so {"id":5} is
        // named "5".
        for (String nameField : new String[]{"name", "id", "identifier", "type", "key"}) {
            if (entityObject.has(nameField) && entityObject.get(nameField).isJsonPrimitive()) {
                entityName = entityObject.get(nameField).getAsString();
                break;
            }
        }
        
        if (entityName == null || entityName.isEmpty()) {
            return; // Can't identify the entity without a name
        }
        
        // Queue entity for reporting
        String entityData = gson.toJson(entityObject);
        boolean reported = reportingSystem.queueEntityReport(entityType, entityName, entityData, dungeonTheme, biome);
        
        if (reported) {
            extractedEntities.add(new ExtractedEntity(entityType, entityName, entityData));
        }
    }
    
    /**
     * Extracts entities from a text response when it is not a JSON object.
     */
    private void extractEntitiesFromTextResponse(String response, String dungeonTheme, 
                                               String biome, List<ExtractedEntity> extractedEntities) {
        Map<String, Map<String, String>> potentialEntities = new HashMap<>();
        
        for (String entityType : ENTITY_TYPES) {
            potentialEntities.put(entityType, new HashMap<>());
        }
        
        // Split by newlines and look for entity mentions
        String[] lines = response.split("\\n");
        for (String line : lines) {
            // trim also drops the \r left when CRLF text is split on \n.
            line = line.trim();
            if (line.isEmpty()) continue;
            
            // Check for entity type mentions
            for (String entityType : ENTITY_TYPES) {
                String lowerEntityType = entityType.toLowerCase();
                // This is a plain substring match on the lowercase type. "blocked" counts as
                // BLOCK, and "potion effect" with a space does not match POTION_EFFECT. A line
                // that mentions several types is queued once for each of them.
                if (line.toLowerCase().contains(lowerEntityType) || 
                    line.toLowerCase().contains(lowerEntityType + "s")) {
                    
                    // Try to extract the entity name
                    String entityName = extractEntityName(line, lowerEntityType);
                    if (entityName != null && !entityName.isEmpty()) {
                        // Create a simple JSON object for the entity
                        JsonObject entityData = new JsonObject();
                        entityData.addProperty("name", entityName);
                        entityData.addProperty("description", line);
                        entityData.addProperty("source", "text_extraction");
                        
                        // Queue for reporting
                        boolean reported = reportingSystem.queueEntityReport(
                            entityType, entityName, entityData.toString(), dungeonTheme, biome);
                        
                        if (reported) {
                            extractedEntities.add(new ExtractedEntity(entityType, entityName, entityData.toString()));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Attempts to extract an entity name from a line of text.
     */
    private String extractEntityName(String line, String entityTypeHint) {
        // Look for quoted names
        int quoteStart = line.indexOf('"');
        // With no quote, quoteStart is -1 and this search from 0 also gives -1. A single quote
        // leaves quoteEnd at -1. Both cases fall through to the next pattern.
        int quoteEnd = line.indexOf('"', quoteStart + 1);
        
        if (quoteStart >= 0 && quoteEnd > quoteStart) {
            // Empty quotes give "", which the caller drops without trying the later patterns.
            return line.substring(quoteStart + 1, quoteEnd).trim();
        }
        
        // Look for "Name:" pattern
        int nameIndex = line.toLowerCase().indexOf("name:");
        if (nameIndex >= 0) {
            // 5 is the length of "name:". The search ignores case, but the name keeps its case.
            String afterName = line.substring(nameIndex + 5).trim();
            // The name ends at the first comma if there is one, else the first period, else the
            // first colon, chosen by kind and not by position. "Name: Dr. Bones, fast" gives "Dr.
            // Bones", and "Name: Frost Wraith. Cold" gives "Frost Wraith".
            int endOfName = afterName.indexOf(',');
            if (endOfName < 0) endOfName = afterName.indexOf('.');
            if (endOfName < 0) endOfName = afterName.indexOf(':');
            if (endOfName < 0) endOfName = afterName.length();
            
            return afterName.substring(0, endOfName).trim();
        }
        
        // Look for entity type followed by colon
        int typeIndex = line.toLowerCase().indexOf(entityTypeHint + ":");
        if (typeIndex >= 0) {
            String afterType = line.substring(typeIndex + entityTypeHint.length() + 1).trim();
            int endOfName = afterType.indexOf(',');
            if (endOfName < 0) endOfName = afterType.indexOf('.');
            if (endOfName < 0) endOfName = afterType.indexOf(':');
            if (endOfName < 0) endOfName = afterType.length();
            
            return afterType.substring(0, endOfName).trim();
        }
        
        // Look for a dash followed by a space
        int dashIndex = line.indexOf("- ");
        // "- " may sit anywhere in the line, and here the colon is looked for first: "- Goblin
        // King: a fast mob" gives "Goblin King".
        if (dashIndex >= 0) {
            String afterDash = line.substring(dashIndex + 2).trim();
            
            // If it starts with the entity type, skip that
            if (afterDash.toLowerCase().startsWith(entityTypeHint + ":")) {
                afterDash = afterDash.substring(entityTypeHint.length() + 1).trim();
            }
            
            // Get until first colon, comma, or period
            int endOfName = afterDash.indexOf(':');
            if (endOfName < 0) endOfName = afterDash.indexOf(',');
            if (endOfName < 0) endOfName = afterDash.indexOf('.');
            if (endOfName < 0) endOfName = afterDash.length();
            
            return afterDash.substring(0, endOfName).trim();
        }
        
        // Look for any word that starts with a capital letter (likely a proper noun)
        String[] words = line.split("\\s+");
        // The first word is never taken, and only one word is returned. "A mob called Grok!
        // appears" gives "Grok". Stripping everything but ASCII letters and digits can leave "",
        // which the caller drops.
        for (int i = 1; i < words.length; i++) { // Skip the first word
            String word = words[i];
            if (!word.isEmpty() && Character.isUpperCase(word.charAt(0))) {
                return word.replaceAll("[^a-zA-Z0-9]", ""); // Remove punctuation
            }
        }
        
        return null; // Couldn't extract a name
    }
    
    /**
     * Represents an extracted entity with its type, name, and data.
     */
    public static class ExtractedEntity {
        private final String type;
        private final String name;
        private final String data;
        
        public ExtractedEntity(String type, String name, String data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }
        
        public String getType() {
            return type;
        }
        
        public String getName() {
            return name;
        }
        
        public String getData() {
            return data;
        }
        
        @Override
        public String toString() {
            // This uses the same "type:name" form as the reporting queue key.
            return type + ":" + name;
        }
    }
}
