package com.dortarel.aidungeon.gemini;

import lombok.Data;

/**
 * Dungeon design returned by the Gemini API for a biome.
 */
@Data
public class DungeonGenerationResponse {
    private String theme;
    private String structure;
    private String orientation;
    private String description;
    private String[] rooms;
    /**
     * This nested Boss holds only name, type and abilities, fewer fields than
     * BossGenerationResponse has.
     */
    private Boss boss;

    /**
     * The boss guarding the dungeon.
     */
    @Data
    public static class Boss {
        private String name;
        private String type;
        private String[] abilities;
    }
}
