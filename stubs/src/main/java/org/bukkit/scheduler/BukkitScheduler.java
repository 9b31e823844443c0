// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run only in {@link #mainThreadHeartbeat} (called by Server.tick() on the ticking thread); a task made with
 * delay d at tick T runs at tick T+max(d,1). Async tasks run on a daemon thread pool in real time (1 tick = 50 ms).
 */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Scheduler Async Thread");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask, Runnable {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Object body;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        Task(Plugin owner, Object body, boolean sync, long period) { this.owner = owner; this.body = body; this.sync = sync; this.period = period; }

        public int getTaskId() { return id; }
        public Plugin getOwner() { return owner; }
        public boolean isSync() { return sync; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelTask(id); }

        @SuppressWarnings("unchecked")
        public void run() {
            if (cancelled) return;
            try {
                if (body instanceof Runnable r) r.run(); else ((Consumer<BukkitTask>) body).accept(this);
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            } finally {
                if (period <= 0) tasks.remove(id);
            }
        }
    }

    private Task add(Plugin plugin, Object body, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        // For a disabled plug-in Bukkit throws IllegalPluginAccessException; this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, sync, period <= 0 ? -1 : period);
        tasks.put(t.id, t);
        if (sync) {
            t.nextRun = currentTick + Math.max(1, delay);
        } else if (period <= 0) {
            t.future = pool.schedule(t, Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
        } else {
            t.future = pool.scheduleAtFixedRate(t, Math.max(0, delay) * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS);
        }
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    public void runTask(Plugin plugin, Consumer<? super BukkitTask> task) { add(plugin, task, true, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    public void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay) { add(plugin, task, true, delay, -1); }
    /**
     * Any period below 1 becomes 1 here, so a negative period repeats every tick; on a Bukkit
     * server only 0 becomes 1 and a negative period runs the task once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, true, delay, Math.max(1, period)); }
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) { add(plugin, task, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }
    public void runTaskAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task) { add(plugin, task, false, 0, -1); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, Math.max(1, period)); }
    public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) { add(plugin, task, false, delay, Math.max(1, period)); }
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) { return runTask(plugin, task).getTaskId(); }
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return runTaskLater(plugin, task, delay).getTaskId(); }
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return runTaskTimer(plugin, task, delay, period).getTaskId(); }

    /** Runs the callable on the main thread at the next tick. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        runTask(plugin, () -> { try { f.complete(task.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
        return f;
    }

    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t != null) { t.cancelled = true; if (t.future != null) t.future.cancel(false); }
    }
    public void cancelTasks(Plugin plugin) { for (Task t : new ArrayList<>(tasks.values())) if (t.owner == plugin) cancelTask(t.id); }
    public boolean isQueued(int taskId) { return tasks.containsKey(taskId); }
    public List<BukkitTask> getPendingTasks() { return new ArrayList<>(tasks.values()); }

    /** Stand-in: the number of ticks run so far. */
    public long getCurrentTick() { return currentTick; }

    /** Stand-in: advances the clock one tick and runs the sync tasks that are due (called by Server.tick()). */
    public void mainThreadHeartbeat() {
        long now = ++currentTick;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks.values()) if (t.sync && !t.cancelled && t.nextRun <= now) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.nextRun = now + t.period;
            t.run();
        }
    }

    /** Stand-in: stops the async pool (server shutdown). */
    public void shutdown() {
        for (Task t : new ArrayList<>(tasks.values())) cancelTask(t.id);
        pool.shutdownNow();
    }
}
