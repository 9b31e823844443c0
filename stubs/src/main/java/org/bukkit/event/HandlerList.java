// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** One per event class that declares getHandlerList(); the registrations themselves live in the PluginManager. */
public class HandlerList {
    public static void unregisterAll(Listener listener) { if (Bukkit.getServer() != null) Bukkit.getPluginManager().unregisterListener(listener); }
    public static void unregisterAll(Plugin plugin) { if (Bukkit.getServer() != null) Bukkit.getPluginManager().unregisterPlugin(plugin); }
    public static void unregisterAll() { if (Bukkit.getServer() != null) Bukkit.getPluginManager().unregisterAllListeners(); }
}
