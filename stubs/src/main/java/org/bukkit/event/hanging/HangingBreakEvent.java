// Stand-in for Bukkit's HangingBreakEvent: fired before a broken item frame leaves the world.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class HangingBreakEvent extends Event {

	private final Entity entity;

	public HangingBreakEvent(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}
}
