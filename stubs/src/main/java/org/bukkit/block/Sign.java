// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines = {"", "", "", ""};

    Sign(Block block) {
        super(block);
        Block.Cell c = block.cell(false);
        if (c != null && c.lines != null) System.arraycopy(c.lines, 0, lines, 0, 4);
    }

    public String[] getLines() { return lines.clone(); }
    public String getLine(int index) { return lines[index]; }
    public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }
    @Override protected void applyTo(Block.Cell cell) { cell.lines = lines.clone(); }
}
