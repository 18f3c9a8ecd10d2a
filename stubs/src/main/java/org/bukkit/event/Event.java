// Stand-in for Bukkit's Event: what the stand-in server fires; a cancelled event skips handlers that ignore cancelled ones.
package org.bukkit.event;

public abstract class Event {

	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
