// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit;

public enum Sound { BLOCK_GRASS_BREAK, BLOCK_NOTE_BLOCK_BASS, ENTITY_GENERIC_EXPLODE }
