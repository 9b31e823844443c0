// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.Location;

public class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean tracked = true;

    public boolean hasLodestone() { return lodestone != null; }
    public Location getLodestone() { return lodestone == null ? null : lodestone.clone(); }
    public void setLodestone(Location loc) { this.lodestone = loc == null ? null : loc.clone(); }
    public boolean isLodestoneTracked() { return tracked; }
    public void setLodestoneTracked(boolean tracked) { this.tracked = tracked; }

    @Override public boolean isEmpty() { return super.isEmpty() && lodestone == null; }
    @Override public CompassMeta clone() { CompassMeta m = (CompassMeta) super.clone(); m.lodestone = getLodestone(); return m; }
    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(lodestone, ((CompassMeta) o).lodestone) && tracked == ((CompassMeta) o).tracked; }
    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(lodestone); }
    @Override public String toString() { return super.toString() + (lodestone != null ? "{lodestone=" + lodestone + ",tracked=" + tracked + "}" : ""); }
}
