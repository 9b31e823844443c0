// Stand-in host for the in-memory Bukkit server: loads plug-in jars, ticks 20 times a second, runs console lines.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Usage: ExampleHost [folder=run] [--with-plugins] [--no-gemini]
 * Console lines: /command | join NAME [world x y z] [op] | as NAME /command | perm NAME PERMISSION | op NAME |
 * move NAME x y z [world] | tpworld NAME world | click NAME x y z | use NAME | break NAME x y z |
 * slot NAME N [right] [shift] | chat NAME text | attack NAME UUID|nearest DAMAGE | kill NAME UUID|nearest |
 * interact NAME UUID|nearest |
 * blocks WORLD x1 y1 z1 x2 y2 z2 | entities WORLD | inv NAME | worlds | tick N | stop
 */
public final class ExampleHost {
    private static final String STOP = "\u0000stop";
    private static Server server;
    private static Object gemini;

    public static void main(String[] args) throws Exception {
        List<String> opts = Arrays.asList(args);
        String dir = opts.stream().filter(a -> !a.startsWith("--")).findFirst().orElse("run");
        File folder = new File(dir).getAbsoluteFile();
        server = Server.start(folder);
        PluginManager pm = server.getPluginManager();

        if (!opts.contains("--no-gemini")) gemini = startGemini();
        if (opts.contains("--with-plugins")) {
            pm.addStandInPlugin("PlaceholderAPI");
            pm.addStandInPlugin("BlueMap");
            de.bluecolored.bluemap.api.BlueMapAPI.standInEnable();
            MobPlugins.install(server);
        }

        // Load every jar in plugins/ as a server does, then enable them.
        List<Plugin> loaded = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ExampleHost.class.getClassLoader());
                    URL yml = loader.findResource("plugin.yml");
                    if (yml == null) { System.out.println("[host] no plugin.yml in " + jar.getName()); continue; }
                    String name;
                    try (InputStream in = yml.openStream()) { name = new PluginDescriptionFile(in).getName(); }
                    File dataFolder = new File(folder, "plugins/" + name);
                    if (name.equals("AIDungeon")) pointAtGemini(loader, dataFolder);
                    loaded.add(pm.loadPlugin(loader, dataFolder));
                } catch (Exception e) {
                    System.out.println("[host] could not load " + jar.getName() + ": " + e);
                    e.printStackTrace(System.out);
                }
            }
        }
        for (Plugin p : loaded) pm.enablePlugin(p);
        System.out.println("[host] ready: " + loaded.size() + " plug-in(s) loaded from " + new File(folder, "plugins"));

        // Console lines are read on their own thread and handled on the main (tick) thread, in order.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {}
            lines.add(STOP);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (true) {
            server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                String l = line.trim();
                if (l.equals(STOP) || l.equals("stop")) { stop(); return; }
                if (l.isEmpty() || l.startsWith("#")) continue;
                try { handle(line.stripLeading()); } // a trailing space matters to tab completion
                catch (Exception e) { System.out.println("[host] error in '" + l + "': " + e); }
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait); else next = System.nanoTime();
        }
    }

    private static void stop() {
        System.out.println("[host] stopping");
        server.shutdown();
        if (gemini != null) try { gemini.getClass().getMethod("stop").invoke(gemini); } catch (Exception ignored) {}
        System.out.flush();
        System.exit(0);
    }

    /** Starts host.GeminiStandIn (written by another helper) if it is there; null otherwise. */
    private static Object startGemini() {
        try {
            Object g = Class.forName("host.GeminiStandIn").getMethod("start", int.class).invoke(null, 0);
            System.out.println("[host] Gemini stand-in at " + g.getClass().getMethod("getBaseUrl").invoke(g));
            return g;
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no Gemini stand-in (host.GeminiStandIn missing)");
        } catch (Exception e) {
            System.out.println("[host] Gemini stand-in failed to start: " + e);
        }
        return null;
    }

    /**
     * Writes gemini.baseUrl / gemini.apiKey into plugins/AIDungeon/config.yml (the jar's config.yml first if missing):
     * the stand-in's, or with --no-gemini a loopback port nobody listens on and no key.
     */
    private static void pointAtGemini(URLClassLoader loader, File dataFolder) throws Exception {
        File cfg = new File(dataFolder, "config.yml");
        if (!cfg.exists()) {
            dataFolder.mkdirs();
            URL def = loader.findResource("config.yml");
            if (def != null) try (InputStream in = def.openStream()) { Files.copy(in, cfg.toPath()); }
        }
        YamlConfiguration yc = YamlConfiguration.loadConfiguration(cfg);
        yc.set("gemini.baseUrl", gemini == null ? "http://127.0.0.1:9/v1beta/models/" : gemini.getClass().getMethod("getBaseUrl").invoke(gemini));
        yc.set("gemini.apiKey", gemini == null ? "" : "standin-key");
        yc.save(cfg);
    }

    // ---- console lines

    private static void handle(String line) {
        if (line.startsWith("/")) { server.dispatchCommand(server.getConsoleSender(), line); return; }
        String[] t = line.split("\\s+");
        switch (t[0]) {
            case "join" -> {
                boolean op = t[t.length - 1].equals("op");
                Location at = t.length >= 6 ? new Location(world(t[2]), d(t[3]), d(t[4]), d(t[5])) : null;
                Player p = server.addPlayer(t[1], at);
                p.setOp(op);
                System.out.println("[host] " + p.getName() + " joined at " + where(p.getLocation()) + (op ? " (op)" : "") + " uuid " + p.getUniqueId());
            }
            case "as" -> player(t[1]).performCommand(line.substring(line.indexOf(t[2], 3 + t[1].length())));
            case "perm" -> { player(t[1]).setPermission(t[2], true); System.out.println("[host] granted " + t[2] + " to " + t[1]); }
            case "op" -> { player(t[1]).setOp(true); System.out.println("[host] " + t[1] + " is op"); }
            case "move" -> {
                Player p = player(t[1]);
                World w = t.length > 5 ? world(t[5]) : p.getWorld();
                boolean ok = p.move(new Location(w, d(t[2]), d(t[3]), d(t[4]), p.getLocation().getYaw(), p.getLocation().getPitch()));
                System.out.println("[host] move " + (ok ? "done" : "cancelled") + ": " + p.getName() + " at " + where(p.getLocation()));
            }
            case "tpworld" -> {
                Player p = player(t[1]);
                boolean ok = p.teleport(world(t[2]).getSpawnLocation());
                System.out.println("[host] teleport " + (ok ? "done" : "cancelled") + ": " + p.getName() + " at " + where(p.getLocation()));
            }
            case "click" -> {
                Player p = player(t[1]);
                Block b = p.getWorld().getBlockAt(i(t[2]), i(t[3]), i(t[4]));
                System.out.println("[host] right-click " + b.getType() + (p.rightClickBlock(b).isCancelled() ? " (cancelled)" : ""));
            }
            case "use" -> {
                Player p = player(t[1]);
                System.out.println("[host] use " + p.getInventory().getItemInMainHand().getType() + (p.rightClickAir().isCancelled() ? " (cancelled)" : ""));
            }
            case "break" -> {
                Player p = player(t[1]);
                Block b = p.getWorld().getBlockAt(i(t[2]), i(t[3]), i(t[4]));
                Object type = b.getType();
                System.out.println("[host] break " + type + ": " + (p.breakBlock(b) ? "broken" : "cancelled"));
            }
            case "slot" -> {
                Player p = player(t[1]);
                List<String> f = Arrays.asList(t);
                boolean cancelled = p.clickSlot(i(t[2]), f.contains("right"), f.contains("shift")).isCancelled();
                System.out.println("[host] click slot " + t[2] + (cancelled ? " (cancelled)" : ""));
            }
            case "chat" -> player(t[1]).chat(line.substring(line.indexOf(t[1], 4) + t[1].length()).trim());
            case "attack", "kill" -> {
                Player p = player(t[1]);
                Entity target = target(p, t[2]);
                boolean cancelled = (t[0].equals("kill") ? p.kill(target) : p.attack(target, d(t[3]))).isCancelled();
                System.out.println("[host] " + t[0] + " " + target.getType() + " " + target.getUniqueId() + (cancelled ? " (cancelled)"
                        : target.isDead() ? ": dead" : target instanceof LivingEntity le ? ": health " + le.getHealth() : ""));
            }
            case "interact" -> {
                Player p = player(t[1]);
                Entity target = target(p, t[2]);
                p.interact(target);
                System.out.println("[host] interact " + target.getType() + " " + target.getUniqueId() + " name=" + target.getCustomName());
            }
            case "blocks" -> blocks(world(t[1]), i(t[2]), i(t[3]), i(t[4]), i(t[5]), i(t[6]), i(t[7]));
            case "entities" -> {
                for (Entity e : world(t[1]).getEntities())
                    System.out.println("[host] " + e.getUniqueId() + " " + e.getType() + " name=" + e.getCustomName()
                            + (e instanceof LivingEntity le ? " health=" + le.getHealth() + "/" + le.getMaxHealth() : "") + " at " + where(e.getLocation()));
            }
            case "inv" -> {
                Player p = player(t[1]);
                printInventory("inventory (held slot " + p.getInventory().getHeldItemSlot() + ")", p.getInventory());
                InventoryView v = p.getOpenInventory();
                if (v == null) System.out.println("[host] no open inventory");
                else printInventory("open: '" + v.getTitle() + "'", v.getTopInventory());
            }
            case "worlds" -> {
                for (World w : server.getWorlds())
                    System.out.println("[host] " + w.getName() + " " + w.getEnvironment() + " " + w.getUID() + " spawn " + where(w.getSpawnLocation())
                            + " entities " + w.getEntities().size() + " players " + w.getPlayers().size());
            }
            case "summon" -> {
                Entity e = world(t.length > 5 ? t[5] : "world").spawnEntity(new Location(world(t.length > 5 ? t[5] : "world"), d(t[2]), d(t[3]), d(t[4])),
                        org.bukkit.entity.EntityType.valueOf(t[1].toUpperCase()));
                System.out.println("[host] summoned " + e.getType() + " " + e.getUniqueId());
            }
            case "tab" -> System.out.println("[host] " + server.tabComplete(player(t[1]), line.substring(line.indexOf(t[1], 3) + t[1].length()).stripLeading()));
            case "papi" -> System.out.println("[host] " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player(t[1]),
                    line.substring(line.indexOf(t[1], 4) + t[1].length()).trim()));
            case "markers" -> de.bluecolored.bluemap.api.BlueMapAPI.getInstance().ifPresent(api -> api.getMaps().forEach(map ->
                    map.getMarkerSets().forEach((id, set) -> set.getMarkers().forEach((markerId, marker) -> System.out.println(
                            "[host] map " + map.getId() + " set " + id + " (" + set.getLabel() + ") " + markerId + ": " + marker.getLabel()
                            + (marker instanceof de.bluecolored.bluemap.api.markers.POIMarker poi ? " " + poi.getDetail() : ""))))));
            case "tick" -> { server.tick(t.length > 1 ? i(t[1]) : 1); System.out.println("[host] tick " + server.getScheduler().getCurrentTick()); }
            default -> System.out.println("[host] unknown line: " + line);
        }
    }

    private static void blocks(World w, int x1, int y1, int z1, int x2, int y2, int z2) {
        int shown = 0, total = 0;
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (b.getType().isAir()) continue;
                    total++;
                    if (shown++ >= 5000) continue;
                    Block.Cell c = b.cell(false);
                    String data = b.getBlockData().getAsString();
                    System.out.println("[host] " + x + " " + y + " " + z + " " + b.getType() + (data.contains("[") ? " " + data.substring(data.indexOf('[')) : "")
                            + (c != null && !c.metadata.isEmpty() ? " meta=" + c.metadata.keys() : ""));
                }
        System.out.println("[host] " + total + " non-air block(s)" + (total > 5000 ? " (first 5000 shown)" : ""));
    }

    private static void printInventory(String label, Inventory inv) {
        System.out.println("[host] " + label + ", size " + inv.getSize());
        for (int s = 0; s < inv.getSize(); s++) {
            ItemStack it = inv.getItem(s);
            if (it == null) continue;
            var m = it.hasItemMeta() ? it.getItemMeta() : null;
            System.out.println("[host]   " + s + ": " + it.getType() + " x" + it.getAmount()
                    + (m != null && m.hasDisplayName() ? " '" + m.getDisplayName() + "'" : "") + (m != null && m.hasLore() ? " lore=" + m.getLore() : ""));
        }
    }

    private static Entity target(Player p, String which) {
        if (!which.equals("nearest")) {
            UUID id = UUID.fromString(which);
            for (World w : server.getWorlds()) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
            throw new IllegalArgumentException("no entity " + which);
        }
        Entity best = null;
        for (Entity e : p.getWorld().getEntities())
            if (e != p && e instanceof LivingEntity && !(e instanceof Player)
                    && (best == null || e.getLocation().distanceSquared(p.getLocation()) < best.getLocation().distanceSquared(p.getLocation()))) best = e;
        if (best == null) throw new IllegalArgumentException("no living entity in " + p.getWorld().getName());
        return best;
    }

    private static Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " (join first)");
        return p;
    }
    private static World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }
    private static String where(Location l) { return l.getWorld().getName() + " " + Math.round(l.getX() * 10) / 10.0 + " " + Math.round(l.getY() * 10) / 10.0 + " " + Math.round(l.getZ() * 10) / 10.0; }
    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return (int) Math.floor(Double.parseDouble(s)); }
}
