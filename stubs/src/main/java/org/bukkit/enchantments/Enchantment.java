// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.enchantments;

import java.util.Locale;
import org.bukkit.NamespacedKey;

/**
 * An enum here, unlike Bukkit.
 */
public enum Enchantment {
    FIRE_ASPECT(2), PIERCING(4), SHARPNESS(5), PROTECTION(4), UNBREAKING(3), POWER(5);

    private final int maxLevel;
    Enchantment(int maxLevel) { this.maxLevel = maxLevel; }
    public int getMaxLevel() { return maxLevel; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
