// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    enum AttachedFace { FLOOR, WALL, CEILING }
    AttachedFace getAttachedFace();
    void setAttachedFace(AttachedFace face);
}
