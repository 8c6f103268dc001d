// Stand-in for the Paper API: org.bukkit.scheduler.BukkitScheduler, implemented by the stand-in server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Scheduling for a disabled plugin throws {@link org.bukkit.plugin.IllegalPluginAccessException}. */
public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
