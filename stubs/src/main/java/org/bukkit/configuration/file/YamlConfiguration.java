// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** YAML files through SnakeYAML (comments are not kept on save). */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        LoaderOptions l = new LoaderOptions();
        l.setMaxAliasesForCollections(Integer.MAX_VALUE);
        l.setCodePointLimit(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override public String saveToString() {
        Map<String, Object> data = plain(getValues(false));
        return data.isEmpty() ? "" : yaml().dump(data);
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try { input = yaml().load(contents); }
        catch (YAMLException e) { throw new InvalidConfigurationException(e); }
        catch (ClassCastException e) { throw new InvalidConfigurationException("Top level is not a Map."); }
        map.clear();
        if (input == null) return;
        if (!(input instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        // Loading uses SafeConstructor alone, so a map holding a "==" key stays a nested section
        // here. Bukkit turns such a map back into the serialized object, such as an ItemStack.
        fill(this, m);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) fill(section.createSection(key), m);
            else section.set(key, e.getValue());
        }
    }

    /** Sections become maps; enums their names; other unknown objects their toString(). */
    private static Map<String, Object> plain(Map<String, Object> values) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) out.put(e.getKey(), plainValue(e.getValue()));
        return out;
    }
    private static Object plainValue(Object v) {
        if (v instanceof ConfigurationSection s) return plain(s.getValues(false));
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), plainValue(e.getValue()));
            return out;
        }
        if (v instanceof Iterable<?> l) { List<Object> out = new ArrayList<>(); for (Object o : l) out.add(plainValue(o)); return out; }
        if (v instanceof Object[] a) { List<Object> out = new ArrayList<>(); for (Object o : a) out.add(plainValue(o)); return out; }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return v;
        if (v instanceof Enum<?> en) return en.name();
        // Objects that Bukkit writes as a map with a "==" type key, such as an ItemStack, are
        // written here as their toString() text, so they do not load back as objects.
        return v.toString();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(file); }
        catch (FileNotFoundException ignored) {}
        catch (IOException | InvalidConfigurationException e) { log("Cannot load " + file, e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); }
        catch (IOException | InvalidConfigurationException e) { log("Cannot load configuration from stream", e); }
        return c;
    }
    private static void log(String msg, Throwable t) {
        if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, msg, t);
        else System.err.println(msg + ": " + t);
    }
}
