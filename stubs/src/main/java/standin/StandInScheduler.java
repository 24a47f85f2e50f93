// Stand-in server's scheduler: runs plug-in tasks as the server ticks.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        /** Ticks between runs; 0 for a task that runs once. */
        private final long period;
        private long nextRun;
        private boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    public StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /**
     * A period of 0 means every tick; a negative one, a single run.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Unlike Bukkit, which throws IllegalPluginAccessException, this stub schedules tasks for
        // a plug-in that is not enabled.
        Task t = new Task(nextId++, plugin, task, currentTick + Math.max(delay, 1), period == 0 ? 1 : Math.max(period, 0));
        tasks.add(t);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> t.cancelled |= t.owner == plugin);
    }

    long getCurrentTick() {
        return currentTick;
    }

    /**
     * Advances the tick count and runs the tasks due by then, earliest first; tasks scheduled
     * meanwhile wait for a later tick.
     */
    void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) {
            if (t.nextRun <= currentTick) {
                due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            try {
                t.runnable.run();
            } catch (RuntimeException | Error e) {
                server.getLogger().log(Level.WARNING, "Task #" + t.id + " of " + t.owner + " threw", e);
            }
            if (t.period > 0) {
                t.nextRun += t.period;
            } else {
                t.cancelled = true;
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
