// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Prints "[Name] message" lines to System.out (warnings and errors tagged with their level). */
public class PluginLogger extends Logger {
    public PluginLogger(String name) {
        super(name, null);
        // Records print only through this handler to System.out; Bukkit's PluginLogger instead
        // passes them to the server's logger as its parent.
        setUseParentHandlers(false);
        setLevel(Level.INFO);
        addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null && msg.contains("{0")) msg = java.text.MessageFormat.format(msg, r.getParameters());
                StringBuilder sb = new StringBuilder("[").append(name).append("] ");
                if (r.getLevel().intValue() >= Level.WARNING.intValue()) sb.append(r.getLevel().getName()).append(": ");
                sb.append(msg);
                if (r.getThrown() != null) { StringWriter sw = new StringWriter(); r.getThrown().printStackTrace(new PrintWriter(sw)); sb.append('\n').append(sw); }
                System.out.println(sb);
            }
            @Override public void flush() { System.out.flush(); }
            @Override public void close() {}
        });
    }
}
