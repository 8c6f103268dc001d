// Stand-in for the Paper API: org.bukkit.scheduler.BukkitTask, implemented by the stand-in server.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
