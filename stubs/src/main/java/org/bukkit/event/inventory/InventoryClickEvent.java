// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The constructor takes no slot type or inventory action, unlike Bukkit's. As in Bukkit,
 * cancelling sets the result to DENY, and un-cancelling sets it back to DEFAULT.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final int rawSlot;
    private final ClickType click;
    private Result result = Result.DEFAULT;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { super(view); this.rawSlot = rawSlot; this.click = click; }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return transaction.getItem(rawSlot); }
    public void setCurrentItem(ItemStack item) { transaction.setItem(rawSlot, item); }
    public ItemStack getCursor() { return transaction.getCursor(); }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Result getResult() { return result; }
    public void setResult(Result r) { result = r; }
    public boolean isCancelled() { return result == Result.DENY; }
    public void setCancelled(boolean cancel) { result = cancel ? Result.DENY : Result.DEFAULT; }
}
