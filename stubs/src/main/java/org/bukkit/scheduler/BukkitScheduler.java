// Stand-in for Bukkit's BukkitScheduler: timer tasks counted in the stand-in server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private static class Task implements BukkitTask {

		private final Runnable runnable;
		private final long period;
		private long nextTick;
		private boolean cancelled;

		Task(Runnable runnable, long nextTick, long period) {
			this.runnable = runnable;
			this.nextTick = nextTick;
			this.period = period;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	// The task runs first after delay ticks (a delay of 0 means the next tick), then every period ticks.
	public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
		// The plugin argument is ignored here; Bukkit throws when that plugin is not enabled.
		Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
		tasks.add(task);
		return task;
	}

	public void tick() {
		currentTick++;
		for (Task task : new ArrayList<>(tasks)) {
			if (!task.cancelled && task.nextTick <= currentTick) {
				task.nextTick += task.period;
				task.runnable.run();
			}
		}
		tasks.removeIf(task -> task.cancelled);
	}
}
