// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;
    private int minDelay = 200, maxDelay = 800, count = 4, maxNearby = 6, playerRange = 16;

    CreatureSpawner(Block block) {
        super(block);
        Block.Cell c = block.cell(false);
        if (c != null) {
            spawnedType = c.spawnedType;
            if (c.spawnerSettings != null) { int[] s = c.spawnerSettings; minDelay = s[0]; maxDelay = s[1]; count = s[2]; maxNearby = s[3]; playerRange = s[4]; }
        }
    }

    public EntityType getSpawnedType() { return spawnedType; }
    public void setSpawnedType(EntityType type) { this.spawnedType = type; }
    public int getMinSpawnDelay() { return minDelay; }
    /**
     * Any value is accepted here, whereas Bukkit rejects a minimum delay greater than the current
     * maximum delay.
     */
    public void setMinSpawnDelay(int d) { minDelay = d; }
    public int getMaxSpawnDelay() { return maxDelay; }
    public void setMaxSpawnDelay(int d) { maxDelay = d; }
    public int getSpawnCount() { return count; }
    public void setSpawnCount(int c) { count = c; }
    public int getMaxNearbyEntities() { return maxNearby; }
    public void setMaxNearbyEntities(int m) { maxNearby = m; }
    public int getRequiredPlayerRange() { return playerRange; }
    public void setRequiredPlayerRange(int r) { playerRange = r; }
    @Override protected void applyTo(Block.Cell cell) {
        cell.spawnedType = spawnedType;
        cell.spawnerSettings = new int[] {minDelay, maxDelay, count, maxNearby, playerRange};
    }
}
