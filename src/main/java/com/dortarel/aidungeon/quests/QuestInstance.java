package com.dortarel.aidungeon.quests;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.bukkit.entity.Player;

/**
 * Represents a quest instance that can be attached to NPCs.
 */
@Data
public class QuestInstance {
    private final int questId;
    private final int dungeonId;
    private final String title;
    private final String description;
    private final String questType;
    private UUID villagerUuid;
    private boolean completed;
    private List<QuestTask> tasks = new ArrayList<>();

    public QuestInstance(int questId, int dungeonId, String title, String description, String questType) {
        this.questId = questId;
        this.dungeonId = dungeonId;
        this.title = title;
        this.description = description;
        this.questType = questType;
    }

    /**
     * Adds a task to this quest
     * 
     * @param task The task to add
     */
    public void addTask(QuestTask task) {
        this.tasks.add(task);
    }

    /**
     * Checks if all tasks are completed
     * 
     * @return True if all tasks are completed
     */
    public boolean areAllTasksCompleted() {
        // A quest with no tasks never counts as complete, so checkCompletion cannot finish it.
        if (tasks.isEmpty())
            return false;

        for (QuestTask task : tasks) {
            if (!task.isCompleted()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the percentage of completion
     * 
     * @return Percentage of tasks completed
     */
    public int getCompletionPercentage() {
        if (tasks.isEmpty())
            return 0;

        int completedCount = 0;
        for (QuestTask task : tasks) {
            if (task.isCompleted()) {
                completedCount++;
            }
        }

        // Float division, then truncation. One of three tasks done gives 33 and two of three give
        // 66. The result is 100 only when every task is done.
        return (int) (completedCount * 100.0F / tasks.size());
    }

    /**
     * Gets a specific task by index
     * 
     * @param index The index of the task to retrieve
     * @return The task, or null if the index is invalid
     */
    public QuestTask getTask(int index) {
        if (index >= 0 && index < tasks.size()) {
            return tasks.get(index);
        }
        return null;
    }

    /**
     * Updates the progress of a task
     * 
     * @param taskId   The task ID
     * @param progress The progress value passed to the task
     */
    public void updateTaskProgress(int taskId, int progress) {
        for (QuestTask task : tasks) {
            if (task.getTaskId() == taskId) {
                // Only the first task with a matching ID is updated. An unknown ID does nothing.
                task.updateProgress(progress);
                break;
            }
        }
    }

    /**
     * Completes a task
     * 
     * @param taskId The task ID to complete
     */
    public void completeTask(int taskId) {
        for (QuestTask task : tasks) {
            if (task.getTaskId() == taskId) {
                task.setCompleted(true);
                break;
            }
        }
    }

    /**
     * Checks if the quest is completed and updates its status
     *
     * @return True if the quest is newly completed
     */
    public boolean checkCompletion() {
        boolean allCompleted = areAllTasksCompleted();
        // Returns true only on the first call that sees every task done. Later calls return false
        // because completed stays set, and nothing here resets it.
        if (allCompleted && !completed) {
            completed = true;
            return true;
        }
        return false;
    }

    /**
     * Sends the quest info to a player
     * 
     * @param player The player to display info to
     */
    public void displayQuestInfo(Player player) {
        // § starts a Minecraft colour or format code.
        player.sendMessage("§6§l===== Quest: " + title + " =====");
        player.sendMessage("§e" + description);
        player.sendMessage("§7Type: " + questType);
        player.sendMessage("§7Progress: " + getCompletionPercentage() + "%");

        player.sendMessage("§7Tasks:");
        for (int i = 0; i < tasks.size(); i++) {
            QuestTask task = tasks.get(i);
            String taskStatus = task.isCompleted() ? "§a✓" : "§c✗";
            // Shown numbers are 1-based, while getTask takes 0-based indexes.
            player.sendMessage(taskStatus + " §f" + (i + 1) + ". " + task.getDescription());
        }
    }

    /**
     * Gets the next incomplete task
     * 
     * @return The first uncompleted task, or null if all are done
     */
    public QuestTask getNextIncompleteTask() {
        for (QuestTask task : tasks) {
            if (!task.isCompleted()) {
                return task;
            }
        }
        return null;
    }
}
