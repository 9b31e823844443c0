// Stand-in for the BlueMap API (in-memory test server): only what AIDungeon calls.
package de.bluecolored.bluemap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;

public class BlueMapMap {
    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    BlueMapMap(String id, BlueMapWorld world) { this.id = id; this.world = world; }

    public String getId() { return id; }
    /**
     * The name is always the id here; BlueMap maps have a separate name.
     */
    public String getName() { return id; }
    public BlueMapWorld getWorld() { return world; }
    /** The live marker sets of this map, by id. */
    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
