// Stand-in for the BlueMap API (in-memory test server): only what AIDungeon calls.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlueMapWorld {
    private final String id;
    final UUID uuid;
    final List<BlueMapMap> maps = new CopyOnWriteArrayList<>();

    BlueMapWorld(String id, UUID uuid) { this.id = id; this.uuid = uuid; }

    public String getId() { return id; }
    public Collection<BlueMapMap> getMaps() { return new ArrayList<>(maps); }
}
