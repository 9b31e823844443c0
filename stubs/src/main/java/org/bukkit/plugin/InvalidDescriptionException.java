// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
