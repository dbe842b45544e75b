// Stand-in (not the real Paper API): a task the scheduler runs once or again and again.
package org.bukkit.scheduler;

public final class BukkitTask {
    final Runnable run;
    final long period;
    final int id;
    int due;
    private boolean cancelled;

    BukkitTask(Runnable run, int due, long period, int id) {
        this.run = run;
        this.due = due;
        this.period = period;
        this.id = id;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
