// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.plugin.Plugin;

/** A snapshot of a block; {@link #update()} writes it back. Subclasses by material: Chest, Sign, CreatureSpawner. */
public class BlockState implements Metadatable {
    protected final Block block;
    protected Material type;
    protected BlockData data;

    protected BlockState(Block block) { this.block = block; this.data = block.getBlockData(); this.type = data.getMaterial(); }

    static BlockState of(Block b) {
        String n = b.getType().name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return new Chest(b);
        if (n.endsWith("_SIGN")) return new Sign(b);
        if (n.equals("SPAWNER")) return new CreatureSpawner(b);
        return new BlockState(b);
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; this.data = type.createBlockData(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); this.type = data.getMaterial(); }
    public boolean isPlaced() { return true; }

    public boolean update() { return update(false); }
    public boolean update(boolean force) { return update(force, true); }
    /**
     * The applyPhysics flag is ignored here; Bukkit applies physics when writing the state back if
     * it is true.
     */
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setBlockData(data);
        } else if (!data.equals(block.getBlockData())) {
            block.setBlockData(data);
        }
        applyTo(block.cell(true));
        return true;
    }
    protected void applyTo(Block.Cell cell) {}

    public void setMetadata(String key, MetadataValue value) { block.setMetadata(key, value); }
    public java.util.List<MetadataValue> getMetadata(String key) { return block.getMetadata(key); }
    public boolean hasMetadata(String key) { return block.hasMetadata(key); }
    public void removeMetadata(String key, Plugin plugin) { block.removeMetadata(key, plugin); }
}
