// Stand-in for the Paper API (stubs/paper-api): the scheduler: delayed and repeating tasks by id, run only when the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final JavaPlugin plugin;
        final Runnable body;
        final long period;
        long due;

        Task(JavaPlugin plugin, Runnable body, long delay, long period) { this.plugin = plugin; this.body = body; this.due = currentTick + Math.max(1, delay); this.period = period; }

        @Override public int getTaskId() { return id; }
        /**
         * A one-shot task that has run counts as cancelled here, because it was removed; Bukkit
         * does not report a finished task as cancelled.
         */
        @Override public boolean isCancelled() { return !tasks.containsKey(id); }
        @Override public void cancel() { tasks.remove(id); }
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable body, long delay) { return add(new Task(plugin, body, delay, -1)); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable body, long delay, long period) { return add(new Task(plugin, body, delay, Math.max(1, period))); }
    public void cancelTask(int id) { tasks.remove(id); }
    public void cancelTasks(JavaPlugin plugin) { tasks.values().removeIf(task -> task.plugin == plugin); }

    private BukkitTask add(Task task) { tasks.put(task.id, task); return task; }

    /** One server tick: runs each task that is due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.due > currentTick || task.isCancelled()) continue;
            if (task.period > 0) task.due += task.period; else tasks.remove(task.id);
            // Only RuntimeException is caught; Bukkit catches any Throwable a task throws.
            try {
                task.body.run();
            } catch (RuntimeException e) {
                task.plugin.getServer().error("Plugin " + task.plugin.getName() + " generated an exception while executing task " + task.id, e);
            }
        }
    }
}
