// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.potion;

public enum PotionEffectType { SPEED, SLOWNESS, STRENGTH, RESISTANCE, REGENERATION, FIRE_RESISTANCE, INVISIBILITY }
