// Stand-in for PlaceholderAPI (in-memory test server): only what AIDungeon calls.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** The registry of expansions by identifier, and the %identifier_params% replacement. */
public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {}

    /** Replaces each %identifier_params% whose expansion answers non-null. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static boolean isRegistered(String identifier) { return EXPANSIONS.containsKey(identifier.toLowerCase(Locale.ROOT)); }
    public static Set<String> getRegisteredIdentifiers() { return new TreeSet<>(EXPANSIONS.keySet()); }
    public static PlaceholderExpansion getExpansion(String identifier) { return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT)); }

    /** Registers (replacing one with the same identifier) when the PlaceholderAPI plug-in is enabled. */
    public static boolean registerExpansion(PlaceholderExpansion e) {
        if (Bukkit.getServer() == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        if (e.getIdentifier() == null || e.getIdentifier().isEmpty()) return false;
        EXPANSIONS.put(e.getIdentifier().toLowerCase(Locale.ROOT), e);
        return true;
    }
    public static boolean unregisterExpansion(PlaceholderExpansion e) { return EXPANSIONS.remove(e.getIdentifier().toLowerCase(Locale.ROOT), e); }
    /** Stand-in: forgets every expansion (between tests). */
    public static void reset() { EXPANSIONS.clear(); }
}
