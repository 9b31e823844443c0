package com.dortarel.aidungeon.models;

import lombok.Data;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * A room of a dungeon, as stored in the rooms table.
 */
@Data
public class Room {
    private int id;
    private int dungeonId;
    private String roomType;
    private int xMin;
    private int yMin;
    private int zMin;
    private int xMax;
    private int yMax;
    private int zMax;
    private boolean discovered;
    private boolean containsBoss;
    private boolean containsLoot;

    /**
     * Gets the point in the middle of the room, standing on its floor.
     * @param worldName The world the room is in
     * @return The center location
     */
    public Location getCenter(String worldName) {
        // The bounds are block coordinates; +0.5 puts the point in the middle of a block, e.g.
        // xMin 10 and xMax 20 give 15.5. yMin + 1 stands on the floor block.
        return new Location(Bukkit.getWorld(worldName), (xMin + xMax) / 2.0 + 0.5, yMin + 1, (zMin + zMax) / 2.0 + 0.5);
    }

    /**
     * Gets the room type in a readable form, e.g. "boss_chamber" becomes "Boss Chamber".
     * @return The formatted room type
     */
    public String getFormattedRoomType() {
        return Dungeon.format(roomType);
    }
}
