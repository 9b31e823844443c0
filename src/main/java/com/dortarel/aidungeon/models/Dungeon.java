package com.dortarel.aidungeon.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A generated dungeon, as stored in the dungeons table.
 * The location (world, x, y, z) is the place in the overworld the dungeon belongs to;
 * worldUuid holds the name of the dungeon's own world.
 */
@Data
public class Dungeon {
    private int id;
    private UUID uuid;
    private String locationWorld;
    private String worldUuid;
    private String name;
    private String theme;
    private String biome;
    private int x;
    private int y;
    private int z;
    private long creationTime;
    private long lastAccessed;
    private boolean fullyExplored;
    private boolean collapsed;
    private long collapseTime;
    private UUID bossUuid;
    private List<Room> rooms = new ArrayList<>();

    /**
     * Gets the dungeon's place in the overworld.
     * @return The location, with a null world when that world is not loaded
     */
    public Location getLocation() {
        return new Location(Bukkit.getWorld(locationWorld), x, y, z);
    }

    /**
     * Gets the dungeon's state: Collapsed, Explored or Active.
     * @return The status text
     */
    public String getStatus() {
        // Collapsed outranks Explored, so a fully explored dungeon that collapsed reads Collapsed.
        return collapsed ? "Collapsed" : fullyExplored ? "Explored" : "Active";
    }

    public int getRoomCount() {
        return rooms.size();
    }

    public int getDiscoveredRoomCount() {
        return (int) rooms.stream().filter(Room::isDiscovered).count();
    }

    /**
     * Gets the share of rooms discovered.
     * @return The percentage, 0 to 100
     */
    public float getExplorationProgress() {
        // An empty room list gives 0 rather than dividing by zero. Otherwise the percentage is
        // rounded, e.g. 3 of 8 rooms gives 300/8 = 37.5, which becomes 38.
        return rooms.isEmpty() ? 0 : Math.round(getDiscoveredRoomCount() * 100f / rooms.size());
    }

    /**
     * Gets the room holding the boss.
     * @return The boss room, or null if the dungeon has none
     */
    public Room getBossRoom() {
        // If several rooms are marked as holding the boss, the first in list order is returned.
        return rooms.stream().filter(Room::isContainsBoss).findFirst().orElse(null);
    }

    /**
     * A boss is defeated once its UUID has been cleared from the dungeon.
     * @return true if the dungeon's boss no longer lives
     */
    public boolean isBossDefeated() {
        return bossUuid == null;
    }

    public String getFormattedTheme() {
        return format(theme);
    }

    public String getFormattedBiome() {
        return format(biome);
    }

    public String getFormattedCreationTime() {
        return formatTime(creationTime);
    }

    public String getFormattedLastAccessedTime() {
        return formatTime(lastAccessed);
    }

    public String getFormattedCollapseTime() {
        return formatTime(collapseTime);
    }

    private static String formatTime(long time) {
        // A time of 0 or less means the time was never set. A new formatter is built on every call
        // because SimpleDateFormat is not thread-safe.
        return time <= 0 ? "Never" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    /**
     * Turns an identifier such as "DARK_FOREST" or "ancient_crypt" into "Dark Forest" or "Ancient Crypt".
     */
    static String format(String text) {
        if (text == null || text.isEmpty()) {
            // Input made only of separators, such as "__", gets past this check and yields an
            // empty string, not "Unknown".
            return "Unknown";
        }
        StringBuilder result = new StringBuilder();
        // The text is lowercased before splitting on runs of underscores or whitespace. A leading
        // separator yields an empty first word, which the check below skips, e.g. "_boss__room"
        // becomes "Boss Room".
        for (String word : text.toLowerCase().split("[_\\s]+")) {
            if (!word.isEmpty()) {
                result.append(result.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
