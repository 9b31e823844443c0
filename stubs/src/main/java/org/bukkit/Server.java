// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The in-memory server. {@link #start(File)} makes one (worlds kept under the folder, default world "world") and sets it
 * as Bukkit's. The thread that calls {@link #tick()} is the main thread (before the first tick: the thread that started it).
 */
public class Server {
    private final File worldContainer;
    private final Logger logger = new PluginLogger("Server");
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> offline = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private volatile Thread mainThread = Thread.currentThread();

    protected Server(File worldContainer) { this.worldContainer = worldContainer; }

    /** Starts a server whose worlds live under the folder (created), with the default world "world". */
    public static Server start(File worldContainer) {
        worldContainer.mkdirs();
        Server s = new Server(worldContainer);
        Bukkit.setServer(s);
        s.createWorld(new WorldCreator("world"));
        return s;
    }

    // ---- ticking
    /** Advances one tick on the calling thread (which becomes the main thread): runs the due sync tasks. */
    public void tick() { mainThread = Thread.currentThread(); scheduler.mainThreadHeartbeat(); }
    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /** Stand-in: disables the plug-ins and stops the scheduler. */
    public void shutdown() { pluginManager.disablePlugins(); scheduler.shutdown(); }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (MC: 1.21)"; }
    public String getBukkitVersion() { return "1.21-R0.1-SNAPSHOT"; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public File getWorldContainer() { return worldContainer; }

    // ---- worlds
    public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public synchronized World getWorld(String name) { return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT)); }
    public synchronized World getWorld(UUID uid) { for (World w : worlds.values()) if (w.getUID().equals(uid)) return w; return null; }
    public synchronized World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        File folder = new File(worldContainer, creator.name());
        folder.mkdirs();
        World w = new World(creator, folder);
        worlds.put(creator.name().toLowerCase(Locale.ROOT), w);
        return w;
    }
    /** Unloads a world (not the default one, not with players in it). Its folder stays. */
    public synchronized boolean unloadWorld(World world, boolean save) {
        if (world == null || worlds.isEmpty() || worlds.values().iterator().next() == world) return false;
        if (!world.getPlayers().isEmpty()) return false;
        return worlds.remove(world.getName().toLowerCase(Locale.ROOT)) != null;
    }
    public boolean unloadWorld(String name, boolean save) { return unloadWorld(getWorld(name), save); }

    // ---- players
    /** Stand-in: a player joins at the place (default: the default world's spawn). */
    public Player addPlayer(String name, Location loc) {
        Location at = loc != null ? loc.clone() : getWorlds().get(0).getSpawnLocation();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        Player p = new Player(name, id, at);
        synchronized (this) { players.put(id, p); }
        at.getWorld().addEntity(p);
        offline.remove(id);
        logger.info(name + " joined the game");
        return p;
    }
    public Player addPlayer(String name) { return addPlayer(name, null); }
    /** Stand-in: the player leaves (open inventory closed). */
    public void removePlayer(Player p) {
        p.closeInventory();
        synchronized (this) { players.remove(p.getUniqueId()); }
        if (p.getWorld() != null) p.getWorld().removeEntity(p);
        offline.put(p.getUniqueId(), offlineOf(p.getUniqueId(), p.getName(), p.isOp()));
        logger.info(p.getName() + " left the game");
    }
    public synchronized Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }
    public synchronized Player getPlayerExact(String name) { for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p; return null; }
    /**
     * The first prefix match in join order wins here, while a Bukkit server picks the match
     * closest in length; with Alexander joined before Alex2, "Al" gives Alexander here.
     */
    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player p : players.values()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : offline.computeIfAbsent(id, k -> offlineOf(k, null, false));
    }
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return offline.computeIfAbsent(id, k -> offlineOf(k, name, false));
    }
    private OfflinePlayer offlineOf(UUID id, String name, boolean wasOp) {
        return new OfflinePlayer() {
            private boolean op = wasOp;
            public UUID getUniqueId() { return id; }
            public String getName() { return name; }
            public boolean isOnline() { return getPlayer() != null; }
            public Player getPlayer() { return Server.this.getPlayer(id); }
            public boolean isOp() { return op; }
            public void setOp(boolean v) { op = v; }
        };
    }

    /**
     * Counts every online player plus one for the console, with no permission check, so two
     * players give 3; Bukkit's broadcast reaches only holders of the user broadcast permission and
     * counts those.
     */
    public int broadcastMessage(String message) {
        int n = 0;
        for (Player p : getOnlinePlayers()) { p.sendMessage(message); n++; }
        console.sendMessage(message);
        return n + 1;
    }
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public Inventory createInventory(InventoryHolder holder, int size) { return new Inventory(holder, size, "Chest"); }

    // ---- commands
    /** Stand-in: registers a plug-in command under its name, "plugin:name" and its aliases (first come keeps a name). */
    public void registerCommand(String pluginName, PluginCommand cmd) {
        String n = cmd.getName().toLowerCase(Locale.ROOT);
        commands.putIfAbsent(n, cmd);
        commands.put(pluginName.toLowerCase(Locale.ROOT) + ":" + n, cmd);
        for (String a : cmd.getAliases()) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), cmd);
    }
    public PluginCommand getPluginCommand(String name) { return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Runs "label args..." (leading slash optional) as the sender; false (and "Unknown command") if no such command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        Command cmd = getPluginCommand(parts[0]);
        if (cmd == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        // A throwing command is caught, logged and reported to the sender, and the call still
        // returns true; Bukkit's dispatchCommand rethrows it wrapped in a CommandException.
        try { cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)); }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + ((PluginCommand) cmd).getPlugin().getName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }
    /** The completions for a partly typed line ("aidungeon li" -> the completer's list for args ["li"]). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        Command cmd = getPluginCommand(parts[0]);
        if (cmd == null || parts.length < 2 || !cmd.testPermissionSilent(sender)) return new ArrayList<>();
        return cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
