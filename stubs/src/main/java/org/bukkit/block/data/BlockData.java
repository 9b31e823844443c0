// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Stairs;

/** A block's type plus its properties; the stand-in's implementation picks the interfaces by material. */
public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();

    /**
     * Interfaces are chosen only from these name patterns, so materials that Bukkit gives other
     * data types, such as beds, pistons or slabs, get plain data with no properties here.
     */
    static BlockData create(Material m) {
        String n = m.name();
        if (n.endsWith("_STAIRS")) return new Impl.StairsImpl(m);
        if (n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR")) return new Impl.DirBis(m);
        if (n.equals("TALL_GRASS")) return new Impl.Bis(m);
        if (n.endsWith("WALL_SIGN") || n.endsWith("WALL_TORCH") || n.endsWith("WALL_SKULL") || n.endsWith("_BUTTON") || n.endsWith("CHEST")
                || n.endsWith("FURNACE") || n.equals("SMOKER") || n.equals("DISPENSER") || n.equals("LECTERN") || n.equals("LEVER")
                || n.equals("REPEATER") || n.equals("LADDER") || n.equals("ANVIL") || n.equals("BARREL"))
            return new Impl.Dir(m);
        return new Impl(m);
    }

    class Impl implements BlockData {
        final Material material;
        Impl(Material m) { material = m; }
        public Material getMaterial() { return material; }
        protected String props() { return ""; }
        /**
         * Only facing, half and shape are written, so properties that Bukkit includes, such as
         * waterlogged, are missing, and equals compares just these.
         */
        public String getAsString() { String p = props(); return material.getKey() + (p.isEmpty() ? "" : "[" + p + "]"); }
        public Impl clone() { try { return (Impl) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
        @Override public boolean equals(Object o) { return o instanceof BlockData d && d.getAsString().equals(getAsString()); }
        @Override public int hashCode() { return getAsString().hashCode(); }
        @Override public String toString() { return "BlockData{" + getAsString() + "}"; }

        static class Dir extends Impl implements Directional {
            BlockFace facing = BlockFace.NORTH;
            Dir(Material m) { super(m); }
            public BlockFace getFacing() { return facing; }
            public void setFacing(BlockFace f) { facing = f; }
            protected String props() { return "facing=" + facing.name().toLowerCase(); }
        }
        static class Bis extends Impl implements Bisected {
            Half half = Half.BOTTOM;
            Bis(Material m) { super(m); }
            public Half getHalf() { return half; }
            public void setHalf(Half h) { half = h; }
            protected String props() { return "half=" + half.name().toLowerCase(); }
        }
        static class DirBis extends Dir implements Bisected {
            Half half = Half.BOTTOM;
            DirBis(Material m) { super(m); }
            public Half getHalf() { return half; }
            public void setHalf(Half h) { half = h; }
            protected String props() { return super.props() + ",half=" + (material.name().endsWith("_DOOR") ? (half == Half.TOP ? "upper" : "lower") : half.name().toLowerCase()); }
        }
        static class StairsImpl extends DirBis implements Stairs {
            Shape shape = Shape.STRAIGHT;
            StairsImpl(Material m) { super(m); }
            public Shape getShape() { return shape; }
            public void setShape(Shape s) { shape = s; }
            protected String props() { return super.props() + ",shape=" + shape.name().toLowerCase(); }
        }
    }
}
