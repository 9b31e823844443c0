// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Entity;

/**
 * A standalone class that keeps its own slot and drop-chance maps, unlike Bukkit, where
 * EntityEquipment is an interface whose server implementation reads and writes the entity itself.
 */
public class EntityEquipment {
    private final Entity holder;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    public EntityEquipment(Entity holder) { this.holder = holder; }

    public Entity getHolder() { return holder; }
    public synchronized ItemStack getItem(EquipmentSlot slot) { ItemStack s = items.get(slot); return s == null ? new ItemStack(Material.AIR) : s.clone(); }
    public synchronized void setItem(EquipmentSlot slot, ItemStack item) { if (item == null || item.getType().isAir()) items.remove(slot); else items.put(slot, item.clone()); }
    public synchronized float getDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }
    public synchronized void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack i) { setItem(EquipmentSlot.HAND, i); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    public void setItemInOffHand(ItemStack i) { setItem(EquipmentSlot.OFF_HAND, i); }
    public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack i) { setItem(EquipmentSlot.HEAD, i); }
    public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    public void setChestplate(ItemStack i) { setItem(EquipmentSlot.CHEST, i); }
    public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    public void setLeggings(ItemStack i) { setItem(EquipmentSlot.LEGS, i); }
    public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
    public void setBoots(ItemStack i) { setItem(EquipmentSlot.FEET, i); }
    public ItemStack[] getArmorContents() { return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()}; }

    public void setItemInMainHandDropChance(float c) { setDropChance(EquipmentSlot.HAND, c); }
    public float getItemInMainHandDropChance() { return getDropChance(EquipmentSlot.HAND); }
    public void setHelmetDropChance(float c) { setDropChance(EquipmentSlot.HEAD, c); }
    public void setChestplateDropChance(float c) { setDropChance(EquipmentSlot.CHEST, c); }
    public void setLeggingsDropChance(float c) { setDropChance(EquipmentSlot.LEGS, c); }
    public void setBootsDropChance(float c) { setDropChance(EquipmentSlot.FEET, c); }
    public void clear() { synchronized (this) { items.clear(); } }
}
