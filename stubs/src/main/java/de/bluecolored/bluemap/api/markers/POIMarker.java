// Stand-in for the BlueMap API (in-memory test server): only what AIDungeon calls.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends Marker {
    private String detail, icon;
    private int anchorX, anchorY;

    /**
     * Detail and icon stay null, anchor 0,0, until set; BlueMap instead starts a POI marker with
     * its label as detail and a default icon.
     */
    public POIMarker(String label, double x, double y, double z) { super(label, x, y, z); }

    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getIconAddress() { return icon; }
    public int getAnchorX() { return anchorX; }
    public int getAnchorY() { return anchorY; }
    public void setIcon(String iconAddress, int anchorX, int anchorY) { this.icon = iconAddress; this.anchorX = anchorX; this.anchorY = anchorY; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String label, detail, icon;
        private int ax, ay;
        private Double x, y, z;
        public Builder label(String label) { this.label = label; return this; }
        public Builder position(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
        public Builder detail(String detail) { this.detail = detail; return this; }
        public Builder icon(String iconAddress, int anchorX, int anchorY) { this.icon = iconAddress; this.ax = anchorX; this.ay = anchorY; return this; }
        public POIMarker build() {
            if (label == null) throw new IllegalStateException("label missing");
            if (x == null) throw new IllegalStateException("position missing");
            POIMarker m = new POIMarker(label, x, y, z);
            m.detail = detail;
            if (icon != null) m.setIcon(icon, ax, ay);
            return m;
        }
    }
}
