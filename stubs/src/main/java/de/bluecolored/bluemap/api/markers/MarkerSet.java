// Stand-in for the BlueMap API (in-memory test server): only what AIDungeon calls.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private String label;
    private boolean toggleable = true, defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label) { this.label = label; }
    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) { this(label); this.toggleable = toggleable; this.defaultHidden = defaultHidden; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public boolean isToggleable() { return toggleable; }
    public void setToggleable(boolean t) { toggleable = t; }
    public boolean isDefaultHidden() { return defaultHidden; }
    public void setDefaultHidden(boolean h) { defaultHidden = h; }
    /** The live markers, by id. */
    public Map<String, Marker> getMarkers() { return markers; }
    public Marker get(String id) { return markers.get(id); }
    public void put(String id, Marker marker) { markers.put(id, marker); }
    public Marker remove(String id) { return markers.remove(id); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String label;
        private boolean toggleable = true, defaultHidden;
        public Builder label(String label) { this.label = label; return this; }
        public Builder toggleable(boolean t) { this.toggleable = t; return this; }
        public Builder defaultHidden(boolean h) { this.defaultHidden = h; return this; }
        public MarkerSet build() {
            if (label == null) throw new IllegalStateException("label missing");
            return new MarkerSet(label, toggleable, defaultHidden);
        }
    }
}
