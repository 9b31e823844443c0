// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory: top (the opened one) over the player's own (bottom). Raw slots count top first. */
public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player, String title) {
        this.top = top; this.bottom = bottom; this.player = player; this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    public String getOriginalTitle() { return title; }
    public int countSlots() { return top.getSize() + 36; }
    public Inventory getInventory(int rawSlot) { return rawSlot < 0 || rawSlot >= countSlots() ? null : rawSlot < top.getSize() ? top : bottom; }
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int r = rawSlot - top.getSize();
        return r < 27 ? r + 9 : r - 27;
    }
    public ItemStack getItem(int rawSlot) { Inventory i = getInventory(rawSlot); return i == null ? null : i.getItem(convertSlot(rawSlot)); }
    public void setItem(int rawSlot, ItemStack item) { Inventory i = getInventory(rawSlot); if (i != null) i.setItem(convertSlot(rawSlot), item); }
    /**
     * The cursor is held in this view alone, while Bukkit's view reads and sets it on the player
     * through getItemOnCursor and setItemOnCursor.
     */
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { this.cursor = item; }
    public void close() { player.closeInventory(); }
}
