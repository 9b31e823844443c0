// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 boots/leggings/chestplate/helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
    private final HumanEntity owner;
    private int held;

    public PlayerInventory(HumanEntity owner) { super(null, 41, "Inventory"); this.owner = owner; }

    @Override public HumanEntity getHolder() { return owner; }
    @Override protected int storageSize() { return 36; }
    @Override public ItemStack[] getStorageContents() { return java.util.Arrays.copyOf(getContents(), 36); }

    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive"); held = slot; }
    public ItemStack getItemInMainHand() { ItemStack s = getItem(held); return s != null ? s : new ItemStack(Material.AIR); }
    public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    public ItemStack getItemInOffHand() { ItemStack s = getItem(40); return s != null ? s : new ItemStack(Material.AIR); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack i) { setItem(39, i); }
    public ItemStack getChestplate() { return getItem(38); }
    public void setChestplate(ItemStack i) { setItem(38, i); }
    public ItemStack getLeggings() { return getItem(37); }
    public void setLeggings(ItemStack i) { setItem(37, i); }
    public ItemStack getBoots() { return getItem(36); }
    public void setBoots(ItemStack i) { setItem(36, i); }
    public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }
}
