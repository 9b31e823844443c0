// Stand-in for the BlueMap API (in-memory test server): only what AIDungeon calls.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private String label;
    private double x, y, z;

    protected Marker(String label, double x, double y, double z) { this.label = label; this.x = x; this.y = y; this.z = z; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPosition(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
