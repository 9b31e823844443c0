// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.NamespacedKey;

/** Entity kinds with the max health a fresh one has (0: not living). */
public enum EntityType {
    /**
     * ARMOR_STAND is not alive here, unlike Bukkit, where armour stands are living entities.
     */
    PLAYER(20), ZOMBIE(20), HUSK(20), DROWNED(20), ZOMBIE_VILLAGER(20), ZOMBIFIED_PIGLIN(20), SKELETON(20), STRAY(20),
    WITHER_SKELETON(20), SPIDER(16), CAVE_SPIDER(12), CREEPER(20), ENDERMAN(40), ENDERMITE(8), SILVERFISH(8), BLAZE(20),
    WITCH(26), SLIME(16), MAGMA_CUBE(16), EVOKER(24), VINDICATOR(24), PILLAGER(24), ILLUSIONER(32), RAVAGER(100), VEX(14),
    GUARDIAN(30), ELDER_GUARDIAN(80), PIGLIN(16), PIGLIN_BRUTE(50), WITHER(300), VILLAGER(20), IRON_GOLEM(100), OCELOT(10),
    WOLF(8), BAT(6), PIG(10), COW(10), SHEEP(8), CHICKEN(4),
    ITEM(0), ARROW(0), EXPERIENCE_ORB(0), ARMOR_STAND(0), UNKNOWN(0);

    private final double maxHealth;

    EntityType(double maxHealth) { this.maxHealth = maxHealth; }

    public boolean isAlive() { return maxHealth > 0; }
    public boolean isSpawnable() { return this != PLAYER && this != UNKNOWN; }
    /** Stand-in: max health of a fresh entity of this kind. */
    public double defaultMaxHealth() { return maxHealth; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(getName()); }
}
