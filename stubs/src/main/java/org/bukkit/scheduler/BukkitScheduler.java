// Stand-in (not the real Paper API): tasks in ticks on the one main thread; the server's tick
// runs those that are due, in the order they were made.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int now;
    private int ids;

    public BukkitTask runTask(Plugin plugin, Runnable r) { return runTaskTimer(plugin, r, 0, 0); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return runTaskTimer(plugin, r, delay, 0); }

    /**
     * A period of 0 runs once here, while Bukkit's runTaskTimer repeats it every tick; the plugin
     * argument is ignored.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) {
        BukkitTask t = new BukkitTask(r, now + (int) Math.max(1, delay), period, ++ids);
        tasks.add(t);
        return t;
    }

    public int now() { return now; }

    public void tick() {
        now++;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks) if (t.due <= now) due.add(t);
        due.sort(Comparator.comparingInt((BukkitTask t) -> t.due).thenComparingInt(t -> t.id));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.run.run();
            } catch (RuntimeException e) {
                Logger.getLogger("scheduler").log(Level.SEVERE, "Task " + t.id + " failed", e);
            }
            if (t.period > 0) t.due = now + (int) t.period;
            else t.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public void cancelAll() { tasks.clear(); }
}
