// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;

/** Slots holding copies of the items put in (as a server does). */
public class Inventory implements Iterable<ItemStack> {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        // Any size from 1 to 54 is accepted here, while Bukkit's createInventory with a size
        // demands a multiple of 9.
        if (size <= 0 || size > 54) throw new IllegalArgumentException("Invalid inventory size " + size);
        this.holder = holder; this.title = title; this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    /** Stand-in: the title it was created with (Bukkit shows it on the view). */
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }
    /**
     * Fixed at 64 in this stub, with no setter, while Bukkit's Inventory can change it with
     * setMaxStackSize.
     */
    public int getMaxStackSize() { return 64; }

    public synchronized ItemStack getItem(int index) { return slots[index]; }
    public synchronized void setItem(int index, ItemStack item) { slots[index] = item == null || item.getType().isAir() ? null : item.clone(); }
    public synchronized ItemStack[] getContents() { return slots.clone(); }
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }
    public ItemStack[] getStorageContents() { return getContents(); }

    protected int storageSize() { return slots.length; }

    /** Adds the items (merging into similar stacks, then into empty slots); returns what did not fit by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            if (it == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = it.getAmount(), max = Math.min(it.getMaxStackSize(), getMaxStackSize());
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                ItemStack cur = slots[s];
                if (cur != null && cur.isSimilar(it) && cur.getAmount() < max) {
                    int add = Math.min(max - cur.getAmount(), remaining);
                    cur.setAmount(cur.getAmount() + add);
                    remaining -= add;
                }
            }
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = it.clone();
                    put.setAmount(Math.min(max, remaining));
                    slots[s] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) { ItemStack l = it.clone(); l.setAmount(remaining); left.put(i, l); }
        }
        return left;
    }

    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int remaining = items[i].getAmount();
            for (int s = 0; s < slots.length && remaining > 0; s++) {
                ItemStack cur = slots[s];
                if (cur != null && cur.isSimilar(items[i])) {
                    int take = Math.min(cur.getAmount(), remaining);
                    remaining -= take;
                    if (take == cur.getAmount()) slots[s] = null; else cur.setAmount(cur.getAmount() - take);
                }
            }
            if (remaining > 0) { ItemStack l = items[i].clone(); l.setAmount(remaining); left.put(i, l); }
        }
        return left;
    }

    public synchronized boolean contains(Material m) { return first(m) >= 0; }
    public synchronized boolean contains(Material m, int amount) {
        int n = 0;
        for (ItemStack s : slots) if (s != null && s.getType() == m) n += s.getAmount();
        return n >= amount;
    }
    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        int n = 0;
        for (ItemStack s : slots) if (s != null && s.isSimilar(item)) n += s.getAmount();
        return n >= amount;
    }
    public synchronized int first(Material m) { for (int i = 0; i < slots.length; i++) if (slots[i] != null && slots[i].getType() == m) return i; return -1; }
    public synchronized int firstEmpty() { for (int i = 0; i < storageSize(); i++) if (slots[i] == null) return i; return -1; }
    public synchronized boolean isEmpty() { for (ItemStack s : slots) if (s != null) return false; return true; }
    public synchronized void clear() { java.util.Arrays.fill(slots, null); }
    public synchronized void clear(int index) { slots[index] = null; }

    public List<HumanEntity> getViewers() {
        List<HumanEntity> out = new ArrayList<>();
        if (Bukkit.getServer() != null)
            for (Player p : Bukkit.getServer().getOnlinePlayers())
                if (p.getOpenInventory() != null && p.getOpenInventory().getTopInventory() == this) out.add(p);
        return out;
    }

    /**
     * This iterates a snapshot of the slots, so changes made while iterating are not seen.
     * Bukkit's iterator is a ListIterator that reads the live slots and can set them.
     */
    public java.util.Iterator<ItemStack> iterator() { return java.util.Arrays.asList(getContents()).iterator(); }
    @Override public String toString() { return "Inventory{" + title + ", size=" + slots.length + "}"; }
}
