// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
