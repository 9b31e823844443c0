// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class ItemMeta implements Cloneable, PersistentDataHolder {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer pdc = new PersistentDataContainer();
    private Integer customModelData;
    private boolean unbreakable;

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { this.displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public boolean hasEnchant(Enchantment e) { return enchants.containsKey(e); }
    public int getEnchantLevel(Enchantment e) { return enchants.getOrDefault(e, 0); }
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        // Only the maximum level is checked here. Bukkit also refuses a level below the
        // enchantment's start level unless restrictions are ignored, so a level of 0 passes in
        // this stub.
        if (!ignoreLevelRestriction && level > e.getMaxLevel()) return false;
        Integer old = enchants.put(e, level);
        return old == null || old != level;
    }
    public boolean removeEnchant(Enchantment e) { return enchants.remove(e) != null; }
    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { this.customModelData = data; }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean u) { this.unbreakable = u; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    /** Stand-in: true when nothing is set (an item without meta). */
    public boolean isEmpty() { return !hasDisplayName() && !hasLore() && enchants.isEmpty() && pdc.isEmpty() && customModelData == null && !unbreakable; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            m.enchants = new LinkedHashMap<>(enchants);
            m.pdc = pdc.copy();
            return m;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && pdc.equals(m.pdc) && Objects.equals(customModelData, m.customModelData) && unbreakable == m.unbreakable;
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants, pdc, customModelData); }
    @Override public String toString() {
        return "ItemMeta{" + (displayName != null ? "name=" + displayName : "") + (lore != null ? ",lore=" + lore : "")
                + (enchants.isEmpty() ? "" : ",enchants=" + enchants) + (pdc.isEmpty() ? "" : ",pdc=" + pdc) + "}";
    }
}
