// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    protected volatile InventoryView openView;

    protected HumanEntity(EntityType type, Location loc, UUID uuid) { super(type, loc, uuid); }

    public PlayerInventory getInventory() { return inventory; }

    /** Opens the inventory (closing the one open before, with its InventoryCloseEvent). */
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        String title = inv.getTitle() != null ? inv.getTitle() : "Container";
        openView = new InventoryView(inv, inventory, this, title);
        return openView;
    }
    /** The open view, or null when only the player's own inventory is shown. */
    public InventoryView getOpenInventory() { return openView; }
    public void closeInventory() {
        InventoryView v = openView;
        if (v == null) return;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(v));
        if (openView == v) openView = null;
    }
    public ItemStack getItemOnCursor() { return openView == null || openView.getCursor() == null ? new ItemStack(org.bukkit.Material.AIR) : openView.getCursor(); }
    /**
     * Ignored here when no view is open; Bukkit keeps a cursor on the player's own crafting view
     * too.
     */
    public void setItemOnCursor(ItemStack item) { if (openView != null) openView.setCursor(item); }
}
