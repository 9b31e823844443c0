// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event;

/** Base of all events. Listeners of a class get the events of that class's handler list (as in Bukkit). */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }
    public final boolean isAsynchronous() { return async; }
    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
