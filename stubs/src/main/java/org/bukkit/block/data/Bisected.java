// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }
    Half getHalf();
    void setHalf(Half half);
}
