// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(ItemStack other) { this(other.type, other.amount); if (other.meta != null) meta = other.meta.clone(); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; if (meta != null && !(metaFor(type).getClass().isInstance(meta))) meta = null; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Stack sizes come from name patterns here, not from the material's own data as in Bukkit, so
     * types not listed, such as axes, shovels or snowballs, get 64 where Bukkit gives 1 or 16.
     */
    public int getMaxStackSize() {
        String n = type.name();
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.startsWith("MUSIC_DISC") || type == Material.MINECART || type == Material.BOW) return 1;
        if (type == Material.ENDER_PEARL || n.endsWith("_SIGN") || n.endsWith("_BANNER") || type == Material.WRITTEN_BOOK) return 16;
        return 64;
    }

    private static ItemMeta metaFor(Material m) { return m == Material.COMPASS ? new CompassMeta() : new ItemMeta(); }

    /** A copy of the meta (a fresh one of the type's kind when none is set); null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta != null ? meta.clone() : metaFor(type); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public boolean setItemMeta(ItemMeta m) {
        if (m == null) { meta = null; return true; }
        if (!metaFor(type).getClass().isInstance(m)) throw new IllegalArgumentException("Meta " + m.getClass().getSimpleName() + " does not fit " + type);
        meta = m.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }
    public boolean containsEnchantment(Enchantment e) { return meta != null && meta.hasEnchant(e); }
    public int getEnchantmentLevel(Enchantment e) { return meta == null ? 0 : meta.getEnchantLevel(e); }
    public void addUnsafeEnchantment(Enchantment e, int level) { ItemMeta m = getItemMeta(); m.addEnchant(e, level, true); meta = m; }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && (hasItemMeta() ? o.hasItemMeta() && meta.equals(o.meta) : !o.hasItemMeta());
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() { return new ItemStack(this); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
