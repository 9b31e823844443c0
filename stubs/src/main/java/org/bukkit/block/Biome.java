// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, FOREST, DESERT, TAIGA, SWAMP, JUNGLE, SAVANNA, SNOWY_PLAINS, BADLANDS, STONY_PEAKS,
    WINDSWEPT_HILLS, BIRCH_FOREST, DARK_FOREST, OCEAN, RIVER, BEACH, MUSHROOM_FIELDS, LUSH_CAVES, FROZEN_OCEAN,
    NETHER_WASTES, THE_END, THE_VOID;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
