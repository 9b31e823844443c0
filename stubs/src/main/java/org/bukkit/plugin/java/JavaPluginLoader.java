// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in loader: a plug-in is a class loader whose plugin.yml names the main class. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    public static Plugin loadPlugin(Server server, ClassLoader loader, File dataFolder) throws InvalidPluginException {
        PluginDescriptionFile desc;
        try {
            URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : null;
            if (url == null) url = loader.getResource("plugin.yml");
            if (url == null) throw new InvalidPluginException("No plugin.yml in " + loader, null);
            try (InputStream in = url.openStream()) { desc = new PluginDescriptionFile(in); }
        } catch (InvalidPluginException e) { throw e; }
        catch (Exception e) { throw new InvalidPluginException("Invalid plugin.yml", e); }

        JavaPlugin plugin;
        try {
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new InvalidPluginException("Cannot create main class " + desc.getMain(), e);
        }
        plugin.init(server, desc, dataFolder, loader);
        server.getPluginManager().addPlugin(plugin);
        // Commands are registered at load here, whereas Bukkit registers a plug-in's commands when
        // it is enabled.
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            Map<String, Object> m = e.getValue() == null ? Map.of() : e.getValue();
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            List<String> aliases = new ArrayList<>();
            Object a = m.get("aliases");
            if (a instanceof List<?> l) for (Object x : l) aliases.add(String.valueOf(x)); else if (a != null) aliases.add(a.toString());
            cmd.setAliases(aliases);
            if (m.get("description") != null) cmd.setDescription(m.get("description").toString());
            if (m.get("usage") != null) cmd.setUsage(m.get("usage").toString());
            if (m.get("permission") != null) cmd.setPermission(m.get("permission").toString());
            if (m.get("permission-message") != null) cmd.setPermissionMessage(m.get("permission-message").toString());
            server.registerCommand(desc.getName(), cmd);
        }
        server.getLogger().info("Loading " + desc.getFullName());
        plugin.onLoad();
        return plugin;
    }
}
