// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) { super(message, cause); }
}
