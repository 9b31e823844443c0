// Stand-in for the BlueMap API (in-memory test server): only what AIDungeon calls.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * The API instance exists while BlueMap is "enabled": {@link #standInEnable()} makes one map per loaded world (id = world
 * name) and runs the onEnable consumers; {@link #standInDisable()} runs the onDisable consumers and drops it.
 */
public class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new CopyOnWriteArrayList<>(), DISABLE = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;

    private final Map<String, BlueMapWorld> worlds = new java.util.concurrent.ConcurrentHashMap<>();

    protected BlueMapAPI() {}

    public static void onEnable(Consumer<BlueMapAPI> consumer) { ENABLE.add(consumer); BlueMapAPI a = instance; if (a != null) consumer.accept(a); }
    public static void onDisable(Consumer<BlueMapAPI> consumer) { DISABLE.add(consumer); }
    public static boolean unregisterListener(Consumer<BlueMapAPI> consumer) { return ENABLE.remove(consumer) | DISABLE.remove(consumer); }
    public static Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }

    /** Stand-in: BlueMap starts (one map per world now loaded) and the onEnable consumers run. */
    public static synchronized BlueMapAPI standInEnable() {
        if (instance != null) return instance;
        BlueMapAPI api = new BlueMapAPI();
        if (Bukkit.getServer() != null) for (World w : Bukkit.getWorlds()) api.addMap(w, w.getName());
        instance = api;
        for (Consumer<BlueMapAPI> c : ENABLE) c.accept(api);
        return api;
    }
    /** Stand-in: BlueMap stops; the onDisable consumers run. */
    public static synchronized void standInDisable() {
        BlueMapAPI api = instance;
        if (api == null) return;
        for (Consumer<BlueMapAPI> c : DISABLE) c.accept(api);
        instance = null;
    }
    /** Stand-in: forgets consumers and instance (between tests). */
    public static synchronized void standInReset() { instance = null; ENABLE.clear(); DISABLE.clear(); }

    /** Stand-in: adds a map of a world. */
    public BlueMapMap addMap(World world, String mapId) {
        BlueMapWorld bw = worlds.computeIfAbsent(world.getUID().toString(), k -> new BlueMapWorld(world.getName(), world.getUID()));
        BlueMapMap m = new BlueMapMap(mapId, bw);
        bw.maps.add(m);
        return m;
    }

    public Collection<BlueMapWorld> getWorlds() { return new ArrayList<>(worlds.values()); }
    public Collection<BlueMapMap> getMaps() {
        List<BlueMapMap> out = new ArrayList<>();
        for (BlueMapWorld w : worlds.values()) out.addAll(w.getMaps());
        return out;
    }
    public Optional<BlueMapMap> getMap(String id) { return getMaps().stream().filter(m -> m.getId().equals(id)).findFirst(); }
    /** By a Bukkit World, its UUID, or its name. */
    public Optional<BlueMapWorld> getWorld(Object world) {
        for (BlueMapWorld w : worlds.values()) {
            if (world instanceof World bw && w.uuid.equals(bw.getUID())) return Optional.of(w);
            if (world instanceof UUID u && w.uuid.equals(u)) return Optional.of(w);
            if (world instanceof String s && (w.getId().equals(s) || w.uuid.toString().equals(s))) return Optional.of(w);
        }
        return Optional.empty();
    }
}
