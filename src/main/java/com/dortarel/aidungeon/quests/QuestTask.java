package com.dortarel.aidungeon.quests;

import lombok.Data;

/**
 * Represents a single task within a quest
 */
@Data
public class QuestTask {
    private final int taskId;
    private final String description;
    private final String taskType;
    private final String target;
    private final int amount;
    private int currentProgress;
    private boolean completed;
    
    public QuestTask(int taskId, String description, String taskType, String target, int amount) {
        this.taskId = taskId;
        this.description = description;
        this.taskType = taskType;
        this.target = target;
        this.amount = amount;
        this.currentProgress = 0;
        this.completed = false;
    }
    
    /**
     * Update the progress of this task
     * 
     * @param progress The new progress value
     */
    public void updateProgress(int progress) {
        // The value is not clamped. Once completed is set, a lower progress does not clear it.
        this.currentProgress = progress;
        if (this.currentProgress >= this.amount) {
            this.completed = true;
        }
    }
    
    /**
     * Increment progress by 1
     */
    public void incrementProgress() {
        this.currentProgress++;
        if (this.currentProgress >= this.amount) {
            this.completed = true;
        }
    }
    
    /**
     * Get the progress percentage
     * 
     * @return The progress as a percentage (0-100)
     */
    public int getProgressPercentage() {
        // Guards against division by zero. An amount of zero or less reports 100 only if the task
        // is marked completed.
        if (amount <= 0) {
            return completed ? 100 : 0;
        }
        // The result is truncated and can exceed 100. For example, 2 of 3 gives 66 and 5 of 3
        // gives 166.
        return (int) ((currentProgress * 100.0f) / amount);
    }
    
    /**
     * Get the progress as a string
     * 
     * @return The progress as a formatted string (e.g. "2/3")
     */
    public String getProgressString() {
        return currentProgress + "/" + amount;
    }
    
    /**
     * Check if this task matches a target
     * 
     * @param targetName The target name to check
     * @return true if it matches, false otherwise
     */
    public boolean matchesTarget(String targetName) {
        // The match is case-insensitive and by substring. A target of "zombie" also matches
        // "zombie_villager", and "*" matches any non-null name.
        if (target == null || targetName == null) {
            return false;
        }
        
        // Check for exact match or partial match
        return targetName.equalsIgnoreCase(target) || 
               targetName.toLowerCase().contains(target.toLowerCase()) ||
               target.equals("*"); // Wildcard to match anything
    }
    
    /**
     * Create a clone of this quest task
     * 
     * @return A new quest task with the same properties
     */
    @Override
    public QuestTask clone() {
        // Builds the copy through the constructor instead of super.clone, then copies the progress
        // state across.
        QuestTask clone = new QuestTask(taskId, description, taskType, target, amount);
        clone.setCurrentProgress(this.currentProgress);
        clone.setCompleted(this.completed);
        return clone;
    }
}
