// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() { check(); return task.isCancelled(); }
    public synchronized void cancel() { check(); task.cancel(); }
    public synchronized int getTaskId() { check(); return task.getTaskId(); }

    public synchronized BukkitTask runTask(Plugin plugin) { return set(Bukkit.getScheduler().runTask(plugin, (Runnable) this)); }
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) { return set(Bukkit.getScheduler().runTaskAsynchronously(plugin, (Runnable) this)); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { return set(Bukkit.getScheduler().runTaskLater(plugin, (Runnable) this, delay)); }
    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) { return set(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, (Runnable) this, delay)); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimer(plugin, (Runnable) this, delay, period)); }
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) { return set(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, (Runnable) this, delay, period)); }

    private void check() { if (task == null) throw new IllegalStateException("Not scheduled yet"); }
    private BukkitTask set(BukkitTask t) {
        // The already-scheduled check comes after the scheduler call here, so a second run call
        // queues the task before throwing; Bukkit checks first and queues nothing.
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = t;
        return t;
    }
}
