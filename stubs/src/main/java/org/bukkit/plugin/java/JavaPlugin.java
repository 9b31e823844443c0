// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/** Base of a plug-in's main class; the loader fills in server, description, data folder and class loader. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private boolean enabled;

    public JavaPlugin() {}

    /** Stand-in: called by the loader right after construction. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.classLoader = classLoader;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new PluginLogger(description.getPrefix() != null ? description.getPrefix() : description.getName());
    }

    public final String getName() { return description.getName(); }
    public final PluginDescriptionFile getDescription() { return description; }
    public final File getDataFolder() { return dataFolder; }
    public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }
    protected final ClassLoader getClassLoader() { return classLoader; }

    /** Stand-in: as Bukkit, flips the flag then calls onEnable / onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public FileConfiguration getConfig() { if (newConfig == null) reloadConfig(); return newConfig; }
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream def = getResource("config.yml");
        if (def != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(def, StandardCharsets.UTF_8)));
    }
    public void saveConfig() {
        try { getConfig().save(configFile); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + configFile, e); }
    }
    public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + description.getName());
        File out = new File(dataFolder, resourcePath);
        try (in) {
            out.getParentFile().mkdirs();
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e); }
    }

    /** A resource of the plug-in's own jar first (then through its class loader). */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader instanceof URLClassLoader u ? u.findResource(filename) : null;
            if (url == null && classLoader != null) url = classLoader.getResource(filename);
            if (url == null) return null;
            var c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) { return null; }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name);
        // Unlike Bukkit, the name is not lower-cased, and the plug-in-prefixed name is tried only
        // when the plain name is missing, not when another plug-in owns it.
        if (c == null) c = server.getPluginCommand(description.getName().toLowerCase() + ":" + name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override public String toString() { return description == null ? super.toString() : description.getFullName(); }
}
