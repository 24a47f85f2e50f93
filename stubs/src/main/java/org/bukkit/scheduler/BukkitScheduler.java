// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler: runs tasks on server ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /**
     * Runs first after delay ticks (0 and 1 both mean the next tick), then every period ticks
     * until cancelled.
     */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
