// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

import org.bukkit.util.Vector;

public enum BlockFace {
    /**
     * Only the six axis faces and SELF exist in this stub, whereas Bukkit's BlockFace also has
     * diagonal faces such as NORTH_EAST.
     */
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0), SELF(0, 0, 0);

    private final int modX, modY, modZ;

    BlockFace(int x, int y, int z) { modX = x; modY = y; modZ = z; }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }
    public Vector getDirection() { return new Vector(modX, modY, modZ); }
    public BlockFace getOppositeFace() {
        return switch (this) { case NORTH -> SOUTH; case SOUTH -> NORTH; case EAST -> WEST; case WEST -> EAST; case UP -> DOWN; case DOWN -> UP; default -> SELF; };
    }
}
