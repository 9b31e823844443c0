package com.dortarel.aidungeon.model;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.Data;

/**
 * Represents a player's progress in a specific dungeon
 */
@Data
public class PlayerProgress {
    private int id;
    private UUID playerUuid;
    private int dungeonId;
    /**
     * Compared against 100.0 in hasCompletedDungeon, so any value at or above that counts as
     * completed.
     */
    private double explorationPercent;
    private LocalDateTime lastVisit;
    
    /**
     * Checks if the player has completed the dungeon
     * 
     * @return true if the player has explored 100% of the dungeon
     */
    public boolean hasCompletedDungeon() {
        return explorationPercent >= 100.0;
    }
}
