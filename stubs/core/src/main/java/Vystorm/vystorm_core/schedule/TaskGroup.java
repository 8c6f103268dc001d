// Stand-in for Vystorm Core: TaskGroup, a plugin's named set of scheduler tasks that can be cancelled together.
package Vystorm.vystorm_core.schedule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class TaskGroup {
    private final Plugin plugin;
    private final String name;
    private final Set<BukkitTask> tasks = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean closed;

    public TaskGroup(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** A one-shot main-thread task. */
    public BukkitTask later(long delayTicks, Runnable body) {
        return add(run -> Bukkit.getScheduler().runTaskLater(plugin, run, delayTicks), body, true);
    }

    /** A repeating main-thread task. */
    public BukkitTask timer(long delayTicks, long periodTicks, Runnable body) {
        return add(run -> Bukkit.getScheduler().runTaskTimer(plugin, run, delayTicks, periodTicks), body, false);
    }

    /** Runs off the main thread now. */
    public BukkitTask async(Runnable body) {
        return add(run -> Bukkit.getScheduler().runTaskAsynchronously(plugin, run), body, true);
    }

    /** Cancels every task of the group; the group stays usable. */
    public void cancel() {
        List<BukkitTask> all;
        synchronized (tasks) {
            all = List.copyOf(tasks);
            tasks.clear();
        }
        all.forEach(BukkitTask::cancel);
    }

    /** Cancels everything and ends the group. */
    public void close() {
        closed = true;
        cancel();
    }

    private BukkitTask add(Function<Runnable, BukkitTask> start, Runnable body, boolean once) {
        if (closed) {
            throw new IllegalStateException("task group " + name + " of " + plugin.getName() + " is closed");
        }
        BukkitTask[] task = new BukkitTask[1];
        task[0] = start.apply(once ? () -> {
            tasks.remove(task[0]);
            body.run();
        } : body);
        tasks.add(task[0]);
        return task[0];
    }
}
