// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml */
public class PluginDescriptionFile {
    private final Map<String, Object> raw;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object o;
        try { o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream); }
        catch (RuntimeException e) { throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML"); }
        if (!(o instanceof Map)) throw new InvalidDescriptionException(null, "plugin.yml is not a map");
        raw = (Map<String, Object>) o;
        // Only the presence of name, main and version is checked here. Bukkit also rejects a name
        // with characters outside letters, digits, space, underscore, dot and dash, and a main
        // class under org.bukkit.
        if (raw.get("name") == null) throw new InvalidDescriptionException(null, "name is not defined");
        if (raw.get("main") == null) throw new InvalidDescriptionException(null, "main is not defined");
        if (raw.get("version") == null) throw new InvalidDescriptionException(null, "version is not defined");
    }
    public PluginDescriptionFile(String name, String version, String main) {
        raw = new LinkedHashMap<>();
        raw.put("name", name); raw.put("version", version); raw.put("main", main);
    }

    /**
     * Spaces in the name are kept here, while Bukkit's getName turns them into underscores.
     */
    public String getName() { return raw.get("name").toString(); }
    public String getVersion() { return raw.get("version").toString(); }
    public String getMain() { return raw.get("main").toString(); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public String getDescription() { Object o = raw.get("description"); return o == null ? null : o.toString(); }
    public String getWebsite() { Object o = raw.get("website"); return o == null ? null : o.toString(); }
    public String getPrefix() { Object o = raw.get("prefix"); return o == null ? null : o.toString(); }
    public String getAPIVersion() { Object o = raw.get("api-version"); return o == null ? null : o.toString(); }
    public List<String> getAuthors() { List<String> a = new ArrayList<>(); Object one = raw.get("author"); if (one != null) a.add(one.toString()); a.addAll(list("authors")); return a; }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() { Object o = raw.get("commands"); return o instanceof Map ? (Map<String, Map<String, Object>>) o : Map.of(); }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() { Object o = raw.get("permissions"); return o instanceof Map ? (Map<String, Map<String, Object>>) o : Map.of(); }

    private List<String> list(String key) {
        Object o = raw.get(key);
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x)); else if (o != null) out.add(o.toString());
        return out;
    }
}
