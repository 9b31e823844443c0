// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block.data;

import java.util.EnumSet;
import java.util.Set;
import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace facing);
    /**
     * Always the four horizontal faces, while Bukkit's set depends on the block.
     */
    default Set<BlockFace> getFaces() { return EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST); }
}
