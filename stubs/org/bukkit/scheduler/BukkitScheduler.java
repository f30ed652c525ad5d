// Stand-in for the Bukkit API (not the real library): runs tasks on the server's ticks. Async
// tasks run at the next tick too, on the same thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        final Runnable run;
        final long period;
        long next;

        Task(Runnable run, long next, long period) { this.run = run; this.next = next; this.period = period; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) { tasks.add(new Task(task, currentTick + 1, 0)); }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) { runTask(plugin, task); }

    /** First run after delay ticks (at least one), then every period ticks. */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** One server tick: runs each task that is due. */
    public void tick() {
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.next > currentTick) continue;
            if (t.period > 0) t.next += t.period; else tasks.remove(t);
            // A task that throws ends this tick here, while Bukkit logs the error and runs the
            // rest.
            t.run.run();
        }
    }

    /** Drops every task, as a plug-in is disabled. */
    public void cancelTasks() { tasks.clear(); }
}
