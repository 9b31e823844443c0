// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest; its inventory is the live one kept at the block. */
public class Chest extends BlockState implements InventoryHolder {
    Chest(Block block) { super(block); }

    public Inventory getInventory() {
        Block.Cell c = block.cell(true);
        synchronized (c) {
            if (c.inventory == null) c.inventory = new Inventory(this, 27, "Chest");
            return c.inventory;
        }
    }
    public Inventory getBlockInventory() { return getInventory(); }
    /**
     * Returns the live inventory, unlike Bukkit's snapshot copy.
     */
    public Inventory getSnapshotInventory() { return getInventory(); }
}
