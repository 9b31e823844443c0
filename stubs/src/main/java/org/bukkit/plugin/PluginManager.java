// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Plug-ins by name, event registrations (from @EventHandler methods), plugin.yml permission defaults.
 * A handler registered for class C gets the events that are instances of C and use the same handler list.
 */
public class PluginManager {
    private record Registration(Listener listener, Plugin plugin, Method method, Class<?> eventClass, Class<?> listClass,
                                EventPriority priority, boolean ignoreCancelled, long order) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new ConcurrentHashMap<>();
    private long order;

    public PluginManager(Server server) { this.server = server; }

    // ---- plug-ins
    public synchronized Plugin getPlugin(String name) {
        for (Map.Entry<String, Plugin> e : plugins.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    /** Stand-in: reads plugin.yml from the class loader, creates the main class, registers it and its commands. */
    public Plugin loadPlugin(ClassLoader loader, File dataFolder) throws InvalidPluginException {
        return JavaPluginLoader.loadPlugin(server, loader, dataFolder);
    }
    /** Stand-in: registers an enabled, empty plug-in of that name (e.g. "PlaceholderAPI", "BlueMap"). */
    public Plugin addStandInPlugin(String name) {
        JavaPlugin p = new JavaPlugin() {};
        p.init(server, new PluginDescriptionFile(name, "stand-in", JavaPlugin.class.getName()), new File(server.getWorldContainer(), "plugins/" + name), JavaPlugin.class.getClassLoader());
        addPlugin(p);
        enablePlugin(p);
        return p;
    }
    /** Stand-in: makes a plug-in known by its name (done by loadPlugin). */
    public synchronized void addPlugin(Plugin plugin) {
        if (getPlugin(plugin.getName()) != null) throw new IllegalArgumentException("A plug-in named " + plugin.getName() + " is already loaded");
        plugins.put(plugin.getName(), plugin);
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getPermissions().entrySet()) {
            String perm = e.getKey().toLowerCase(Locale.ROOT);
            Map<String, Object> def = e.getValue() == null ? Map.of() : e.getValue();
            if (def.get("default") != null) permissionDefaults.put(perm, def.get("default").toString().toLowerCase(Locale.ROOT));
            if (def.get("children") instanceof Map<?, ?> ch) {
                Map<String, Boolean> m = new LinkedHashMap<>();
                ch.forEach((k, v) -> m.put(k.toString().toLowerCase(Locale.ROOT), !(v instanceof Boolean b) || b));
                permissionChildren.put(perm, m);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        if (!(plugin instanceof JavaPlugin jp)) throw new IllegalArgumentException("Not a JavaPlugin: " + plugin);
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try { jp.setEnabled(true); }
        catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }
    /** onDisable (once), then its tasks are cancelled and its listeners unregistered. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try { ((JavaPlugin) plugin).setEnabled(false); }
        catch (Throwable t) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t); }
        server.getScheduler().cancelTasks(plugin);
        unregisterPlugin(plugin);
    }
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    // ---- events
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException in this case; this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]) || Modifier.isStatic(m.getModifiers())) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            Class<?> ec = m.getParameterTypes()[0];
            synchronized (this) {
                registrations.add(new Registration(listener, plugin, m, ec, handlerListClass(ec), eh.priority(), eh.ignoreCancelled(), order++));
            }
        }
    }

    /** The class whose getHandlerList() the event class uses (Bukkit keeps one handler list per such class). */
    private static Class<?> handlerListClass(Class<?> c) {
        for (Class<?> k = c; k != null && k != Event.class; k = k.getSuperclass()) {
            try { k.getDeclaredMethod("getHandlerList"); return k; } catch (NoSuchMethodException ignored) {}
        }
        // Falls back to the event class itself when no class up to Event declares getHandlerList,
        // whereas Bukkit refuses to register such a handler and throws.
        return c;
    }

    public void callEvent(Event event) {
        // Only the synchronous case is checked here; Bukkit also throws when an asynchronous event
        // is called from the primary thread.
        if (!event.isAsynchronous() && !server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        Class<?> list = handlerListClass(event.getClass());
        List<Registration> regs = new ArrayList<>();
        for (Registration r : registrations) if (r.listClass == list && r.eventClass.isInstance(event)) regs.add(r);
        regs.sort(Comparator.comparing(Registration::priority).thenComparingLong(Registration::order));
        for (Registration r : regs) {
            // A handler unregistered while this event is being dispatched is skipped here; Bukkit
            // dispatches from a snapshot array and still calls it.
            if (!r.plugin.isEnabled() || !registrations.contains(r)) continue;
            if (r.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try { r.method.invoke(r.listener, event); }
            catch (InvocationTargetException e) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    public void unregisterListener(Listener listener) { registrations.removeIf(r -> r.listener == listener); }
    public void unregisterPlugin(Plugin plugin) { registrations.removeIf(r -> r.plugin == plugin); }
    public void unregisterAllListeners() { registrations.clear(); }
    /** Stand-in: the listeners registered now (for tests). */
    public List<Listener> getRegisteredListeners() { List<Listener> out = new ArrayList<>(); for (Registration r : registrations) if (!out.contains(r.listener)) out.add(r.listener); return out; }

    // ---- permissions
    /** plugin.yml default of an undeclared-for-the-player permission: true / false / op / not op (undeclared: op). */
    public boolean permissionDefault(String perm, boolean op) {
        String d = permissionDefaults.get(perm.toLowerCase(Locale.ROOT));
        if (d == null) return op;
        return switch (d) { case "true" -> true; case "false" -> false; case "not op", "!op", "notop", "!operator", "not operator" -> !op; default -> op; };
    }
    /** Value a granted parent permission gives to a child (null: not a child). */
    public Boolean childValue(String parent, String child) { Map<String, Boolean> m = permissionChildren.get(parent.toLowerCase(Locale.ROOT)); return m == null ? null : m.get(child.toLowerCase(Locale.ROOT)); }
}
