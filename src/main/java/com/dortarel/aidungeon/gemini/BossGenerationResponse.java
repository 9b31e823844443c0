package com.dortarel.aidungeon.gemini;

import lombok.Data;

/**
 * Boss details returned by the Gemini API for a theme and biome.
 */
@Data
public class BossGenerationResponse {
    private String name;
    private String type;
    private String[] abilities;
    private String backstory;
    private String[] equipment;
    private String difficulty;
}
