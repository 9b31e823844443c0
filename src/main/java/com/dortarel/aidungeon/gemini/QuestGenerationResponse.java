package com.dortarel.aidungeon.gemini;

import lombok.Data;

/**
 * Quest returned by the Gemini API for a dungeon theme.
 */
@Data
public class QuestGenerationResponse {
    private String title;
    private String description;
    private String questType;
    /**
     * tasks is null until set, so check it before looping.
     */
    private Task[] tasks;
    private Dialogue dialogue;

    /**
     * One task of the quest.
     */
    @Data
    public static class Task {
        private String description;
        private String type;
        private String target;
        /**
         * A primitive, so it is 0 until set and never null.
         */
        private int amount;
    }

    /**
     * What the quest giver says.
     */
    @Data
    public static class Dialogue {
        private String greeting;
        private String acceptance;
        private String progress;
        private String completion;
    }
}
