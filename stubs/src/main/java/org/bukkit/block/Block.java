// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.metadata.MetadataStore;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

/** A view of one position in a world; what was set there is kept in the world's {@link Cell} map. */
public class Block implements Metadatable {
    /** What the stand-in world stores for an explicitly touched position. */
    public static class Cell {
        public Material type;          // null: the world's generated block
        public BlockData data;
        public final MetadataStore metadata = new MetadataStore();
        public Inventory inventory;    // chests
        public String[] lines;         // signs
        public org.bukkit.entity.EntityType spawnedType; // spawners
        public int[] spawnerSettings;  // minDelay, maxDelay, count, maxNearby, playerRange
    }

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Location getLocation(Location loc) {
        if (loc != null) { loc.setWorld(world); loc.setX(x); loc.setY(y); loc.setZ(z); loc.setYaw(0); loc.setPitch(0); }
        return loc;
    }
    public Cell cell(boolean create) { return world.cellAt(x, y, z, create); }

    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { setType(type, true); }
    public void setType(Material type, boolean applyPhysics) { setBlockData(type.createBlockData(), applyPhysics); }

    public BlockData getBlockData() {
        Cell c = cell(false);
        if (c != null && c.type != null && c.data != null) return c.data.clone();
        return getType().createBlockData();
    }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * The applyPhysics flag is ignored here, so no physics updates run; Bukkit applies physics to
     * neighbouring blocks when it is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockAt(x, y, z, data); }

    public BlockState getState() { return BlockState.of(this); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }
    public Block getRelative(BlockFace face, int distance) { return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType().isLiquid(); }
    public boolean isPassable() { return !getType().isSolid(); }
    public Biome getBiome() { return world.getBiome(x, y, z); }
    public void setBiome(Biome biome) { world.setBiome(x, y, z, biome); }
    /**
     * This stub only sets the block to air and drops nothing, whereas Bukkit also drops the
     * block's items.
     */
    public boolean breakNaturally() { if (isEmpty()) return false; setType(Material.AIR); return true; }

    public void setMetadata(String key, MetadataValue value) { cell(true).metadata.setMetadata(key, value); }
    public List<MetadataValue> getMetadata(String key) { Cell c = cell(false); return c == null ? new java.util.ArrayList<>() : c.metadata.getMetadata(key); }
    public boolean hasMetadata(String key) { Cell c = cell(false); return c != null && c.metadata.hasMetadata(key); }
    public void removeMetadata(String key, Plugin owningPlugin) { Cell c = cell(false); if (c != null) c.metadata.removeMetadata(key, owningPlugin); }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
