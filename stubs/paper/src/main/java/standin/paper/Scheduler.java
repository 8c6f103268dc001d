// The stand-in server's scheduler: tasks by ticks on the main thread, asynchronous tasks on a small thread pool.
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * At most four asynchronous tasks run at once here, and later ones wait in the queue, unlike
     * Paper, whose asynchronous pool starts more threads as needed.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });

    Scheduler(StandInServer server) {
        this.server = server;
    }

    /** Runs the main-thread tasks that are due and hands due asynchronous ones to the pool. */
    void runDue(long tick) {
        List<Task> due = new ArrayList<>();
        for (Task task : tasks) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.next <= tick) {
                due.add(task);
            }
        }
        due.sort(Comparator.comparingLong((Task task) -> task.next).thenComparingInt(task -> task.id));
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.next = tick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.sync) {
                task.run();
            } else {
                pool.execute(task::run);
            }
        }
    }

    void shutdown() {
        tasks.forEach(task -> task.cancelled = true);
        tasks.clear();
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        Objects.requireNonNull(runnable, "no task to schedule");
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is disabled and cannot schedule tasks");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period);
        if (!sync && delay <= 0) {
            pool.execute(task::run);
            return task;
        }
        task.next = server.currentTick() + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    /**
     * Any period below one becomes one here, so a negative period repeats every tick; CraftBukkit
     * turns only zero into one and runs a task with a negative period once.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long next;
        volatile boolean cancelled;
        volatile boolean running;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void run() {
            if (cancelled) {
                return;
            }
            running = true;
            try {
                runnable.run();
            } catch (RuntimeException | LinkageError failure) {
                StandInServer.error("A task of " + plugin.getDescription().getFullName() + " failed (task " + id + ")",
                        failure);
            } finally {
                running = false;
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }
}
