// Stand-in for PlaceholderAPI (in-memory test server): only what AIDungeon calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** An expansion answers %identifier_params%; register() works when a "PlaceholderAPI" plug-in is enabled. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public String getName() { return getIdentifier(); }
    public String getRequiredPlugin() { return null; }
    public boolean persist() { return false; }
    public boolean canRegister() { return getRequiredPlugin() == null || org.bukkit.Bukkit.getPluginManager().getPlugin(getRequiredPlugin()) != null; }

    public boolean register() { return canRegister() && PlaceholderAPI.registerExpansion(this); }
    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
    public boolean isRegistered() { return PlaceholderAPI.getExpansion(getIdentifier()) == this; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player != null && player.isOnline() ? player.getPlayer() : null, params);
    }
    public String onPlaceholderRequest(Player player, String params) { return null; }
}
