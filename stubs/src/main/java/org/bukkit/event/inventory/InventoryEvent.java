// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;
    public InventoryEvent(InventoryView transaction) { this.transaction = transaction; }
    /** The top inventory of the view. */
    public Inventory getInventory() { return transaction.getTopInventory(); }
    public InventoryView getView() { return transaction; }
    /**
     * Only this view's player, where Bukkit lists every viewer of the top inventory.
     */
    public List<HumanEntity> getViewers() { return List.of(transaction.getPlayer()); }
}
