// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected final Block block;
    public BlockEvent(Block block) { this.block = block; }
    public final Block getBlock() { return block; }
}
